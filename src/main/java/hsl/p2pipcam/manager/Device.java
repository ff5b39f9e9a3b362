/*
 * Wraps one device's SDK session, keyed by userid, which stays 0 until connect first creates it
 * and is reused by every later call. Around it Device keeps status values written by callers, the
 * renderer that receives decoded frames, a speaker track fed by addAudioData and a microphone read
 * by a talk thread. It also saves snapshots and stores, lists and deletes the device's messages
 * through DeviceDao. Audio calls pair up: startPlayAudio with stopPlayAudio, and initRecorder
 * before startTalk, stopTalk and releaseRecord.
 */
package hsl.p2pipcam.manager;

import android.content.Context;
import android.graphics.Bitmap;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.AudioTrack;
import android.media.MediaRecorder;

import hsl.p2pipcam.bean.DeviceModel;
import hsl.p2pipcam.bean.MessageModel;
import hsl.p2pipcam.component.MyRender;
import hsl.p2pipcam.component.MyRender2;
import hsl.p2pipcam.store.DeviceDao;
import hsl.p2pipcam.util.CustomBufferData;
import hsl.p2pipcam.util.FileHelper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.List;

/**
 * One device: its model, its SDK session (userid) and status, and the calls the screens make on
 * it. Status: 0 connecting, 100 online, 9 asleep, 10 unreachable, 201 awake (a closed session
 * after the device's wake-up frame). Called from worker threads too.
 */
public class Device {
	private DeviceModel deviceModel;
	/**
	 * 0 means no session yet. Volatile because worker threads read it while connect may set it.
	 */
	private volatile long userid;
	private volatile int status = 0;
	/** The last connect() result; -1 until the first connect. */
	private volatile int onLineState = -1;
	private int conCount;
	private int pushStatus;
	private int zoneArming;
	private int batcapacity;
	private int batstatus;
	/**
	 * Frames are dropped while this is false, even with a renderer set.
	 */
	private volatile boolean playing;
	private Bitmap bitmap;
	private volatile MyRender render;
	/** Talk and the device's sound are 8000 Hz mono 16-bit PCM. */
	private static final int SAMPLE_RATE = 8000;
	private AudioRecord audioRecord;
	private AudioTrack audioTrack;
	private volatile Thread talkThread;

	public Device(DeviceModel deviceModel) {
		this.deviceModel = deviceModel;
	}

	public DeviceModel getDeviceModel() {
		return deviceModel;
	}

	public long getUserid() {
		return userid;
	}

	public int getStatus() {
		return status;
	}

	public void setStatus(int status) {
		this.status = status;
	}

	/**
	 * Creates the SDK session on first use and opens it. Returns 0 when the open was started; the
	 * device's answer arrives as a status.
	 */
	public int connect() {
		// Locked so that two threads connecting at once create only one session; openDevice runs
		// outside the lock.
		synchronized (this) {
			if (userid == 0) {
				userid = DeviceSDK.createDevice(deviceModel.getUsername(), deviceModel.getPassword(),
						deviceModel.getDevIP(), deviceModel.getPort(), deviceModel.getDevID(), deviceModel.getDeviceType());
			}
		}
		return DeviceSDK.openDevice(userid);
	}

	/** Opens a battery device's session, after a wake-up. */
	public void connectBatDevice() {
		connect();
	}

	public void closeDevice() {
		DeviceSDK.closeDevice(userid);
	}

	public void closeDevice(long userid) {
		// Closes the given session, which need not be this device's current one.
		DeviceSDK.closeDevice(userid);
	}

	/** Closes and opens the session again. */
	public void reOpenDevice() {
		// userid is not reset, so connect reopens the same session instead of creating a new one.
		DeviceSDK.closeDevice(userid);
		connect();
	}

	/** Closes and opens a battery device's session again, after a wake-up. */
	public void reOpenBatDevice() {
		reOpenDevice();
	}

	public int getOnLineState() {
		return onLineState;
	}

	public void setOnLineState(int onLineState) {
		this.onLineState = onLineState;
	}

	public void setConCount(int conCount) {
		this.conCount = conCount;
	}

	public void setPushStatus(int pushStatus) {
		this.pushStatus = pushStatus;
	}

	public void setZoneArming(int zoneArming) {
		this.zoneArming = zoneArming;
	}

	public int getBatcapacity() {
		return batcapacity;
	}

	public void setBatcapacity(int batcapacity) {
		this.batcapacity = batcapacity;
	}

	public void setBatstatus(int batstatus) {
		this.batstatus = batstatus;
	}

	public Bitmap getBitmap() {
		return bitmap;
	}

	public void setBitmap(Bitmap bitmap) {
		this.bitmap = bitmap;
	}

	public void setPlaying(boolean playing) {
		this.playing = playing;
	}

	public void setRender(MyRender render) {
		this.render = render;
	}

	public void setRender2(MyRender2 render) {
		this.render = render;
	}

	/** A decoded frame from the SDK, drawn by the play screen's renderer while it plays. */
	void writeSample(byte[] yuv, int width, int height) {
		// Copied once, so the renderer checked is the one called even if the UI thread swaps it
		// meanwhile.
		MyRender r = render;
		if (playing && r != null) {
			r.writeSample(yuv, width, height);
		}
	}

	public void startPlayStream(int resolution) {
		DeviceSDK.startPlayStream(userid, resolution);
	}

	public void stopPlayStream() {
		DeviceSDK.stopPlayStream(userid);
	}

	/** Starts the device's sound and a speaker track for the PCM that addAudioData receives. */
	public void startPlayAudio() {
		synchronized (this) {
			if (audioTrack == null) {
				// The buffer is twice the minimum for 8000 Hz mono 16-bit. The track is created
				// before the SDK's sound starts, so addAudioData has a track for the first data.
				audioTrack = new AudioTrack(AudioManager.STREAM_MUSIC, SAMPLE_RATE, AudioFormat.CHANNEL_OUT_MONO,
						AudioFormat.ENCODING_PCM_16BIT, AudioTrack.getMinBufferSize(SAMPLE_RATE,
								AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT) * 2, AudioTrack.MODE_STREAM);
				audioTrack.play();
			}
		}
		DeviceSDK.startPlayAudio(userid);
	}

	public void stopPlayAudio() {
		// The SDK's sound stops first. The track is then stopped and released under the lock that
		// addAudioData holds while writing, so no write reaches a released track.
		DeviceSDK.stopPlayAudio(userid);
		synchronized (this) {
			if (audioTrack != null) {
				audioTrack.stop();
				audioTrack.release();
				audioTrack = null;
			}
		}
	}

	/** Opens talk and sends the microphone's PCM to the device until stopTalk. Needs initRecorder. */
	public void startTalk() {
		DeviceSDK.startTalk(userid);
		// Without initRecorder the SDK talk is opened but no microphone data is sent. A second
		// startTalk while one runs starts no second thread.
		if (talkThread == null && audioRecord != null) {
			final AudioRecord record = audioRecord;
			record.startRecording();
			talkThread = new Thread("talk") {
				@Override
				public void run() {
					// 640 bytes are 320 16-bit samples, or 40 ms of sound at 8000 Hz.
					byte[] buf = new byte[640];
					// Runs until stopTalk clears talkThread; comparing with this also ends an old
					// thread once a newer one is set.
					while (talkThread == this) {
						int n = record.read(buf, 0, buf.length);
						if (n > 0) {
							DeviceSDK.sendTalkData(userid, buf, n);
						}
					}
				}
			};
			talkThread.start();
		}
	}

	public void stopTalk() {
		Thread t = talkThread;
		if (t != null) {
			// Cleared first so the loop ends. Stopping the recorder lets a blocked read return,
			// and join waits until the thread sends no more data before the SDK's talk is stopped.
			talkThread = null;
			audioRecord.stop();
			try {
				t.join();
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		DeviceSDK.stopTalk(userid);
	}

	/** Prepares the microphone for talk. */
	public void initRecorder() {
		if (audioRecord == null) {
			// Twice the minimum record buffer, in the same format as the speaker track.
			audioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC, SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO,
					AudioFormat.ENCODING_PCM_16BIT, AudioRecord.getMinBufferSize(SAMPLE_RATE,
							AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT) * 2);
		}
	}

	/** Releases the microphone, stopping talk first. */
	public void releaseRecord() {
		if (audioRecord != null) {
			// Talk is stopped first, so the talk thread never reads from a released recorder.
			if (talkThread != null) {
				stopTalk();
			}
			audioRecord.release();
			audioRecord = null;
		}
	}

	/** Plays PCM from the device while its sound is on. */
	public void addAudioData(CustomBufferData data) {
		synchronized (this) {
			if (audioTrack != null) {
				// head.length is used as the byte count within data. Data arriving while no track
				// exists is dropped.
				audioTrack.write(data.data, 0, data.head.length);
			}
		}
	}

	public void getCameraParam() {
		DeviceSDK.getCameraParam(userid);
	}

	public void setCameraParam(int param, int value) {
		DeviceSDK.setCameraParam(userid, param, value);
	}

	/** {"param":14,"value":0|1} */
	public void setDeviceLed(String json) {
		DeviceSDK.setDeviceParam(userid, DeviceSDK.PARAM_LED, json);
	}

	/** {"cmd":0|1} */
	public void setDoorBellOnOff(String json) {
		DeviceSDK.setDeviceParam(userid, DeviceSDK.PARAM_DOORBELL_ONOFF, json);
	}

	/** {"conntrol_type":0} */
	public void setDoorBellControl(String json) {
		DeviceSDK.setDeviceParam(userid, DeviceSDK.PARAM_DOORBELL_CONTROL, json);
	}

	public void getDoorBellStatus() {
		DeviceSDK.getDeviceParam(userid, DeviceSDK.PARAM_DOORBELL_STATUS);
	}

	public void setDoorBellStatus(String json) {
		DeviceSDK.setDeviceParam(userid, DeviceSDK.PARAM_DOORBELL_STATUS, json);
	}

	/** Sent every 10 s while a battery device's messages are shown: keeps it awake. */
	public void setDoorSettingsStatus() {
		DeviceSDK.keepAwake(userid);
	}

	/**
	 * Lists the TF-card files recorded from the start of begin's day to the end of end's day; they
	 * arrive through MessageListener.recordFileList.
	 */
	public void getRecordFile(Calendar begin, Calendar end) {
		// The literal time parts in each pattern pin begin to the start of its day and end to its
		// last second.
		DeviceSDK.getRecordFiles(userid, new SimpleDateFormat("yyyy-MM-dd 00:00:00").format(begin.getTime()),
				new SimpleDateFormat("yyyy-MM-dd 23:59:59").format(end.getTime()));
	}

	/** Asks for a snapshot: the renderer hands its next frame to the screen's takePicture. */
	public void capturePicture(Context context) {
		render.setTakePicture(true);
	}

	/** Saves the picture as a JPEG under FileHelper.IMAGE_PATH and stores an image message. */
	public void savePicture(Context context, Bitmap bitmap) {
		long time = System.currentTimeMillis();
		// Named by device id and capture time in milliseconds, the same time the message stores,
		// so names for one device differ per millisecond.
		File file = new File(FileHelper.IMAGE_PATH + deviceModel.getDevID() + "_" + time + ".jpg");
		file.getParentFile().mkdirs();
		try {
			FileOutputStream out = new FileOutputStream(file);
			// JPEG at quality 90. On IOException the method returns and no message is stored.
			bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
			out.close();
		} catch (IOException e) {
			e.printStackTrace();
			return;
		}
		addMessage(context, 1, time, file.getPath());
	}

	/** Stores a message of this device: msgType 1 image or 2 local video (videoType 0). */
	public void addMessage(Context context, int msgType, long time, String path) {
		MessageModel model = new MessageModel();
		model.setDid(deviceModel.getDevID());
		model.setDeviceName(deviceModel.getDevName());
		model.setDeviceType(deviceModel.getDeviceType());
		model.setMsgType(msgType);
		model.setTime(time);
		model.setPath(path);
		DeviceDao.getInstance(context).addMessage(model);
	}

	/**
	 * The device's stored messages of one type: 1 image, 2 local video, 3 alarm. Images and alarms
	 * come with their picture, when their path holds one.
	 */
	public List<MessageModel> queryMessageList(Context context, int type) {
		List<MessageModel> list = DeviceDao.getInstance(context).queryMessages(deviceModel.getDevID(), type);
		for (MessageModel model : list) {
			// Videos (type 2) get no picture; the check sits inside the loop but holds for the
			// whole list.
			if (type != 2) {
				model.setBitmap(FileHelper.decodeImage(model.getPath()));
			}
		}
		return list;
	}

	/** Removes a stored message with its file, and a downloaded copy of a TF-card file. */
	public void deleteMessage(Context context, MessageModel model) {
		// Only stored messages have a positive row id. TF-card entries (id 0) lose just their
		// downloaded copy.
		if (model.getId() > 0) {
			DeviceDao.getInstance(context).deleteMessage(model.getId());
			if (model.getPath() != null) {
				new File(model.getPath()).delete();
			}
		}
		if (model.getLocalPath() != null && model.getLocalPath().length() > 0) {
			new File(model.getLocalPath()).delete();
		}
	}

	/**
	 * Converts an I420 frame (Y plane, then U and V at quarter size) to RGB565, two bytes per pixel
	 * in little-endian order as Bitmap.copyPixelsFromBuffer reads them. BT.601 video range.
	 */
	public void YUV420ToRGB565(byte[] yuv, byte[] rgb, int width, int height) {
		// I420 layout: for a 4x2 frame the Y plane is bytes 0..7, U is bytes 8..9 and V is bytes
		// 10..11.
		int frameSize = width * height;
		int uBase = frameSize;
		int vBase = frameSize + frameSize / 4;
		int halfWidth = width / 2;
		for (int j = 0; j < height; j++) {
			for (int i = 0; i < width; i++) {
				// Values below 16 are taken as black.
				int y = (yuv[j * width + i] & 0xff) - 16;
				if (y < 0) {
					y = 0;
				}
				// One U and one V serve each 2x2 block: for width 4, pixel (3,1) uses c = 0*2 + 1
				// = 1.
				int c = (j / 2) * halfWidth + i / 2;
				int u = (yuv[uBase + c] & 0xff) - 128;
				int v = (yuv[vBase + c] & 0xff) - 128;
				// Fixed-point coefficients are scaled by 1024, so >> 10 divides back; 1192/1024 is
				// about 1.164.
				int r = clamp((1192 * y + 1634 * v) >> 10);
				int g = clamp((1192 * y - 833 * v - 400 * u) >> 10);
				int b = clamp((1192 * y + 2066 * u) >> 10);
				// Packs 5-6-5 bits. White, Y 235 with U = V = 128, gives 254 per channel, which
				// packs as 31, 63 and 31, so p = 0xFFFF.
				int p = ((r >> 3) << 11) | ((g >> 2) << 5) | (b >> 3);
				int k = (j * width + i) * 2;
				rgb[k] = (byte) p;
				rgb[k + 1] = (byte) (p >> 8);
			}
		}
	}

	private static int clamp(int value) {
		return value < 0 ? 0 : (value > 255 ? 255 : value);
	}
}
