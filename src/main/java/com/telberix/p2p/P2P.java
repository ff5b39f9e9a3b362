/*
 * Runs the app side of a UDP exchange with the P2P server: start creates a UdpScoketService and
 * two daemon threads, one receiving and one sending a heartbeat every HEART_MS. Requests go out as
 * DataPackets built by Protocol, and replies come back through the ResponseLisenter callbacks. The
 * heartbeat thread and heartResponse share the volatile heartAnswered flag, which becomes
 * network_err or network_suc calls on the notify listeners. Status replies fan out to the status
 * listeners, and alarm frames become stored messages. start must run before queryStatus or
 * sendWakeUp, which use the socket service it creates.
 */
package com.telberix.p2p;

import android.content.Context;
import android.net.Uri;

import org.json.JSONException;
import org.json.JSONObject;

import hsl.p2pipcam.bean.DeviceModel;
import hsl.p2pipcam.bean.MessageModel;
import hsl.p2pipcam.store.DeviceDao;
import hsl.p2pipcam.util.AppConfig;
import hsl.p2pipcam.util.DBLog;

import java.util.List;

/**
 * The app's client of the P2P server (UDP port 20000 on the host of AppConfig's server URL):
 * heartbeats, device status queries, wake-ups and alarm frames. Replies arrive on the receive
 * thread of UdpScoketService and go to the listener lists DeviceManager keeps.
 */
public class P2P implements ResponseLisenter {
	/** Heartbeat period. A heartbeat still unanswered when the next one is due counts as failed. */
	private static final long HEART_MS = 3000;

	private Context context;
	private List<NotifyListener> notifyListeners;
	private List<PushDeviceStatusListener> pushDeviceStatusListeners;
	private UdpScoketService udpScoketService;
	/**
	 * The heartbeat thread clears it just before each send and heartResponse sets it; volatile
	 * because these run on different threads.
	 */
	private volatile boolean heartAnswered = true;

	/**
	 * Receives the P2P server's status for a device id, and the host it reported.
	 */
	public interface PushDeviceStatusListener {
		void onStatusChange(String did, int status, String host);
	}

	public P2P(Context context, List<NotifyListener> notifyListeners, List<PushDeviceStatusListener> pushDeviceStatusListeners) {
		this.context = context;
		this.notifyListeners = notifyListeners;
		this.pushDeviceStatusListeners = pushDeviceStatusListeners;
	}

	/** Opens the socket and starts the receive thread and the heartbeat thread. */
	public void start() {
		// Only the host part of the configured server URL is used; its scheme, port and path are
		// dropped.
		udpScoketService = new UdpScoketService(Uri.parse(AppConfig.getInstance(context).getServerUrl()).getHost());
		udpScoketService.init(this);
		Thread recv = new Thread(udpScoketService, "P2P-recv");
		// Both threads are daemons, so they do not keep the process alive; the heartbeat thread
		// ends only when interrupted.
		recv.setDaemon(true);
		recv.start();
		Thread heart = new Thread("P2P-heart") {
			@Override
			public void run() {
				while (true) {
					// The first pass finds the flag true from its initializer, so no failure is
					// reported before any heartbeat went out; afterwards false means no reply came
					// within the last 3000 ms.
					if (!heartAnswered) {
						failResponse(Protocol.CMD_HEARTBEAT_APP);
					}
					// Cleared before sending, so a reply that arrives during the send or the sleep
					// marks this heartbeat as answered.
					heartAnswered = false;
					udpScoketService.sendDataToServer(new DataPacket(Protocol.CMD_HEARTBEAT_APP, Protocol.sendHeart()));
					try {
						Thread.sleep(HEART_MS);
					} catch (InterruptedException e) {
						return;
					}
				}
			}
		};
		heart.setDaemon(true);
		heart.start();
	}

	/** The answer arrives through PushDeviceStatusListener.onStatusChange. */
	public void queryStatus(String did) {
		udpScoketService.sendDataToServer(new DataPacket(Protocol.CMD_QUERY_DEVICE_STATUS, Protocol.queryStatus(deviceJson(did))));
	}

	public void sendWakeUp(String did) {
		udpScoketService.sendDataToServer(new DataPacket(Protocol.CMD_WAKEUP_DEVICE, Protocol.sendWakeUp(deviceJson(did))));
	}

	private String deviceJson(String did) {
		try {
			// For did "A1" this yields {"device_id":"A1"}; the checked JSONException is rethrown
			// unchecked so callers need no try block.
			return new JSONObject().put("device_id", did).toString();
		} catch (JSONException e) {
			throw new IllegalArgumentException(e);
		}
	}

	@Override
	public void heartResponse(String data) {
		heartAnswered = true;
		// Every answered heartbeat notifies every listener, not only a change from failure back to
		// success.
		for (NotifyListener listener : notifyListeners) {
			listener.network_suc();
		}
	}

	/** data is {"device_id":..,"status":..}. */
	@Override
	public void queryStatusResponse(String data, String host) {
		try {
			JSONObject obj = new JSONObject(data);
			for (PushDeviceStatusListener listener : pushDeviceStatusListeners) {
				// The keys are read again for each listener, so a missing key throws on the first
				// listener and none is called; with no listeners the data is parsed but never
				// checked.
				listener.onStatusChange(obj.getString("device_id"), obj.getInt("status"), host);
			}
		} catch (JSONException e) {
			DBLog.sysout("P2P bad status reply: " + data);
		}
	}

	@Override
	public void relayResponse(String data) {
	}

	@Override
	public void failResponse(int requestType) {
		// The heartbeat thread also calls this for a missed heartbeat; requestType is not used, so
		// every failure reaches listeners the same way.
		for (NotifyListener listener : notifyListeners) {
			listener.network_err();
		}
	}

	/** data is {"device_id":..,"msg":..}; it is stored as an alarm message (msgType 3) of that device. */
	@Override
	public void alarmMessage(String data) {
		try {
			JSONObject obj = new JSONObject(data);
			DeviceDao dao = DeviceDao.getInstance(context);
			// Ids are compared without regard to case against every stored device; each match
			// stores its own message, and an unknown id stores nothing.
			for (DeviceModel model : dao.queryDevices()) {
				if (model.getDevID().equalsIgnoreCase(obj.getString("device_id"))) {
					MessageModel message = new MessageModel();
					message.setDid(model.getDevID());
					message.setDeviceName(model.getDevName());
					message.setDeviceType(model.getDeviceType());
					message.setMsgType(3);
					message.setTime(System.currentTimeMillis());
					// msg is optional, while a missing device_id throws, and the frame is logged
					// instead, once at least one device is stored.
					message.setMessage(obj.optString("msg"));
					dao.addMessage(message);
				}
			}
		} catch (JSONException e) {
			DBLog.sysout("P2P bad alarm frame: " + data);
		}
	}

	@Override
	public void wakeupResponse(String data) {
		DBLog.sysout("P2P wake-up answered: " + data);
	}

	@Override
	public void hangupResponse(String data) {
	}

	@Override
	public void addResponse(String data) {
	}

	@Override
	public void delResponse(String data) {
	}
}
