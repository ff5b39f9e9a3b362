package com.telberix.p2p;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.view.View;

import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.SocketAddress;
import java.nio.ByteBuffer;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import hsl.p2pipcam.R;
import hsl.p2pipcam.TestSupport;
import hsl.p2pipcam.bean.MessageModel;
import hsl.p2pipcam.fragment.MainActivity;
import hsl.p2pipcam.manager.Device;
import hsl.p2pipcam.manager.DeviceManager;
import hsl.p2pipcam.servers.P2PServer;
import hsl.p2pipcam.store.DeviceDao;

@RunWith(RobolectricTestRunner.class)
public class P2PTest {
	/** Asleep in stubs/devices.json. */
	private static final String BAT = "BATC-100003-QMRZN";

	private Context app;
	private P2PServer server;
	/** Port 20000 held by the test itself. */
	private DatagramSocket held;

	@Before
	public void setUp() {
		TestSupport.setServerUrl("http://127.0.0.1:20020");
		app = RuntimeEnvironment.getApplication();
		// Stored before any DeviceManager exists, because the manager loads devices only once, in
		// its constructor.
		DeviceDao.getInstance(app).addDevice(TestSupport.model(BAT, "Garden", 8));
	}

	@After
	public void tearDown() {
		if (server != null) {
			server.close();
		}
		if (held != null) {
			held.close();
		}
		TestSupport.reset();
	}

	@Test
	public void bannerShowsWhileHeartbeatsGoUnansweredAndHidesOnAReply() throws Exception {
		// Holding port 20000 without replying leaves heartbeats unanswered, so the banner must
		// show.
		held = P2PServer.bind();
		final View banner = Robolectric.buildActivity(MainActivity.class).setup().get().findViewById(R.id.net_state_view);
		waitFor(() -> banner.getVisibility() == View.VISIBLE);
		// Closing frees the port for the fake server, whose replies must then hide the banner.
		held.close();
		server = P2PServer.start();
		waitFor(() -> banner.getVisibility() == View.GONE);
	}

	@Test
	public void statusQueryReachesTheDeviceListAndWakeUpReachesTheServer() throws Exception {
		server = P2PServer.start();
		Robolectric.buildActivity(MainActivity.class).setup();
		final DeviceManager manager = DeviceManager.getDeviceManager(app);
		final Device device = manager.getDevice(BAT);
		manager.queryDeviceStatus(BAT);
		// The stub reports 5 for BAT, which devices.json marks asleep. The status only changes
		// when an answer to a query arrives.
		waitFor(() -> pushStatus(device) == 5);
		manager.sendWakeUp(BAT, "127.0.0.1");
		// Queries again on every round until the status turns 1 after the wake-up.
		waitFor(() -> {
			manager.queryDeviceStatus(BAT);
			return pushStatus(device) == 1;
		});
	}

	@Test
	public void alarmFrameBecomesAnAlarmMessageOfItsDevice() throws Exception {
		server = P2PServer.start();
		final DeviceManager manager = DeviceManager.getDeviceManager(app);
		final Device device = manager.getDevice(BAT);
		// Retried on every round until server.alarm returns more than zero.
		waitFor(() -> server.alarm(BAT, "Motion \"garden\"") > 0);
		// msgType 3 holds the alarm messages. The wait covers delivery and storage on other
		// threads.
		waitFor(() -> !device.queryMessageList(app, 3).isEmpty());
		MessageModel message = device.queryMessageList(app, 3).get(0);
		assertEquals(3, message.getMsgType());
		assertEquals("Motion \"garden\"", message.getMessage());
		assertEquals("Garden", message.getDeviceName());
	}

	@Test
	public void repliesAreCheckedThenHandedToTheirCallbackAndSendFailuresReported() throws Exception {
		final List<String> calls = new CopyOnWriteArrayList<String>();
		// The dynamic proxy records each callback as its name plus its arguments, in arrival
		// order, without implementing every method.
		ResponseLisenter listener = (ResponseLisenter) Proxy.newProxyInstance(getClass().getClassLoader(),
				new Class<?>[] { ResponseLisenter.class }, (proxy, method, args) -> {
					calls.add(method.getName() + Arrays.toString(args));
					return null;
				});
		held = P2PServer.bind();
		UdpScoketService service = new UdpScoketService("127.0.0.1");
		service.init(listener);
		new Thread(service).start();
		service.sendDataToServer(new DataPacket(Protocol.CMD_QUERY_DEVICE_STATUS, Protocol.queryStatus("{}")));
		DatagramPacket request = new DatagramPacket(new byte[64], 64);
		do {
			// Skips packets until the command int at offset 8 is the status query, then replies to
			// the sender's address.
			held.receive(request); // other runs' heartbeats may come first
		} while (ByteBuffer.wrap(request.getData()).getInt(8) != Protocol.CMD_QUERY_DEVICE_STATUS);
		SocketAddress client = request.getSocketAddress();
		// A wrong start code; this frame must produce no callback. The length 3 matches the body
		// "x" with its quotes.
		reply(client, 0x12345678, 3, Protocol.CMD_WAKEUP_DEVICE_RESPONSE, "\"x\"");
		// A length of 4 is longer than the 3-byte body; this frame must also produce no callback.
		reply(client, Protocol.CMD_START_CODE, 4, Protocol.CMD_WAKEUP_DEVICE_RESPONSE, "\"x\"");
		for (int cmd : new int[] { 0x8001, 0x8002, 0x8003, 0x8004, 0x0006, 0x8007, 0x8008, 0x9009 }) {
			reply(client, Protocol.CMD_START_CODE, 3, cmd, "\"x\"");
		}
		// Exactly eight calls show both malformed frames were dropped. The expected list ties each
		// command, in order, to its callback.
		waitFor(() -> calls.size() == 8);
		assertEquals(Arrays.asList("heartResponse[127.0.0.1]", "queryStatusResponse[\"x\", 127.0.0.1]", "relayResponse[\"x\"]",
				"wakeupResponse[\"x\"127.0.0.1]", "alarmMessage[\"x\"]", "addResponse[\"x\"]", "delResponse[127.0.0.1]",
				"hangupResponse[127.0.0.1]"), calls);

		// After stopTask, a send must report failResponse with its command as the ninth call.
		service.stopTask();
		service.sendDataToServer(new DataPacket(Protocol.CMD_WAKEUP_DEVICE, Protocol.sendWakeUp("{}")));
		assertEquals("failResponse[" + Protocol.CMD_WAKEUP_DEVICE + "]", calls.get(8));
	}

	@Test
	public void unknownHostFailsTheSendAndTheWakeUpBroadcastClosesItsSocket() throws Exception {
		final List<String> calls = new CopyOnWriteArrayList<String>();
		UdpScoketService service = new UdpScoketService("no-such-host.invalid");
		service.init((ResponseLisenter) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] { ResponseLisenter.class },
				(proxy, method, args) -> calls.add(method.getName() + Arrays.toString(args))));
		// A host that cannot be resolved fails at once: failResponse is already recorded when the
		// send returns.
		service.sendDataToServer(new DataPacket(Protocol.CMD_HEARTBEAT_APP, Protocol.sendHeart()));
		assertEquals(Arrays.asList("failResponse[" + Protocol.CMD_HEARTBEAT_APP + "]"), calls);
		UdpBroadcastService broadcast = new UdpBroadcastService();
		broadcast.sendBraodcast("no-such-host.invalid", BAT);
		broadcast.sendBraodcast("127.0.0.1", BAT);
		// Read by reflection: after a send to an unknown host and then a normal one, the broadcast
		// socket must be closed.
		Field socket = UdpBroadcastService.class.getDeclaredField("serverSocket");
		socket.setAccessible(true);
		assertTrue(((DatagramSocket) socket.get(broadcast)).isClosed());
	}

	@Test
	public void frameIsTheHeaderThenThePayloadWithItsEncodedLength() {
		String json = "{\"device_id\":\"Gärten\"}";
		byte[] frame = Protocol.queryStatus(json);
		// The length is counted in bytes, not characters, so the multi-byte ä checks that the
		// length field holds the encoded size.
		int payload = json.getBytes().length;
		ByteBuffer b = ByteBuffer.wrap(frame);
		// The header is 16 bytes: start code int, version short, payload length short, command int
		// and a zero int.
		assertEquals(16 + payload, frame.length);
		assertEquals(Protocol.CMD_START_CODE, b.getInt(0));
		assertEquals(Protocol.CMD_VER, b.getShort(4));
		assertEquals(payload, b.getShort(6));
		assertEquals(Protocol.CMD_QUERY_DEVICE_STATUS, b.getInt(8));
		assertEquals(0, b.getInt(12));
		assertEquals(json, new String(frame, 16, payload));
		ByteBuffer heart = ByteBuffer.wrap(Protocol.sendHeart());
		// A heartbeat has no payload, so it is only the 16-byte header with length 0.
		assertEquals(16, heart.capacity());
		assertEquals(0, heart.getShort(6));
		assertEquals(Protocol.CMD_HEARTBEAT_APP, heart.getInt(8));
	}

	private void reply(SocketAddress to, int start, int len, int cmd, String body) throws Exception {
		byte[] data = body.getBytes();
		// Builds the same big-endian header (ByteBuffer's default order) by hand, with the start
		// code and length chosen by the caller so tests can send malformed frames.
		ByteBuffer frame = ByteBuffer.allocate(16 + data.length).putInt(start).putShort(Protocol.CMD_VER).putShort((short) len)
				.putInt(cmd).putInt(0).put(data);
		held.send(new DatagramPacket(frame.array(), frame.capacity(), to));
	}

	private static int pushStatus(Device device) throws Exception {
		Field field = Device.class.getDeclaredField("pushStatus");
		field.setAccessible(true);
		return field.getInt(device);
	}

	/** Runs the main looper and real time until the condition holds (at most 15 s). */
	private static void waitFor(Callable<Boolean> condition) throws Exception {
		// At most 150 rounds, each sleeping 100 ms of real time and then advancing the main looper
		// by 100 ms. The 15 s limit counts only the sleeps.
		for (int i = 0; !condition.call(); i++) {
			assertTrue("timed out", i < 150);
			Thread.sleep(100);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		}
	}
}
