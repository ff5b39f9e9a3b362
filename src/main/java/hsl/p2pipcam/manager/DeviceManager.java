/*
 * Keeps one DeviceManager per process, built with the application context. Construction
 * initializes DeviceSDK and registers this object as its callback, then loads and connects every
 * stored device, then starts the P2P client. The P2P client gets the two listener lists by
 * reference. Each SDK callback finds the Device by its SDK session id (userid), updates it and
 * fans out to whichever of the four single-slot listeners are set. Setting a listener replaces the
 * previous one, and setting null silences it. The copy-on-write lists let screens register while
 * callbacks iterate on other threads.
 */
package hsl.p2pipcam.manager;

import android.content.Context;
import android.graphics.Bitmap;

import com.telberix.p2p.NotifyListener;
import com.telberix.p2p.P2P;
import com.telberix.p2p.UdpBroadcastService;
import com.threadpool.ThreadPoolExecutor;

import hsl.p2pipcam.bean.DeviceModel;
import hsl.p2pipcam.manager.listener.DeviceStatusListener;
import hsl.p2pipcam.manager.listener.DoorbellStatusListener;
import hsl.p2pipcam.manager.listener.MessageListener;
import hsl.p2pipcam.manager.listener.PlayListener;
import hsl.p2pipcam.store.DeviceDao;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The process's devices: loads the stored ones, connects them, keeps the listeners the screens
 * set, and hands them DeviceSDK's callbacks (the public CallBack_* methods, which the SDK calls by
 * name on its own thread). It also passes LAN searches on to DeviceSDK and owns the P2P client:
 * its network and device-status listeners, status queries and wake-ups.
 */
public class DeviceManager {
	/** True while a doorbell call is being answered. */
	public static boolean isDoorBellCalling = false;

	/**
	 * Created lazily under the class lock in getDeviceManager and never reset, so the constructor
	 * runs once per process.
	 */
	private static DeviceManager deviceManager;

	private DeviceDao deviceDao;
	/**
	 * Copy-on-write, so callbacks on the SDK thread iterate over a snapshot while saveDevice adds
	 * to it, without locking or ConcurrentModificationException.
	 */
	private List<Device> deviceList = new CopyOnWriteArrayList<Device>();
	/**
	 * Each slot holds at most one listener. They are volatile so callback threads see the latest
	 * setter call. Every method copies a slot into a local before the null check, so a concurrent
	 * set to null cannot make the call throw.
	 */
	private volatile PlayListener playListener;
	private volatile MessageListener messageListener;
	private volatile DoorbellStatusListener doorbellStatusListener;
	private volatile DeviceStatusListener deviceStatusListener;
	/**
	 * These two list objects are handed to P2P in the constructor, so register and unregister
	 * calls here reach P2P without any further call.
	 */
	private List<NotifyListener> notifyListeners = new CopyOnWriteArrayList<NotifyListener>();
	private List<P2P.PushDeviceStatusListener> pushDeviceStatusListeners = new CopyOnWriteArrayList<P2P.PushDeviceStatusListener>();
	private P2P p2p;

	public static synchronized DeviceManager getDeviceManager(Context context) {
		if (deviceManager == null) {
			// The application context keeps the singleton from holding on to whichever screen
			// asked first.
			deviceManager = new DeviceManager(context.getApplicationContext());
		}
		return deviceManager;
	}

	private DeviceManager(Context context) {
		deviceDao = DeviceDao.getInstance(context);
		// DeviceSDK is initialized and given this callback before any device is connected in
		// addDevice.
		DeviceSDK.initialize();
		DeviceSDK.setCallback(this);
		for (DeviceModel model : deviceDao.queryDevices()) {
			addDevice(model);
		}
		// Started last, after the device list is filled.
		p2p = new P2P(context, notifyListeners, pushDeviceStatusListeners);
		p2p.start();
	}

	public List<Device> getDeviceList() {
		return deviceList;
	}

	/** The device with this id, or null. */
	public Device getDevice(String did) {
		// Linear scan by device id; the first match wins if an id appears twice.
		for (Device device : deviceList) {
			if (device.getDeviceModel().getDevID().equals(did)) {
				return device;
			}
		}
		return null;
	}

	/** Stores, creates and connects the device, then reports the new list through loadListData. */
	public void saveDevice(DeviceModel model) {
		// Stored first, then added in memory. A did that is already stored makes the insert return
		// -1 without throwing, yet a second Device is still added to the list.
		deviceDao.addDevice(model);
		addDevice(model);
		DeviceStatusListener listener = deviceStatusListener;
		if (listener != null) {
			// The listener gets a copy, so later adds do not change the list it holds.
			listener.loadListData(new ArrayList<Device>(deviceList));
		}
	}

	/** Opens again every device that is not online. */
	public void refreshDeviceList() {
		for (Device device : deviceList) {
			// Any status other than 100, including one never reported, makes the device reopen.
			if (device.getStatus() != 100) {
				device.reOpenDevice();
			}
		}
	}

	/** Reports every device's current status again. */
	public void refreshSmartDeviceStatus() {
		for (Device device : deviceList) {
			// Read once per device. With no listener set, the loop does nothing.
			DeviceStatusListener listener = deviceStatusListener;
			if (listener != null) {
				listener.receiveDeviceStatus(device.getUserid(), device.getStatus(), device.getDeviceModel().getDeviceType());
			}
		}
	}

	/** Sets the status of the device with this userid and reports it, as if the SDK had. */
	public void flushDeviceState(long userid, int status) {
		// Takes the same path as an SDK report, so an unknown userid is dropped silently.
		CallBack_Status(userid, status);
	}

	public void setPlayListener(PlayListener playListener) {
		this.playListener = playListener;
	}

	public void setMessageListener(MessageListener messageListener) {
		this.messageListener = messageListener;
	}

	public void setDoorbellStatusListener(DoorbellStatusListener doorbellStatusListener) {
		this.doorbellStatusListener = doorbellStatusListener;
	}

	public void setDeviceStatusListener(DeviceStatusListener deviceStatusListener) {
		this.deviceStatusListener = deviceStatusListener;
	}

	public void registerNotify(NotifyListener listener) {
		notifyListeners.add(listener);
	}

	public void unRegisterNotify(NotifyListener listener) {
		notifyListeners.remove(listener);
	}

	public void registerPushDeviceStatusListener(P2P.PushDeviceStatusListener listener) {
		pushDeviceStatusListeners.add(listener);
	}

	public void unRegisterPushDeviceStatusListener(P2P.PushDeviceStatusListener listener) {
		pushDeviceStatusListeners.remove(listener);
	}

	/** Asks the P2P server for the device's status; the answer goes to onStatusChange. */
	public void queryDeviceStatus(String did) {
		p2p.queryStatus(did);
	}

	/**
	 * Sends the wake-up frame to the P2P server and to the device's IP (UdpBroadcastService, about
	 * 5 s) off the caller's thread.
	 */
	public void sendWakeUp(final String devId, final String devIp) {
		// Runs on the shared pool, so the caller does not wait for either send. The P2P send comes
		// before the direct UDP one.
		ThreadPoolExecutor.getThreadPool().execute(new Runnable() {
			@Override
			public void run() {
				p2p.sendWakeUp(devId);
				new UdpBroadcastService().sendBraodcast(devIp, devId);
			}
		});
	}

	/** Search results go to target's CallBack_SearchDevice(String). */
	public void initSearchDevice(Context target) {
		DeviceSDK.initSearchDevice(target);
	}

	public void unInitSearchDevice() {
		DeviceSDK.unInitSearchDevice();
	}

	public void searchDevice() {
		DeviceSDK.searchDevice();
	}

	// ---- Called by DeviceSDK by name.

	public void CallBack_Status(long userid, int status) {
		// A userid that matches no device in the list reaches no listener.
		Device device = findDevice(userid);
		if (device != null) {
			reportStatus(device, status);
		}
	}

	public void CallBack_BatteryStatus(long userid, int batcapacity, int batstatus) {
		Device device = findDevice(userid);
		if (device != null) {
			device.setBatcapacity(batcapacity);
			device.setBatstatus(batstatus);
		}
		// Unlike status, battery changes reach the listener even when no device matches the
		// userid.
		DeviceStatusListener listener = deviceStatusListener;
		if (listener != null) {
			listener.batStatusChange(userid, batcapacity, batstatus);
		}
	}

	public void CallBack_Snapshot(long userid, byte[] rgb565, int width, int height) {
		Device device = findDevice(userid);
		DeviceStatusListener listener = deviceStatusListener;
		// The frame is converted only when a device matches and a listener will receive it.
		if (device != null && listener != null) {
			// rgb565 must hold at least width*height*2 bytes, two per pixel, low byte first.
			int[] colors = new int[width * height];
			for (int i = 0; i < colors.length; i++) {
				int p = (rgb565[i * 2] & 0xff) | ((rgb565[i * 2 + 1] & 0xff) << 8);
				// Each 5- or 6-bit channel moves to the top of its 8-bit slot with alpha set.
				// Bytes 0xFF,0xFF give p=0xFFFF and colour 0xFFF8FCF8. Bytes 0x1F,0xF8 give
				// p=0xF81F and colour 0xFFF800F8.
				colors[i] = 0xff000000 | ((p & 0xf800) << 8) | ((p & 0x07e0) << 5) | ((p & 0x001f) << 3);
			}
			Bitmap bitmap = Bitmap.createBitmap(colors, width, height, Bitmap.Config.ARGB_8888);
			listener.receiveDeviceImage(userid, bitmap, device.getDeviceModel().getDeviceType());
		}
	}

	public void CallBack_UserParams(long userid, String user, String password) {
		DeviceStatusListener listener = deviceStatusListener;
		if (listener != null) {
			listener.updateDeviceUsernameAndPwd(userid, user, password);
		}
	}

	public void CallBack_RecordFileList(long userid, int filecount, String fname, String strDate, int size) {
		MessageListener listener = messageListener;
		if (listener != null) {
			listener.recordFileList(userid, filecount, fname, strDate, size);
		}
	}

	/** A decoded I420 frame: to the device's renderer, then to the play screen (which records it). */
	public void CallBack_VideoData(long userid, byte[] yuv, int type, int len, int width, int height) {
		// The renderer gets the frame even with no play listener, and the play listener gets it
		// even when no device matches.
		Device device = findDevice(userid);
		if (device != null) {
			device.writeSample(yuv, width, height);
		}
		PlayListener play = playListener;
		if (play != null) {
			play.callBackVideoData(userid, yuv, type, len);
		}
	}

	public void CallBack_AudioData(long userid, byte[] pcm, int len) {
		PlayListener play = playListener;
		if (play != null) {
			play.callBackAudioData(userid, pcm, len);
		}
	}

	public void CallBack_CameraParams(long userid, String json) {
		PlayListener play = playListener;
		if (play != null) {
			play.cameraGetParamsResult(userid, json);
		}
	}

	public void CallBack_GetParam(long userid, long nType, String params) {
		DoorbellStatusListener listener = doorbellStatusListener;
		// Only replies for the doorbell-status parameter are forwarded; every other nType is
		// dropped.
		if (nType == DeviceSDK.PARAM_DOORBELL_STATUS && listener != null) {
			listener.getParamsResult(userid, params);
		}
	}

	public void CallBack_SetParam(long userid, long nType, int nResult) {
		DoorbellStatusListener listener = doorbellStatusListener;
		if (nType == DeviceSDK.PARAM_DOORBELL_STATUS && listener != null) {
			listener.setParamsResult(userid, nType, nResult);
		}
	}

	/** Creates the device, adds it to the list and connects it. */
	private void addDevice(DeviceModel model) {
		// connect runs synchronously on the caller's thread, which is the constructor's thread at
		// start-up. Its result becomes the device's online state.
		Device device = new Device(model);
		deviceList.add(device);
		device.setOnLineState(device.connect());
	}

	/**
	 * Lookup by SDK session id; the first match wins.
	 */
	private Device findDevice(long userid) {
		for (Device device : deviceList) {
			if (device.getUserid() == userid) {
				return device;
			}
		}
		return null;
	}

	private void reportStatus(Device device, int status) {
		// The status is stored before anyone is told, so a listener that reads getStatus sees the
		// new value. The listeners are then told in a fixed order: list, play, message.
		device.setStatus(status);
		long userid = device.getUserid();
		int type = device.getDeviceModel().getDeviceType();
		DeviceStatusListener statusListener = deviceStatusListener;
		if (statusListener != null) {
			statusListener.receiveDeviceStatus(userid, status, type);
		}
		PlayListener play = playListener;
		if (play != null) {
			play.receiveDeviceStatus(userid, status, type);
		}
		MessageListener message = messageListener;
		if (message != null) {
			message.deviceStatus(userid, status);
		}
	}
}
