// Stands in for the camera vendor's native P2P SDK (a JNI library in the real app) and for the
// cameras it reaches. The cameras are simulated from a data file: the system property
// "p2pipcam.devices", else stubs/devices.json under the working directory. Like native code it
// calls back the registered objects by method name, on its own thread.
package hsl.p2pipcam.manager;

import com.telberix.p2p.ByteBufferUtils;
import com.telberix.p2p.Protocol;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.file.Files;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

/**
 * Static calls in the style of the SDK's JNI bridge. A device session is a userid from
 * createDevice; its replies arrive as calls, by name, on the object given to setCallback:
 * <ul>
 * <li>CallBack_Status(long userid, int status): 0 connecting, 100 online, 9 asleep, 10 unreachable
 * (unknown id or wrong user or password), 201 awake (to a closed session of a device whose wake-up
 * frame arrived);</li>
 * <li>CallBack_BatteryStatus(long userid, int batcapacity, int batstatus), after going online, for
 * devices with a battery;</li>
 * <li>CallBack_Snapshot(long userid, byte[] rgb565, int width, int height), 3 s after going online
 * (on the worker, unless the session was closed or reopened meanwhile): a thumbnail, RGB565
 * little-endian as Bitmap.copyPixelsFromBuffer reads it;</li>
 * <li>CallBack_UserParams(long userid, String user, String password), after going online;</li>
 * <li>CallBack_RecordFileList(long userid, int filecount, String fname, String strDate, int size),
 * the reply to getRecordFiles;</li>
 * <li>CallBack_VideoData(long userid, byte[] yuv, int type, int len, int width, int height), ten
 * frames a second while streaming: an I420 frame (type 0) with a moving pattern;</li>
 * <li>CallBack_AudioData(long userid, byte[] pcm, int len) while audio is on: 100 ms of a tone,
 * 8000 Hz mono 16-bit little-endian PCM;</li>
 * <li>CallBack_CameraParams(long userid, String json), the reply to getCameraParam;</li>
 * <li>CallBack_GetParam(long userid, long type, String json) and CallBack_SetParam(long userid, long
 * type, int result), the replies to getDeviceParam and setDeviceParam of PARAM_DOORBELL_STATUS
 * (result 1 done, 0 refused); the other types get no reply.</li>
 * </ul>
 * LAN search results go to CallBack_SearchDevice(String json) of the object given to
 * initSearchDevice.
 */
public class DeviceSDK {
	/** Parameter types of getDeviceParam and setDeviceParam. */
	public static final int PARAM_LED = 0x2001;
	public static final int PARAM_DOORBELL_ONOFF = 0x2002;
	public static final int PARAM_DOORBELL_CONTROL = 0x2003;
	public static final int PARAM_DOORBELL_STATUS = 0x2004;

	/** The port on which the simulated devices listen for UdpBroadcastService's wake-up frame. */
	private static final int WAKE_PORT = 9100;
	/** Time from openDevice to the device's answer. */
	private static final long OPEN_DELAY_MS = 500;
	/** Time from going online to the thumbnail, as a camera takes to encode a picture. */
	private static final long SNAPSHOT_DELAY_MS = 3000;
	/** How long a battery device stays awake after a wake-up frame or keepAwake. */
	private static final long AWAKE_MS = 60 * 1000;
	private static final long SEARCH_INTERVAL_MS = 200;
	private static final int SNAPSHOT_WIDTH = 160;
	private static final int SNAPSHOT_HEIGHT = 90;
	/** A download copies this many bytes per step. */
	private static final int DOWNLOAD_CHUNK = 1024;
	private static final long DOWNLOAD_STEP_MS = 100;
	private static final DateTimeFormatter TF_NAME_TIME = DateTimeFormatter.ofPattern("yyyyMMddHHmmss");
	private static final DateTimeFormatter SDK_TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
	private static final long FRAME_MS = 100;
	/** Frame width and height for resolution 0 (high), 1 (middle) and 2 (low). */
	private static final int[][] FRAME_SIZES = { { 640, 360 }, { 320, 180 }, { 160, 90 } };
	/** 100 ms of 8000 Hz 16-bit PCM. */
	private static final int PCM_BYTES = 1600;

	private static final Map<String, SimDevice> devices = new LinkedHashMap<String, SimDevice>();
	private static final Map<Long, Session> sessions = new HashMap<Long, Session>();
	private static long nextUserid = 1;
	private static Object callback;
	private static Object searchTarget;
	private static DatagramSocket wakeSocket;
	private static int wakeGeneration;
	private static boolean initialized;
	/** The doorbell status keys and the highest value each accepts (the lowest is 0). */
	private static final String[] DOORBELL_KEYS = {"pir_enable", "pir_alarm_count", "broenable", "bat_low_alert", "pir_alarm_record"};
	private static final int[] DOORBELL_MAX = {1, 2, 1, 100, 3};

	private static final ScheduledExecutorService worker = Executors.newSingleThreadScheduledExecutor(new ThreadFactory() {
		@Override
		public Thread newThread(Runnable r) {
			Thread t = new Thread(r, "DeviceSDK");
			t.setDaemon(true);
			return t;
		}
	});

	/** One simulated device from the data file. */
	private static class SimDevice {
		String id;
		int type;
		String name;
		String mac;
		String ip;
		int port;
		String user;
		String password;
		/** Percent, or -1 for a device without a battery. */
		int battery;
		/** 0 discharging, 1 charging. */
		int batStatus;
		/** True for a battery device that sleeps until woken. */
		boolean asleep;
		long awakeUntil;
		JSONObject doorbell;
		JSONObject camera;
		File tfFolder;
		/** Last doorbell lock command (PARAM_DOORBELL_ONOFF "cmd"), and control commands received. */
		int lock;
		int controls;
	}

	/** One session from createDevice. */
	private static class Session {
		long userid;
		String did;
		String user;
		String password;
		boolean open;
		int status = -1;
		/** Raised by every open and close, so a late answer to an earlier open is dropped. */
		int generation;
		/** Bytes of the current download written so far. */
		int downloadPos;
		/** Raised by every download start and stop, so the steps of an earlier one end. */
		int downloadGeneration;
		ScheduledFuture<?> video;
		ScheduledFuture<?> audio;
		int resolution = -1;
		boolean talk;
		long talkBytes;
	}

	/** A file on a simulated TF card, under the name and time the card reports. */
	private static class TfFile {
		String name;
		LocalDateTime time;
		File file;
	}

	/**
	 * Loads the simulated devices and starts their wake-up listener on 127.0.0.1:9100. Returns 0.
	 * Calling it again does nothing.
	 */
	public static synchronized int initialize() {
		if (initialized) {
			return 0;
		}
		initialized = true;
		File file = new File(System.getProperty("p2pipcam.devices", "stubs/devices.json"));
		try {
			loadDevices(file);
		} catch (Exception e) {
			System.out.println("DeviceSDK: no devices from " + file.getAbsolutePath() + ": " + e);
		}
		startWakeListener();
		return 0;
	}

	/**
	 * Stops the wake-up listener and forgets the devices, sessions and callback objects.
	 */
	public static synchronized void unInitialize() {
		if (wakeSocket != null) {
			wakeSocket.close();
			wakeSocket = null;
		}
		for (Session s : sessions.values()) {
			stopStreams(s);
		}
		initialized = false;
		devices.clear();
		sessions.clear();
		callback = null;
		searchTarget = null;
	}

	/** Sets the object whose CallBack_* methods receive the sessions' replies. */
	public static synchronized void setCallback(Object target) {
		callback = target;
	}

	/** Creates a closed session for the device and returns its userid. */
	public static synchronized long createDevice(String user, String password, String ip, int port, String did, int type) {
		Session s = new Session();
		s.userid = nextUserid++;
		s.did = did;
		s.user = user == null ? "" : user;
		s.password = password == null ? "" : password;
		sessions.put(s.userid, s);
		return s.userid;
	}

	/**
	 * Opens the session: reports 0 at once and the device's answer (100, 9 or 10) 500 ms later.
	 * Returns 0, or -1 for an unknown userid; an already open session is left as it is.
	 */
	public static int openDevice(final long userid) {
		final Session s;
		final int generation;
		synchronized (DeviceSDK.class) {
			s = sessions.get(userid);
			if (s == null) {
				return -1;
			}
			if (s.open) {
				return 0;
			}
			s.open = true;
			s.status = 0;
			generation = ++s.generation;
		}
		worker.execute(new Runnable() {
			@Override
			public void run() {
				if (!isCurrent(s, generation)) {
					return;
				}
				callBack(getCallback(), "CallBack_Status", userid, 0);
			}
		});
		worker.schedule(new Runnable() {
			@Override
			public void run() {
				answerOpen(s, generation);
			}
		}, OPEN_DELAY_MS, TimeUnit.MILLISECONDS);
		return 0;
	}

	/** Closes the session; nothing is reported. Returns 0, or -1 for an unknown userid. */
	public static synchronized int closeDevice(long userid) {
		Session s = sessions.get(userid);
		if (s == null) {
			return -1;
		}
		s.open = false;
		s.status = -1;
		s.generation++;
		stopStreams(s);
		return 0;
	}

	/** Keeps an online battery device awake for another minute. */
	public static synchronized void keepAwake(long userid) {
		SimDevice d = onlineDevice(userid);
		if (d != null) {
			d.awakeUntil = System.currentTimeMillis() + AWAKE_MS;
		}
	}

	/** Sets the object whose CallBack_SearchDevice(String) receives LAN search results. */
	public static synchronized void initSearchDevice(Object target) {
		searchTarget = target;
	}

	/** Stops delivering search results. */
	public static synchronized void unInitSearchDevice() {
		searchTarget = null;
	}

	/**
	 * Searches the LAN: every device that is awake answers, one JSON object (Mac, DeviceName,
	 * DeviceID, IP, Port, DeviceType) every 200 ms. The search is broadcast twice, so each answers
	 * twice. An asleep battery device does not answer.
	 */
	public static void searchDevice() {
		List<String> answers = new ArrayList<String>();
		synchronized (DeviceSDK.class) {
			long now = System.currentTimeMillis();
			for (SimDevice d : devices.values()) {
				if (isAsleep(d, now)) {
					continue;
				}
				try {
					JSONObject obj = new JSONObject();
					obj.put("Mac", d.mac);
					obj.put("DeviceName", d.name);
					obj.put("DeviceID", d.id);
					obj.put("IP", d.ip);
					obj.put("Port", d.port);
					obj.put("DeviceType", d.type);
					answers.add(obj.toString());
					answers.add(obj.toString());
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}
		long delay = SEARCH_INTERVAL_MS;
		for (final String answer : answers) {
			worker.schedule(new Runnable() {
				@Override
				public void run() {
					Object target;
					synchronized (DeviceSDK.class) {
						target = searchTarget;
					}
					callBack(target, "CallBack_SearchDevice", answer);
				}
			}, delay, TimeUnit.MILLISECONDS);
			delay += SEARCH_INTERVAL_MS;
		}
	}

	// ---- Streaming, talk, parameters and TF files.

	/** Starts video frames (0 high, 1 middle, 2 low resolution) of an online session. */
	public static synchronized void startPlayStream(final long userid, int resolution) {
		Session s = sessions.get(userid);
		if (onlineDevice(userid) == null || s.video != null) {
			return;
		}
		final int width = FRAME_SIZES[resolution][0];
		final int height = FRAME_SIZES[resolution][1];
		s.resolution = resolution;
		s.video = worker.scheduleAtFixedRate(new Runnable() {
			private int n;

			@Override
			public void run() {
				byte[] yuv = frame(width, height, n++);
				callBack(getCallback(), "CallBack_VideoData", userid, yuv, 0, yuv.length, width, height);
			}
		}, 0, FRAME_MS, TimeUnit.MILLISECONDS);
	}

	/** Stops video frames. */
	public static synchronized void stopPlayStream(long userid) {
		Session s = sessions.get(userid);
		if (s != null && s.video != null) {
			s.video.cancel(false);
			s.video = null;
			s.resolution = -1;
		}
	}

	/** Starts the device's sound of an online session. */
	public static synchronized void startPlayAudio(final long userid) {
		Session s = sessions.get(userid);
		if (onlineDevice(userid) == null || s.audio != null) {
			return;
		}
		s.audio = worker.scheduleAtFixedRate(new Runnable() {
			private int n;

			@Override
			public void run() {
				byte[] pcm = new byte[PCM_BYTES];
				for (int i = 0; i < PCM_BYTES / 2; i++, n++) {
					int v = (int) (8000 * Math.sin(2 * Math.PI * 440 * n / 8000));
					pcm[i * 2] = (byte) v;
					pcm[i * 2 + 1] = (byte) (v >> 8);
				}
				callBack(getCallback(), "CallBack_AudioData", userid, pcm, PCM_BYTES);
			}
		}, 0, FRAME_MS, TimeUnit.MILLISECONDS);
	}

	/** Stops the device's sound. */
	public static synchronized void stopPlayAudio(long userid) {
		Session s = sessions.get(userid);
		if (s != null && s.audio != null) {
			s.audio.cancel(false);
			s.audio = null;
		}
	}

	/** Opens the talk channel to the device's speaker of an online session. */
	public static synchronized void startTalk(long userid) {
		if (onlineDevice(userid) != null) {
			sessions.get(userid).talk = true;
		}
	}

	/** PCM from the phone's microphone (8000 Hz mono 16-bit) for the speaker, while talk is open. */
	public static synchronized void sendTalkData(long userid, byte[] pcm, int len) {
		Session s = sessions.get(userid);
		if (s != null && s.talk) {
			s.talkBytes += len;
		}
	}

	/** Closes the talk channel. */
	public static synchronized void stopTalk(long userid) {
		Session s = sessions.get(userid);
		if (s != null) {
			s.talk = false;
		}
	}

	/** Asks for the camera parameters; the JSON (with "ircut", ...) goes to CallBack_CameraParams. */
	public static void getCameraParam(final long userid) {
		final String json;
		synchronized (DeviceSDK.class) {
			SimDevice d = onlineDevice(userid);
			if (d == null || d.camera == null) {
				return;
			}
			json = d.camera.toString();
		}
		worker.execute(new Runnable() {
			@Override
			public void run() {
				callBack(getCallback(), "CallBack_CameraParams", userid, json);
			}
		});
	}

	/** Sets one camera parameter: 6 frame rate, 13 bit rate, 14 ircut (the night light). */
	public static synchronized void setCameraParam(long userid, int param, int value) {
		SimDevice d = onlineDevice(userid);
		if (d != null && d.camera != null) {
			try {
				d.camera.put(param == 14 ? "ircut" : param == 13 ? "bitrate" : param == 6 ? "framerate" : String.valueOf(param), value);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

	/** Asks for a parameter group as JSON; only PARAM_DOORBELL_STATUS is answered (CallBack_GetParam). */
	public static void getDeviceParam(long userid, int type) {
		if (type == PARAM_DOORBELL_STATUS) {
			getDoorbellStatus(userid);
		}
	}

	/**
	 * Sets a parameter group (a PARAM_* type) from JSON: PARAM_LED {"param":14,"value":0|1} sets that
	 * camera parameter, PARAM_DOORBELL_ONOFF {"cmd":0|1} the lock, PARAM_DOORBELL_CONTROL counts the
	 * command, PARAM_DOORBELL_STATUS stores the doorbell settings (answered by CallBack_SetParam).
	 */
	public static void setDeviceParam(long userid, int type, String json) {
		if (type == PARAM_DOORBELL_STATUS) {
			setDoorbellStatus(userid, json);
			return;
		}
		try {
			JSONObject obj = new JSONObject(json);
			synchronized (DeviceSDK.class) {
				SimDevice d = onlineDevice(userid);
				if (d == null) {
					return;
				}
				if (type == PARAM_LED) {
					setCameraParam(userid, obj.getInt("param"), obj.getInt("value"));
				} else if (type == PARAM_DOORBELL_ONOFF) {
					d.lock = obj.getInt("cmd");
				} else if (type == PARAM_DOORBELL_CONTROL) {
					d.controls++;
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * What the simulated device holds, for tests and runs to look at: its camera parameters plus
	 * "lock", "controls", and for its open session "resolution" (-1 when not streaming), "audio",
	 * "talk" and "talk_bytes". Null for an unknown device.
	 */
	public static synchronized JSONObject getSimState(String did) {
		SimDevice d = devices.get(did.toUpperCase());
		if (d == null) {
			return null;
		}
		try {
			JSONObject state = new JSONObject(d.camera == null ? "{}" : d.camera.toString());
			state.put("lock", d.lock).put("controls", d.controls);
			for (Session s : sessions.values()) {
				if (s.open && d.id.equalsIgnoreCase(s.did)) {
					state.put("resolution", s.resolution).put("audio", s.audio != null).put("talk", s.talk)
							.put("talk_bytes", s.talkBytes);
				}
			}
			return state;
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * Lists the online device's TF-card files recorded between two times ("yyyy-MM-dd HH:mm:ss",
	 * both included): one CallBack_RecordFileList(userid, filecount, name, time, size in bytes) per
	 * file, or a single one with filecount 0 and empty name and time when none is in the range.
	 * An offline session gets no answer.
	 */
	public static void getRecordFiles(final long userid, String begin, String end) {
		final List<TfFile> found = new ArrayList<TfFile>();
		synchronized (DeviceSDK.class) {
			SimDevice d = onlineDevice(userid);
			if (d == null) {
				return;
			}
			LocalDateTime from = LocalDateTime.parse(begin, SDK_TIME);
			LocalDateTime to = LocalDateTime.parse(end, SDK_TIME);
			for (TfFile f : tfFiles(d)) {
				if (!f.time.isBefore(from) && !f.time.isAfter(to)) {
					found.add(f);
				}
			}
		}
		worker.execute(new Runnable() {
			@Override
			public void run() {
				Object target = getCallback();
				if (found.isEmpty()) {
					callBack(target, "CallBack_RecordFileList", userid, 0, "", "", 0);
				}
				for (TfFile f : found) {
					callBack(target, "CallBack_RecordFileList", userid, found.size(), f.name, f.time.format(SDK_TIME), (int) f.file.length());
				}
			}
		});
	}

	/**
	 * Starts copying the online device's TF-card file of that name to localPath, DOWNLOAD_CHUNK
	 * bytes every DOWNLOAD_STEP_MS, and stops an earlier download of the session. Returns 0 when
	 * started, -1 for an offline session or an unknown file.
	 */
	public static int downloadFile(long userid, String remotePath, String localPath) {
		final Session s;
		final int generation;
		File source = null;
		synchronized (DeviceSDK.class) {
			SimDevice d = onlineDevice(userid);
			if (d != null) {
				for (TfFile f : tfFiles(d)) {
					if (f.name.equals(remotePath)) {
						source = f.file;
					}
				}
			}
			if (source == null) {
				return -1;
			}
			s = sessions.get(userid);
			s.downloadPos = 0;
			generation = ++s.downloadGeneration;
		}
		final byte[] data;
		try {
			data = Files.readAllBytes(source.toPath());
		} catch (IOException e) {
			return -1;
		}
		scheduleDownloadStep(s, generation, data, new File(localPath));
		return 0;
	}

	/** Bytes of the session's current (or last) download written so far. */
	public static synchronized int getDownloadPos(long userid) {
		Session s = sessions.get(userid);
		return s == null ? 0 : s.downloadPos;
	}

	/** Stops the session's current download; its position stays where it was. */
	public static synchronized void stopDownloadFile(long userid) {
		Session s = sessions.get(userid);
		if (s != null) {
			s.downloadGeneration++;
		}
	}

	// ---- Internals

	private static synchronized Object getCallback() {
		return callback;
	}

	/** True while the session is open and not reopened since the open that gave this generation. */
	private static synchronized boolean isCurrent(Session s, int generation) {
		return s.open && s.generation == generation;
	}

	/** The device's answer to an open, unless the session was closed or reopened since. */
	private static void answerOpen(final Session s, final int generation) {
		final SimDevice d;
		final int status;
		synchronized (DeviceSDK.class) {
			if (!isCurrent(s, generation)) {
				return;
			}
			d = devices.get(s.did == null ? "" : s.did.toUpperCase());
			if (d == null || !d.user.equals(s.user) || !d.password.equals(s.password)) {
				status = 10;
			} else if (isAsleep(d, System.currentTimeMillis())) {
				status = 9;
			} else {
				status = 100;
			}
			s.status = status;
		}
		Object target = getCallback();
		callBack(target, "CallBack_Status", s.userid, status);
		if (status == 100) {
			if (d.battery >= 0) {
				callBack(target, "CallBack_BatteryStatus", s.userid, d.battery, d.batStatus);
			}
			callBack(target, "CallBack_UserParams", s.userid, d.user, d.password);
			worker.schedule(new Runnable() {
				@Override
				public void run() {
					if (!isCurrent(s, generation)) {
						return;
					}
					callBack(getCallback(), "CallBack_Snapshot", s.userid, snapshot(d), SNAPSHOT_WIDTH, SNAPSHOT_HEIGHT);
				}
			}, SNAPSHOT_DELAY_MS, TimeUnit.MILLISECONDS);
		}
	}

	/**
	 * The device's TF-card files. Each file is named by its recording time (yyyyMMddHHmmss, then
	 * the rest of the name, e.g. 20240305101500_0.jpg); files named otherwise are not listed. The
	 * card's times are moved by whole days so that its newest file was recorded today, and the
	 * names it reports carry the moved time.
	 */
	private static List<TfFile> tfFiles(SimDevice d) {
		Map<String, TfFile> files = new TreeMap<String, TfFile>();
		File[] list = d.tfFolder == null ? null : d.tfFolder.listFiles();
		LocalDate newest = null;
		for (File file : list == null ? new File[0] : list) {
			try {
				TfFile f = new TfFile();
				f.time = LocalDateTime.parse(file.getName().substring(0, 14), TF_NAME_TIME);
				f.file = file;
				files.put(file.getName(), f);
				if (newest == null || f.time.toLocalDate().isAfter(newest)) {
					newest = f.time.toLocalDate();
				}
			} catch (RuntimeException e) {
				// not a recording
			}
		}
		long days = newest == null ? 0 : ChronoUnit.DAYS.between(newest, LocalDate.now());
		for (TfFile f : files.values()) {
			f.time = f.time.plusDays(days);
			f.name = f.time.format(TF_NAME_TIME) + f.file.getName().substring(14);
		}
		return new ArrayList<TfFile>(files.values());
	}

	/** Writes the next chunk of a download after DOWNLOAD_STEP_MS, unless it was stopped or replaced. */
	private static void scheduleDownloadStep(final Session s, final int generation, final byte[] data, final File target) {
		worker.schedule(new Runnable() {
			@Override
			public void run() {
				int pos;
				synchronized (DeviceSDK.class) {
					if (s.downloadGeneration != generation) {
						return;
					}
					pos = s.downloadPos;
				}
				int end = Math.min(data.length, pos + DOWNLOAD_CHUNK);
				try {
					FileOutputStream out = new FileOutputStream(target, pos > 0);
					try {
						out.write(data, pos, end - pos);
					} finally {
						out.close();
					}
				} catch (IOException e) {
					return; // the download stalls here
				}
				synchronized (DeviceSDK.class) {
					if (s.downloadGeneration != generation) {
						return;
					}
					s.downloadPos = end;
				}
				if (end < data.length) {
					scheduleDownloadStep(s, generation, data, target);
				}
			}
		}, DOWNLOAD_STEP_MS, TimeUnit.MILLISECONDS);
	}

	/** An online device with doorbell settings answers CallBack_GetParam with them. */
	private static void getDoorbellStatus(final long userid) {
		final String json;
		synchronized (DeviceSDK.class) {
			SimDevice d = onlineDevice(userid);
			json = d == null || d.doorbell == null ? null : d.doorbell.toString();
		}
		if (json != null) {
			worker.execute(new Runnable() {
				@Override
				public void run() {
					callBack(getCallback(), "CallBack_GetParam", userid, (long) PARAM_DOORBELL_STATUS, json);
				}
			});
		}
	}

	/**
	 * Stores the known keys of json in the online device's doorbell settings and answers
	 * CallBack_SetParam with 1; answers 0 and keeps the settings when the device is not online or a
	 * value is not a number in its range.
	 */
	private static void setDoorbellStatus(final long userid, String json) {
		int ok = 0;
		synchronized (DeviceSDK.class) {
			SimDevice d = onlineDevice(userid);
			try {
				JSONObject in = new JSONObject(json);
				if (d != null && d.doorbell != null) {
					for (int i = 0; i < DOORBELL_KEYS.length; i++) {
						if (in.has(DOORBELL_KEYS[i]) && (in.getInt(DOORBELL_KEYS[i]) < 0 || in.getInt(DOORBELL_KEYS[i]) > DOORBELL_MAX[i])) {
							throw new JSONException(DOORBELL_KEYS[i] + " out of range");
						}
					}
					for (String key : DOORBELL_KEYS) {
						if (in.has(key)) {
							d.doorbell.put(key, in.getInt(key));
						}
					}
					ok = 1;
				}
			} catch (JSONException e) {
				System.out.println("DeviceSDK: doorbell status refused: " + e.getMessage());
			}
		}
		final int result = ok;
		worker.execute(new Runnable() {
			@Override
			public void run() {
				callBack(getCallback(), "CallBack_SetParam", userid, (long) PARAM_DOORBELL_STATUS, result);
			}
		});
	}

	/** A sleeping device is one marked asleep, not woken within AWAKE_MS, with no online session. */
	private static boolean isAsleep(SimDevice d, long now) {
		if (!d.asleep || now < d.awakeUntil) {
			return false;
		}
		for (Session s : sessions.values()) {
			if (s.open && s.status == 100 && d.id.equalsIgnoreCase(s.did)) {
				return false;
			}
		}
		return true;
	}

	private static SimDevice onlineDevice(long userid) {
		Session s = sessions.get(userid);
		if (s == null || !s.open || s.status != 100) {
			return null;
		}
		return devices.get(s.did.toUpperCase());
	}

	private static void stopStreams(Session s) {
		stopPlayStream(s.userid);
		stopPlayAudio(s.userid);
		s.talk = false;
	}

	/** Frame n of the stream: an I420 diagonal gradient that moves, with a slowly changing tint. */
	private static byte[] frame(int width, int height, int n) {
		byte[] yuv = new byte[width * height * 3 / 2];
		for (int y = 0; y < height; y++) {
			for (int x = 0; x < width; x++) {
				yuv[y * width + x] = (byte) (x + y + n * 4);
			}
		}
		Arrays.fill(yuv, width * height, width * height * 5 / 4, (byte) (n * 3));
		Arrays.fill(yuv, width * height * 5 / 4, yuv.length, (byte) (255 - n * 3));
		return yuv;
	}

	/** A gradient in a colour of the device's own, as RGB565 little-endian. */
	private static byte[] snapshot(SimDevice d) {
		int blue = (d.id.hashCode() & 0x7fffffff) % 32;
		byte[] out = new byte[SNAPSHOT_WIDTH * SNAPSHOT_HEIGHT * 2];
		for (int y = 0; y < SNAPSHOT_HEIGHT; y++) {
			for (int x = 0; x < SNAPSHOT_WIDTH; x++) {
				int p = ((x * 31 / SNAPSHOT_WIDTH) << 11) | ((y * 63 / SNAPSHOT_HEIGHT) << 5) | blue;
				int i = (y * SNAPSHOT_WIDTH + x) * 2;
				out[i] = (byte) p;
				out[i + 1] = (byte) (p >> 8);
			}
		}
		return out;
	}

	/**
	 * Calls the target's public method of that name and argument count, as native code calls back
	 * through JNI. What the method throws is printed and does not stop the SDK's thread.
	 */
	private static void callBack(Object target, String name, Object... args) {
		if (target == null) {
			return;
		}
		for (Method m : target.getClass().getMethods()) {
			if (m.getName().equals(name) && m.getParameterTypes().length == args.length) {
				try {
					m.invoke(target, args);
				} catch (InvocationTargetException e) {
					e.getCause().printStackTrace();
				} catch (Exception e) {
					e.printStackTrace();
				}
				return;
			}
		}
	}

	private static void loadDevices(File file) throws IOException, JSONException {
		JSONObject root = new JSONObject(new String(Files.readAllBytes(file.toPath()), "UTF-8"));
		JSONArray list = root.getJSONArray("devices");
		File base = file.getAbsoluteFile().getParentFile();
		for (int i = 0; i < list.length(); i++) {
			JSONObject o = list.getJSONObject(i);
			SimDevice d = new SimDevice();
			d.id = o.getString("id");
			d.type = o.getInt("type");
			d.name = o.getString("name");
			d.mac = o.getString("mac");
			d.ip = o.optString("ip", "127.0.0.1");
			d.port = o.optInt("port", 80);
			d.user = o.getString("user");
			d.password = o.getString("password");
			d.battery = o.optInt("battery", -1);
			d.batStatus = o.optInt("bat_status", 0);
			d.asleep = o.optBoolean("asleep", false);
			d.doorbell = o.optJSONObject("doorbell");
			d.camera = o.optJSONObject("camera");
			if (o.has("tf")) {
				d.tfFolder = new File(base, o.getString("tf"));
			}
			devices.put(d.id.toUpperCase(), d);
		}
	}

	/** Listens on 127.0.0.1:9100 on its own thread; while another process holds the port it retries. */
	private static void startWakeListener() {
		final int generation = ++wakeGeneration;
		Thread t = new Thread("DeviceSDK-wakeup") {
			@Override
			public void run() {
				DatagramSocket socket = bindWakePort(generation);
				byte[] buf = new byte[2048];
				while (socket != null && !socket.isClosed()) {
					DatagramPacket packet = new DatagramPacket(buf, buf.length);
					try {
						socket.receive(packet);
					} catch (IOException e) {
						break;
					}
					onWakeFrame(Arrays.copyOf(packet.getData(), packet.getLength()));
				}
			}
		};
		t.setDaemon(true);
		t.start();
	}

	/** Binds the wake-up port, every 500 ms until it is free; null once this listener is stopped. */
	private static DatagramSocket bindWakePort(int generation) {
		boolean told = false;
		while (true) {
			synchronized (DeviceSDK.class) {
				if (!initialized || generation != wakeGeneration) {
					return null;
				}
				try {
					wakeSocket = new DatagramSocket(WAKE_PORT, InetAddress.getByName("127.0.0.1"));
					return wakeSocket;
				} catch (IOException e) {
					if (!told) {
						System.out.println("DeviceSDK: wake-up port " + WAKE_PORT + " is busy, retrying: " + e);
						told = true;
					}
				}
			}
			try {
				Thread.sleep(500);
			} catch (InterruptedException e) {
				return null;
			}
		}
	}

	/**
	 * A frame from Protocol.sendWakeUp: start code, version, length, command 0x0004 and sid in
	 * ByteBufferUtils' byte order, then {"device_id": ...}. It wakes that device (if it sleeps) for
	 * AWAKE_MS and reports 201 to its closed sessions.
	 */
	private static void onWakeFrame(byte[] data) {
		if (data.length <= 16
				|| !Arrays.equals(Arrays.copyOfRange(data, 0, 4), ByteBufferUtils.intToBytes4(Protocol.CMD_START_CODE))
				|| !Arrays.equals(Arrays.copyOfRange(data, 8, 12), ByteBufferUtils.intToBytes4(Protocol.CMD_WAKEUP_DEVICE))) {
			return;
		}
		int len = Math.min(ByteBufferUtils.bytes2ToInt(Arrays.copyOfRange(data, 6, 8)), data.length - 16);
		String did;
		try {
			did = new JSONObject(new String(data, 16, len, "UTF-8")).getString("device_id");
		} catch (Exception e) {
			return;
		}
		synchronized (DeviceSDK.class) {
			SimDevice d = devices.get(did.toUpperCase());
			if (d == null) {
				return;
			}
			if (d.asleep) {
				d.awakeUntil = System.currentTimeMillis() + AWAKE_MS;
			}
			for (final Session s : sessions.values()) {
				if (!s.open && d.id.equalsIgnoreCase(s.did)) {
					worker.execute(new Runnable() {
						@Override
						public void run() {
							synchronized (DeviceSDK.class) {
								if (s.open) {
									return;
								}
							}
							callBack(getCallback(), "CallBack_Status", s.userid, 201);
						}
					});
				}
			}
		}
	}
}
