/*
 * Drives PhoneService, DeviceService and PushService through one shared Listener against an
 * AppServer started on a free port. Each test then checks two things: the string the listener
 * queued, and the server's stored maps (phones by UUID, device ID to UUID bindings, push status
 * per UUID). Each listener call becomes one line such as "add true " in a queue. answer() takes
 * the next line while running the Robolectric main looper, so a result only arrives once that
 * looper has run. setUp points the app at the server through TestSupport before the activity is
 * built, and tearDown stops the server and resets TestSupport so nothing carries into the next
 * test. One test serves fixed bodies from a bare com.sun HttpServer to check how responses map to
 * listener results. The last two tests cover AppConfig's server choice by locale and its UUID.
 */
package hsl.p2pipcam.http;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.os.Looper;
import android.telephony.TelephonyManager;

import com.sun.net.httpserver.HttpServer;
import com.veldavio.common.push.PushManager;

import java.net.InetSocketAddress;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import hsl.p2pipcam.R;
import hsl.p2pipcam.TestSupport;
import hsl.p2pipcam.bean.DeviceModel;
import hsl.p2pipcam.http.service.DeviceService;
import hsl.p2pipcam.http.service.PhoneService;
import hsl.p2pipcam.http.service.PushService;
import hsl.p2pipcam.manager.Device;
import hsl.p2pipcam.servers.AppServer;
import hsl.p2pipcam.util.AppConfig;

/** The three services, called from an Activity as a screen would, against the app-server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class ServerCallsTest {
	private AppServer server;
	private Activity activity;
	/**
	 * Unbounded queue of listener calls in arrival order. An unexpected extra call stays queued
	 * and surfaces in the next answer() or in the isEmpty check of phoneClientTypeAndNoToken.
	 */
	private final BlockingQueue<String> answers = new LinkedBlockingQueue<>();
	private final Listener listener = new Listener();

	@Before
	public void setUp() throws Exception {
		// Port 0 lets the system choose a free port, and url() reports the chosen one.
		server = AppServer.start(0);
		// Set before anything reads the server URL; appConfigServerByLanguageUuidAndPushStatus
		// shows that getServerUrl then returns this value.
		TestSupport.setServerUrl(server.url());
		activity = Robolectric.buildActivity(Activity.class).setup().get();
	}

	@After
	public void tearDown() {
		server.stop();
		// Undoes TestSupport's changes so the next test starts with its own server URL and a fresh
		// AppConfig.
		TestSupport.reset();
	}

	@Test
	public void uploadThenAddDevice() throws Exception {
		// The token must be set before the upload. With no token the upload logs "push token is
		// null" and calls no listener, as phoneClientTypeAndNoToken shows.
		PushManager.getInstance(activity).setPushToken("token-1");
		PushManager.getInstance(activity).setPushType("XIAOMI");
		new PhoneService(activity, listener).uploadPhoneInfo();
		// A successful upload carries the word success as its message, while a successful add
		// carries an empty one.
		assertEquals("upload true success", answer());
		String uuid = AppConfig.getInstance(activity).getUUID();
		String phone = server.phones.get(uuid);
		// The uploaded JSON maps push type XIAOMI to clientType MI and sends the default locale's
		// toString, for example en_US.
		assertTrue(phone, phone.contains("\"pushToken\":\"token-1\"") && phone.contains("\"clientType\":\"MI\"")
				&& phone.contains("\"language\":\"" + Locale.getDefault() + "\""));
		// The binding uses the UUID whose phone record the upload just stored.
		new DeviceService(activity, listener).addDevice(uuid, "HSLC100001ABCDE");
		assertEquals("add true ", answer());
		assertEquals(uuid, server.bindings.get("HSLC100001ABCDE"));
	}

	@Test
	public void addBeforeUploadOrBoundToAnotherUuid() throws Exception {
		DeviceService service = new DeviceService(activity, listener);
		service.addDevice("u1", "D1");
		// u1 has no phone record yet, so the add is refused with the phone_info_not_exists text.
		assertEquals("add false " + activity.getString(R.string.phone_info_not_exists), answer());
		server.phones.put("u1", "{}");
		server.bindings.put("D1", "u2");
		// D1 already belongs to u2, so u1's add is refused and the bindings stay exactly as they
		// were.
		service.addDevice("u1", "D1");
		assertEquals("add false " + activity.getString(R.string.device_has_binded), answer());
		assertEquals(Collections.singletonMap("D1", "u2"), server.bindings);
	}

	@Test
	public void updateMovesTheBinding() throws Exception {
		server.phones.put("u1", "{}");
		server.bindings.put("OLD", "u1");
		// The update moves the binding from OLD to the new device's ID. The listener echoes that
		// device after an empty message, hence the two spaces.
		new DeviceService(activity, listener).updateDevice("u1", "OLD", device("NEW"));
		assertEquals("update true  NEW", answer());
		assertEquals(Collections.singletonMap("NEW", "u1"), server.bindings);
	}

	@Test
	public void deleteAndSyncChangeTheBindings() throws Exception {
		server.phones.put("u1", "{}");
		server.bindings.put("A", "u1");
		server.bindings.put("X", "u2");
		DeviceService service = new DeviceService(activity, listener);
		// Only u1's binding A is removed; X belongs to u2 and stays.
		service.deleteDevice("u1", device("A"));
		assertEquals("delete true  A", answer());
		assertEquals(Collections.singletonMap("X", "u2"), server.bindings);
		// Sync adds B and C for u1, but X keeps its owner u2 and is not taken over.
		service.syncDevice("u1", Arrays.asList("B", "C", "X"));
		assertEquals("sync true ", answer());
		Map<String, String> expected = new HashMap<>();
		expected.put("B", "u1");
		expected.put("C", "u1");
		expected.put("X", "u2");
		assertEquals(expected, server.bindings);
		// An empty list removes all of u1's bindings and leaves those of other phones.
		service.syncDevice("u1", Collections.<String>emptyList());
		assertEquals("sync true ", answer());
		assertEquals(Collections.singletonMap("X", "u2"), server.bindings);
	}

	@Test
	public void pushStatusSetThenRead() throws Exception {
		// Push status is stored per phone, so a record for this UUID must exist first.
		server.phones.put(AppConfig.getInstance(activity).getUUID(), "{}");
		PushService service = new PushService(activity, listener);
		service.setPushStatus(1);
		assertEquals("set true 1", answer());
		assertEquals(Integer.valueOf(1), server.pushStatus.get(AppConfig.getInstance(activity).getUUID()));
		service.getPushStatus();
		assertEquals("query 1", answer());
	}

	@Test
	public void responseHandlingBranches() throws Exception {
		// A one-element array so the handler lambda sees bodies set later in the test. Every
		// request gets the current body with status 200.
		final String[] body = {"{\"resultStatus\":true}"};
		// Backlog 0 means the system default.
		HttpServer fake = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		fake.createContext("/", ex -> {
			byte[] b = body[0].getBytes("UTF-8");
			ex.sendResponseHeaders(200, b.length);
			ex.getResponseBody().write(b);
			ex.close();
		});
		fake.start();
		try {
			// From here on the services talk to this server; tearDown's reset undoes the URL.
			TestSupport.setServerUrl("http://127.0.0.1:" + fake.getAddress().getPort());
			String error = activity.getString(R.string.server_error);
			DeviceService devices = new DeviceService(activity, listener);
			PushService push = new PushService(activity, listener);
			// no errorCode: add fails, sync (which does not read it) succeeds
			devices.addDevice("u1", "D1");
			assertEquals("add false " + error, answer());
			devices.syncDevice("u1", Arrays.asList("D1"));
			assertEquals("sync true ", answer());
			// another code: server_error; a failed query reads as 1 (off)
			body[0] = "{\"resultStatus\":false,\"errorCode\":\"000900\",\"errorMessage\":\"x\"}";
			devices.addDevice("u1", "D1");
			assertEquals("add false " + error, answer());
			push.getPushStatus();
			assertEquals("query 1", answer());
			// not JSON: the exception paths
			body[0] = "<html>busy</html>";
			// After this body the query gives -1, unlike the 1 of a parsed failure. The set echoes
			// -1 instead of the requested 0, and the delete still hands back its device.
			push.getPushStatus();
			assertEquals("query -1", answer());
			push.setPushStatus(0);
			assertEquals("set false -1", answer());
			devices.deleteDevice("u1", device("D1"));
			assertEquals("delete false " + error + " D1", answer());
			// A token is set so the upload reaches the server instead of stopping early.
			PushManager.getInstance(activity).setPushToken("t");
			new PhoneService(activity, listener).uploadPhoneInfo();
			assertEquals("upload false " + error, answer());
		} finally {
			// Stops at once without waiting for open exchanges.
			fake.stop(0);
		}
	}

	@Test
	public void phoneClientTypeAndNoToken() throws Exception {
		PhoneService service = new PhoneService(activity, listener);
		service.uploadPhoneInfo();
		// The no-token path calls no listener, so answer() cannot be used. Instead this waits up
		// to about 5 s (500 rounds of 10 ms) for the log line that marks the path as done.
		for (int i = 0; i < 500 && ShadowLog.getLogsForTag("PhoneService").stream().noneMatch(l -> "push token is null".equals(l.msg)); i++) {
			Thread.sleep(10);
		}
		// Run whatever was posted to the main looper, so a listener call, had one been made, would
		// be in answers before the check.
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(server.phones.isEmpty() && answers.isEmpty());
		PushManager.getInstance(activity).setPushToken("t");
		String uuid = AppConfig.getInstance(activity).getUUID();
		// Pairs of push type and expected clientType: HUAWEI stays HUAWEI, while UMENG and an
		// empty type both give ANDROID.
		for (String[] typeAndClient : new String[][] {{"HUAWEI", "HUAWEI"}, {"UMENG", "ANDROID"}, {"", "ANDROID"}}) {
			PushManager.getInstance(activity).setPushType(typeAndClient[0]);
			service.uploadPhoneInfo();
			// The answer is ignored; waiting only ensures the upload finished before the stored
			// JSON is read.
			answer();
			assertTrue(server.phones.get(uuid).contains("\"clientType\":\"" + typeAndClient[1] + "\""));
		}
	}

	@Test
	public void appConfigServerByLanguageUuidAndPushStatus() {
		// Without a stored serverUrl, getServerUrl has to choose by the default locale.
		activity.getSharedPreferences("appSetting", Context.MODE_MULTI_PROCESS).edit().remove("serverUrl").commit();
		Locale locale = Locale.getDefault();
		try {
			Locale.setDefault(Locale.CHINA);
			assertEquals(AppConfig.CHINA_SERVER, AppConfig.getInstance(activity).getServerUrl());
			String uuid = AppConfig.getInstance(activity).getUUID();
			AppConfig.getInstance(activity).setPushStatus(1);
			// reset drops the cached AppConfig; the UUID and push status set above must survive
			// it.
			TestSupport.reset();
			Locale.setDefault(Locale.US);
			assertEquals(AppConfig.AMERICA_SERVER, AppConfig.getInstance(activity).getServerUrl());
			assertTrue(!uuid.isEmpty() && uuid.equals(AppConfig.getInstance(activity).getUUID()));
			assertEquals(1, AppConfig.getInstance(activity).getPushStatus());
			TestSupport.reset();
			// An explicit URL overrides the locale choice.
			TestSupport.setServerUrl(server.url());
			assertEquals(server.url(), AppConfig.getInstance(activity).getServerUrl());
		} finally {
			// Locale.setDefault is JVM-wide, so it is restored for the tests that follow.
			Locale.setDefault(locale);
		}
	}

	@Test
	public void uuidWithoutPhoneStatePermissionIsRandomAndKept() {
		// With READ_PHONE_STATE denied, the UUID must still be non-empty and the same on a second
		// call.
		shadowOf((TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE)).setReadPhoneStatePermission(false);
		String uuid = AppConfig.getInstance(activity).getUUID();
		assertTrue(!uuid.isEmpty() && uuid.equals(AppConfig.getInstance(activity).getUUID()));
	}

	/**
	 * Only the ID is set, since the listener prints nothing else of the device.
	 */
	private static Device device(String id) {
		DeviceModel model = new DeviceModel();
		model.setDevID(id);
		return new Device(model);
	}

	/** The next listener call, idling the main looper that runOnUiThread posts to. */
	private String answer() throws InterruptedException {
		// Up to 500 rounds of 20 ms, about 10 s, before failing.
		for (int i = 0; i < 500; i++) {
			// Idling before each poll runs callbacks posted since the last round, so they reach
			// the queue.
			shadowOf(Looper.getMainLooper()).idle();
			String a = answers.poll(20, TimeUnit.MILLISECONDS);
			if (a != null) {
				return a;
			}
		}
		throw new AssertionError("no listener call");
	}

	/**
	 * One object implements all three listener interfaces, so every answer lands in the same queue
	 * in call order.
	 */
	private class Listener implements DeviceService.ResponseLisenter, PhoneService.ResponseListener, PushService.ResponseListener {
		public void afterAddDevice(boolean isSuccess, String errorMsg) {
			answers.add("add " + isSuccess + " " + errorMsg);
		}

		public void afterUpdateDevice(boolean isSuccess, String errorMsg, Device device) {
			// The device ID comes after the message, which is why successful update and delete
			// answers contain two spaces.
			answers.add("update " + isSuccess + " " + errorMsg + " " + device.getDeviceModel().getDevID());
		}

		public void afterDelDevice(boolean isSuccess, String errorMsg, Device device) {
			answers.add("delete " + isSuccess + " " + errorMsg + " " + device.getDeviceModel().getDevID());
		}

		public void afterSyncDevice(boolean isSuccess, String errorMsg) {
			answers.add("sync " + isSuccess + " " + errorMsg);
		}

		public void afterUploadPhoneInfo(boolean result, String errorMessage) {
			answers.add("upload " + result + " " + errorMessage);
		}

		public void afterSetPushStatus(boolean isSuccess, int pushStatus) {
			answers.add("set " + isSuccess + " " + pushStatus);
		}

		public void afterQueryPushStatus(int pushStatus) {
			answers.add("query " + pushStatus);
		}
	}
}
