/*
 * Drives the doorbell and battery-camera player screens end to end against the simulated device
 * SDK, then reads the simulated device state and the stored messages to check that each button
 * reached the device. Every scenario starts from setUp's fake media and microphone, registers a
 * device, and brings up a player. It then alternates real sleeps on worker threads with runs of
 * the main looper through waitFor, because streaming and talk happen off the main thread while UI
 * updates are posted to it. The SDK's state is checked through state, and saved snapshots and
 * recordings are read back from the DAO through messages.
 */
package hsl.p2pipcam.activity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Environment;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import java.io.File;
import java.net.BindException;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.Callable;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import hsl.p2pipcam.R;
import hsl.p2pipcam.TestSupport;
import hsl.p2pipcam.bean.DeviceModel;
import hsl.p2pipcam.bean.MessageModel;
import hsl.p2pipcam.manager.Device;
import hsl.p2pipcam.manager.DeviceManager;
import hsl.p2pipcam.manager.DeviceSDK;
import hsl.p2pipcam.store.DeviceDao;

/**
 * The doorbell and battery-camera players against the simulated devices of stubs/devices.json. The
 * players' package is instrumented so that their System.currentTimeMillis follows idleFor.
 */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "hsl.p2pipcam.activity")
public class PlayActivityTest {
	private static final String DOORBELL = "DBEL-100002-KXTWP";
	private static final String BATTERY = "BATC-100003-QMRZN";
	/**
	 * Kept so a test can drive the doorbell player's later lifecycle steps (pause, stop, destroy);
	 * startDoorbell sets it.
	 */
	private ActivityController<DoorbellPlayActivity2> doorbell;

	@Before
	public void setUp() {
		TestSupport.setServerUrl("http://127.0.0.1:20040");
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// Every data source reports a 100 ms duration with no preparation delay, so any sound the
		// players start prepares at once.
		ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(100, 0));
		// A microphone that delivers 40 ms of silence per read, in real time.
		ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
			@Override
			public int readInByteArray(byte[] data, int offset, int size, boolean blocking) {
				try {
					Thread.sleep(40);
				} catch (InterruptedException e) {
					// An interrupted read reports zero bytes instead of throwing, so a talk thread
					// that is being stopped ends its read cleanly.
					return 0;
				}
				// Claims the whole requested size without writing to the buffer, so the recorded
				// samples are whatever the caller's array already held.
				return size;
			}
		});
	}

	@After
	public void tearDown() {
		TestSupport.reset();
	}

	@Test
	public void doorbellStreamsAndItsButtonsReachTheDevice() throws Exception {
		DoorbellPlayActivity2 a = startDoorbell();
		ImageView light = (ImageView) a.findViewById(R.id.db_light_item);
		// The night icon shows that the device's current settings have been loaded into the button
		// row, so the resolution and audio checks after it see the opened stream.
		waitFor(() -> shadowOf(light.getDrawable()).getCreatedFromResId() == R.drawable.db_night_icon);
		assertEquals(1, state(DOORBELL).getInt("resolution"));
		assertTrue(state(DOORBELL).getBoolean("audio"));

		light.performClick();
		a.findViewById(R.id.db_unlock_item).performClick();
		a.findViewById(R.id.send_item).performClick();
		a.findViewById(R.id.audio_nofull_item).performClick();
		JSONObject s = state(DOORBELL);
		assertEquals(0, s.getInt("ircut"));
		assertEquals(1, s.getInt("lock"));
		assertEquals(1, s.getInt("controls"));
		assertFalse(s.getBoolean("audio"));

		View talk = a.findViewById(R.id.db_speek_nf_item);
		talk.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
		// Talk must both be on and have received bytes, which shows the microphone thread is
		// actually sending and not only switched on.
		waitFor(() -> state(DOORBELL).getBoolean("talk") && state(DOORBELL).getLong("talk_bytes") > 0);
		talk.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
		// Releasing the button ends talk and turns listening back on; the earlier click had
		// switched audio off, so this shows release brings it back.
		waitFor(() -> !state(DOORBELL).getBoolean("talk") && state(DOORBELL).getBoolean("audio"));

		a.findViewById(R.id.db_nofull_picture_item).performClick();
		// Type 1 messages are snapshots; the saved file must be non-empty.
		waitFor(() -> messages(DOORBELL, 1).size() == 1);
		assertTrue(new File(messages(DOORBELL, 1).get(0).getPath()).length() > 0);

		a.findViewById(R.id.hd_nofull_item).performClick();
		shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView()
				.findViewById(R.id.button_resolution_3).performClick();
		// The third resolution button maps to device resolution 2.
		assertEquals(2, state(DOORBELL).getInt("resolution"));
		// Buttons are ignored until the new stream's first frame size arrives.
		waitFor(() -> {
			// The click is repeated on each poll, because clicks that come before the new stream's
			// frame size are dropped.
			a.findViewById(R.id.db_nofull_exit_item).performClick();
			return a.isFinishing();
		});
	}

	@Test
	public void doorbellRecordingStopsOnlyAfterTenSecondsAndIsKept() throws Exception {
		DoorbellPlayActivity2 a = startDoorbell();
		View record = a.findViewById(R.id.db_nofull_record_item);
		record.performClick();
		// Real time lets frames reach the recorder; the second click then lands well inside the
		// minimum length and only shows the warning toast.
		Thread.sleep(1000);
		record.performClick();
		assertEquals(a.getString(R.string.play_videoing_show), ShadowToast.getTextOfLatestToast());

		// Advances the looper clock by 10 s; the instrumented System.currentTimeMillis follows it,
		// so the next click counts as after the minimum.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
		record.performClick();
		waitFor(() -> messages(DOORBELL, 2).size() == 1);
		MessageModel video = messages(DOORBELL, 2).get(0);
		assertEquals(0, video.getVideoType());
		// The AVI header and at least one 320x180 I420 frame.
		assertTrue(video.getPath().endsWith(".avi") && new File(video.getPath()).length() > 224 + 320 * 180 * 3 / 2);
	}

	@Test
	public void doorbellFullScreenTapTogglesButtonsAndPinchZooms() throws Exception {
		DoorbellPlayActivity2 a = startDoorbell();
		a.findViewById(R.id.full_item).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		View video = a.findViewById(R.id.glsurfaceview), buttons = a.findViewById(R.id.buttom_view);
		tap(a, video);
		assertEquals(View.GONE, buttons.getVisibility());
		tap(a, video);
		assertEquals(View.VISIBLE, buttons.getVisibility());

		// Two fingers spread from 100 to 200 px apart; the second lifts first.
		int[] at = new int[2];
		video.getLocationInWindow(at);
		float x = at[0] + video.getWidth() / 2f, y = at[1] + video.getHeight() / 2f;
		a.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, x - 50, y));
		// Index 1 in the pointer-index bits marks the second pointer going down while the first
		// stays down.
		a.dispatchTouchEvent(touch(MotionEvent.ACTION_POINTER_DOWN | 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT, x - 50, y, x + 50, y));
		a.dispatchTouchEvent(touch(MotionEvent.ACTION_MOVE, x - 50, y, x + 50, y));
		a.dispatchTouchEvent(touch(MotionEvent.ACTION_MOVE, x - 100, y, x + 100, y));
		a.dispatchTouchEvent(touch(MotionEvent.ACTION_POINTER_UP | 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT, x - 100, y, x + 100, y));
		a.dispatchTouchEvent(touch(MotionEvent.ACTION_UP, x - 100, y));
		// The renderer's private zoom field is read by reflection; doubling the finger distance
		// must leave it at exactly 1.5.
		assertEquals(1.5f, (Float) ReflectionHelpers.getField(ReflectionHelpers.getField(a, "myRender"), "zoom"), 0f);
		// Closed explicitly so the full-screen player's threads stop before the next test resets
		// shared state.
		doorbell.pause().stop().destroy();
	}

	@Test
	public void doorbellClosedWhileItsWorkerIsBusyStopsItsStreams() throws Exception {
		DoorbellPlayActivity2 a = startDoorbell();
		View talk = a.findViewById(R.id.db_speek_nf_item);
		// Holding the simulated SDK keeps the worker inside the talk job while the screen closes.
		synchronized (DeviceSDK.class) {
			talk.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
			talk.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
			// Down, up and destroy all happen while the lock is held, so the close is handled
			// while the talk job is still waiting.
			doorbell.pause().stop().destroy();
		}
		// Once the lock is released the waits run; a stopped stream reads as resolution -1, with
		// audio and talk both off.
		waitFor(() -> state(DOORBELL).getInt("resolution") == -1 && !state(DOORBELL).getBoolean("audio")
				&& !state(DOORBELL).getBoolean("talk"));
	}

	@Test
	public void batteryCameraIsWokenThenStreamsAndExits() throws Exception {
		// Other test processes' simulated devices may hold the wake-up port for a while: wait until
		// it is free, so that this process's DeviceSDK gets it and the wake-up frame reaches it.
		for (int i = 0; i < 600 && !portFree(9100); i++) {
			Thread.sleep(100);
		}
		Device device = addDevice(BATTERY, 8);
		// The battery device must reach status 9 before the player can open it.
		waitFor(() -> device.getStatus() == 9);
		BatDevicePlayActivity a = Robolectric.buildActivity(BatDevicePlayActivity.class,
				new Intent().putExtra("did", BATTERY)).setup().get();
		waitFor(() -> a.findViewById(R.id.progressLayout).getVisibility() == View.GONE);
		// The player's first snapshot (RGB565) replaces the SDK's thumbnail as the device's picture.
		waitFor(() -> device.getBitmap() != null && device.getBitmap().getConfig() == Bitmap.Config.RGB_565);
		// The player's own snapshot replaces the device picture but is not stored as a type 1
		// message.
		assertEquals(0, messages(BATTERY, 1).size());

		// A tap on the video shows the top bar and the menu; a second tap hides them.
		tap(a, a.findViewById(R.id.doorbell_glsurfaceview));
		assertEquals(View.VISIBLE, a.findViewById(R.id.top_view).getVisibility());
		assertEquals(View.VISIBLE, a.findViewById(R.id.menu_view).getVisibility());
		tap(a, a.findViewById(R.id.doorbell_glsurfaceview));
		assertEquals(View.GONE, a.findViewById(R.id.top_view).getVisibility());
		assertEquals(View.GONE, a.findViewById(R.id.menu_view).getVisibility());

		a.findViewById(R.id.photo_item).performClick();
		waitFor(() -> messages(BATTERY, 1).size() == 1);
		a.findViewById(R.id.led_item).performClick();
		// Unlike the doorbell, the LED click here sets ircut to 1.
		assertEquals(1, state(BATTERY).getInt("ircut"));

		// Back during a recording only warns; the recording is stopped after 10 s and kept.
		View record = a.findViewById(R.id.record_item);
		record.performClick();
		Thread.sleep(1000);
		// Runs what the recording start posted before Back is pressed, so Back sees a recording in
		// progress.
		shadowOf(Looper.getMainLooper()).idle();
		a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		assertEquals(a.getString(R.string.ptz_takevideo_show), ShadowToast.getTextOfLatestToast());
		assertFalse(a.isFinishing());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
		record.performClick();
		waitFor(() -> messages(BATTERY, 2).size() == 1);
		a.findViewById(R.id.speak_item).performClick();
		waitFor(() -> state(BATTERY).getLong("talk_bytes") > 0);

		a.findViewById(R.id.top_back_item).performClick();
		// Leaving stops the stream (resolution -1) and talk.
		waitFor(() -> a.isFinishing() && state(BATTERY).getInt("resolution") == -1 && !state(BATTERY).getBoolean("talk"));

		// The 15-second fallback after the wake-up closes a device that is still connecting.
		device.setStatus(0);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(15));
		assertEquals(9, device.getStatus());
	}

	@Test
	public void yuv420ToRgb565OnAKnownFrame() {
		// 4x2 I420: a black/white block with neutral chroma, then a red block.
		byte[] yuv = { 16, (byte) 235, 81, 81, (byte) 235, 16, 81, 81, (byte) 128, 90, (byte) 128, (byte) 240 };
		// 4 × 2 pixels at two bytes each: 16 bytes, one RGB565 value per pixel, low byte first.
		byte[] rgb = new byte[16];
		new Device(new DeviceModel()).YUV420ToRGB565(yuv, rgb, 4, 2);
		// Low byte first: white is 0xFFFF, and red is 0xF800, full red bits with no green or blue.
		byte[] black = { 0, 0 }, white = { -1, -1 }, red = { 0, (byte) 0xf8 };
		// Each 2 × 2 block shares one U/V pair, so both rows repeat the same chroma pattern: row 0
		// is black, white, red, red, and row 1 is white, black, red, red.
		assertArrayEquals(concat(black, white, red, red, white, black, red, red), rgb);
	}

	private DoorbellPlayActivity2 startDoorbell() throws Exception {
		addDevice(DOORBELL, 9);
		ActivityController<DoorbellPlayActivity2> c = Robolectric.buildActivity(DoorbellPlayActivity2.class,
				new Intent().putExtra("did", DOORBELL)).create();
		View progress = c.get().findViewById(R.id.progressLayout);
		// The progress layout must already show after create and before start, so the player is
		// shown as loading while it connects.
		assertEquals(View.VISIBLE, progress.getVisibility());
		c.start().postCreate(null).resume().visible();
		waitFor(() -> progress.getVisibility() == View.GONE);
		doorbell = c;
		return c.get();
	}

	/** A tap (down, then up) dispatched through the activity's window onto the middle of the view. */
	private static void tap(Activity a, View v) {
		int[] at = new int[2];
		v.getLocationInWindow(at);
		float x = at[0] + v.getWidth() / 2f, y = at[1] + v.getHeight() / 2f;
		a.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
		// The up event is 50 ms after the down, and the looper is then run so that handlers posted
		// by the tap take effect before the caller checks visibility.
		a.dispatchTouchEvent(MotionEvent.obtain(0, 50, MotionEvent.ACTION_UP, x, y, 0));
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** A touch event of pointers 0, 1, ... at the window points x0, y0, x1, y1, ... */
	private static MotionEvent touch(int action, float... xy) {
		// Each pair of values is one pointer; an odd trailing value is ignored.
		MotionEvent.PointerProperties[] p = new MotionEvent.PointerProperties[xy.length / 2];
		MotionEvent.PointerCoords[] c = new MotionEvent.PointerCoords[p.length];
		for (int i = 0; i < p.length; i++) {
			p[i] = new MotionEvent.PointerProperties();
			p[i].id = i;
			c[i] = new MotionEvent.PointerCoords();
			c[i].x = xy[2 * i];
			c[i].y = xy[2 * i + 1];
		}
		// One pointer per pair, with no meta state, no button state, unit precision and no flags.
		return MotionEvent.obtain(0, 0, action, p.length, p, c, 0, 0, 1, 1, 0, 0, 0, 0);
	}

	private static Device addDevice(String did, int type) {
		DeviceDao.getInstance(RuntimeEnvironment.getApplication()).addDevice(TestSupport.model(did, did, type));
		// The device object is taken from the DeviceManager after the DAO insert, so the manager's
		// instance is the one the players use.
		return DeviceManager.getDeviceManager(RuntimeEnvironment.getApplication()).getDevice(did);
	}

	private static boolean portFree(int port) throws Exception {
		try {
			// Binding a UDP socket on the loopback address and closing it at once only probes the
			// port; only a BindException counts as taken, and other failures propagate.
			new DatagramSocket(port, InetAddress.getByName("127.0.0.1")).close();
			return true;
		} catch (BindException e) {
			return false;
		}
	}

	private static JSONObject state(String did) {
		return DeviceSDK.getSimState(did);
	}

	private static List<MessageModel> messages(String did, int type) {
		return DeviceDao.getInstance(RuntimeEnvironment.getApplication()).queryMessages(did, type);
	}

	/** Runs the main looper while real threads work, for up to 10 s, until the condition holds. */
	private static void waitFor(Callable<Boolean> condition) throws Exception {
		// Checks before each sleep, so a condition that already holds returns at once; at most 200
		// × 50 ms = 10 s of sleeping.
		for (int i = 0; i < 200 && !condition.call(); i++) {
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idle();
		}
		// The condition is evaluated once more, so a timeout fails with an assertion error and
		// does not return silently.
		assertTrue(condition.call());
	}

	private static byte[] concat(byte[]... parts) {
		// Exactly two bytes are taken from each part, so eight pixel parts give the 16-byte frame.
		byte[] out = new byte[parts.length * 2];
		for (int i = 0; i < parts.length; i++) {
			System.arraycopy(parts[i], 0, out, i * 2, 2);
		}
		return out;
	}
}
