package hsl.p2pipcam;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.hardware.Camera;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.ShadowToast;

import hsl.p2pipcam.activity.DeviceAddActivity;
import hsl.p2pipcam.activity.DeviceEditActivity;
import hsl.p2pipcam.activity.DevicePlayActivity;
import hsl.p2pipcam.activity.DeviceTypeSelectActivity;
import hsl.p2pipcam.activity.DoorbellPlayActivity2;
import hsl.p2pipcam.activity.SettingUserActivity;
import hsl.p2pipcam.activity.YyySearchActivity;
import hsl.p2pipcam.bean.DeviceModel;
import hsl.p2pipcam.fragment.MainActivity;
import hsl.p2pipcam.manager.Device;
import hsl.p2pipcam.manager.DeviceManager;
import hsl.p2pipcam.manager.DeviceSDK;
import hsl.p2pipcam.manager.listener.DeviceStatusListener;
import hsl.p2pipcam.store.DeviceDao;
import hsl.p2pipcam.zxing.CaptureActivity;

/** Device list (DeviceFragment_0619 in MainActivity) and adding a device, against the simulated devices. */
@RunWith(RobolectricTestRunner.class)
public class DevicesTest {
	/**
	 * The three simulated device IDs; start stores them with types 0, 9 and 8, and the list rows
	 * are looked up by these IDs.
	 */
	static final String CAM = "HSLC100001ABCDE", BELL = "DBEL-100002-KXTWP", BAT = "BATC-100003-QMRZN";
	/**
	 * Fetched anew in setUp, which gets a new manager because tearDown cleared the previous one.
	 */
	DeviceManager dm;
	/**
	 * Kept so that a test can drive the screen's lifecycle, as
	 * listTakesCallbacksFromAnyThreadAndLetsGoWhenDestroyed does with pause, stop and destroy.
	 */
	ActivityController<MainActivity> mainScreen;
	MainActivity main;
	ListView list;
	/**
	 * Set by each add-screen test before field, open or result is called; all three act on it, so
	 * calling them while it is null throws NullPointerException.
	 */
	DeviceAddActivity add;

	@Before
	public void setUp() {
		// Runs before any activity or manager exists, so the app reads the local URL from its
		// settings.
		TestSupport.setServerUrl("http://127.0.0.1:20020");
		dm = DeviceManager.getDeviceManager(RuntimeEnvironment.getApplication());
	}

	@After
	public void tearDown() {
		// Without it the next test would get this test's manager and its devices back.
		TestSupport.reset();
	}

	/** Runs the main looper along with real time until the condition holds. */
	public static void waitFor(BooleanSupplier c, int seconds) throws InterruptedException {
		// Gives up after seconds * 20 rounds, e.g. 5 seconds gives 100 rounds of 50 ms. The looper
		// advances by the same 50 ms as the sleep, so delayed messages come due in step with real
		// time.
		for (int i = 0; i < seconds * 20 && !c.getAsBoolean(); i++) {
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
		}
		// A condition that never held fails here instead of the loop ending quietly.
		assertTrue(c.getAsBoolean());
	}

	/** Waits until this process's DeviceSDK holds the wake-up port (a test in another process may hold it a while). */
	static void awaitWakePort() throws Exception {
		// A null in this private static field means the SDK holds no socket on the port yet.
		Field socket = DeviceSDK.class.getDeclaredField("wakeSocket");
		socket.setAccessible(true);
		// Polls for up to 2400 × 50 ms, about two minutes, and returns without failing if the port
		// never comes; a later waitFor then fails instead.
		for (int i = 0; i < 2400 && socket.get(null) == null; i++) {
			Thread.sleep(50);
		}
	}

	/**
	 * Flattens a view tree into its TextViews' texts, each followed by "|", in child order, so a
	 * row becomes e.g. "Front door|Online|Battery: 85%|". Other leaf views add nothing.
	 */
	static String text(View v) {
		if (v instanceof TextView) {
			return ((TextView) v).getText() + "|";
		}
		StringBuilder sb = new StringBuilder();
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			sb.append(text(((ViewGroup) v).getChildAt(i)));
		}
		return sb.toString();
	}

	/** Launches MainActivity, with the three devices stored before it as on every launch after the first. */
	void start(boolean storeAll) throws InterruptedException {
		// With storeAll false the launch sees an empty store and the wait below is skipped.
		if (storeAll) {
			dm.saveDevice(TestSupport.model(CAM, "Living room", 0));
			dm.saveDevice(TestSupport.model(BELL, "Front door", 9));
			dm.saveDevice(TestSupport.model(BAT, "Garden", 8));
		}
		// setup takes the activity through create, start, resume and visible before the list view
		// is looked up.
		mainScreen = Robolectric.buildActivity(MainActivity.class).setup();
		main = mainScreen.get();
		list = (ListView) main.findViewById(R.id.list_devices);
		if (storeAll) {
			// The clock stood still during setup; it runs on with real time past the list's first fill (1 s), as a phone's does.
			waitFor(() -> text(list).contains("Living room|Online|") && text(list).contains("Front door|Online|Battery: 85%|"), 10);
		}
	}

	void tap(String did) {
		// Clicks every row whose Device has the ID; rows that are no Device, such as headers, fail
		// the instanceof check. No row view is passed to performItemClick.
		for (int i = 0; i < list.getCount(); i++) {
			if (list.getItemAtPosition(i) instanceof Device && ((Device) list.getItemAtPosition(i)).getDeviceModel().getDevID().equals(did)) {
				list.performItemClick(null, i, 0);
			}
		}
	}

	/**
	 * Reads a field of the add screen, e.g. the ID after the scanner returns.
	 */
	String field(int id) {
		return ((TextView) add.findViewById(id)).getText().toString();
	}

	/** Clicks the add screen's view and runs the screen it opens with that Intent. */
	<T extends Activity> T open(int id, Class<T> type) {
		// The click must start the screen for result; otherwise getNextStartedActivityForResult
		// returns null and the next line throws.
		add.findViewById(id).performClick();
		Intent request = shadowOf(add).getNextStartedActivityForResult().intent;
		assertEquals(type.getName(), request.getComponent().getClassName());
		// The child is built from the very Intent the add screen sent, so its extras, such as the
		// current type, reach it.
		return Robolectric.buildActivity(type, request).setup().get();
	}

	/** Hands the finished screen's result back to the add screen. */
	void result(Activity screen) {
		// The child must have called finish. Its own Intent is passed back so that Robolectric
		// finds the request it answers.
		assertTrue(screen.isFinishing());
		shadowOf(add).receiveResult(screen.getIntent(), shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
	}

	@Test
	public void listLoadsAndStatusChangesRedraw() throws Exception {
		start(true);
		Device cam = dm.getDevice(CAM);
		// The thumbnails come after the list is filled: the camera's and the doorbell's rows show theirs.
		waitFor(() -> cam.getBitmap() != null && dm.getDevice(BELL).getBitmap() != null, 5);
		// The battery device gets no thumbnail while the other two do.
		assertNull(dm.getDevice(BAT).getBitmap());
		// A status report redraws the row; the refresh button and pull-to-refresh reopen the device.
		dm.flushDeviceState(cam.getUserid(), 10);
		// The camera's status 10 shows in its row as Unreachable; the refresh button brings it
		// back to Online.
		waitFor(() -> text(list).contains("Living room|Unreachable|"), 5);
		main.findViewById(R.id.refresh_btn).performClick();
		waitFor(() -> text(list).contains("Living room|Online|"), 5);
		dm.flushDeviceState(cam.getUserid(), 10);
		waitFor(() -> text(list).contains("Living room|Unreachable|"), 5);
		// The three events make one downward drag at x = 100 from y = 10 to y = 500 over 200 ms,
		// starting at the top of the list, which brings the camera back to Online.
		long t = SystemClock.uptimeMillis();
		list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 10, 0));
		list.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_MOVE, 100, 500, 0));
		list.dispatchTouchEvent(MotionEvent.obtain(t, t + 200, MotionEvent.ACTION_UP, 100, 500, 0));
		waitFor(() -> text(list).contains("Living room|Online|"), 5);
	}

	@Test
	public void listTakesCallbacksFromAnyThreadAndLetsGoWhenDestroyed() throws Exception {
		start(true);
		// The fragment in main_content is the DeviceStatusListener that status reports go to; the
		// test calls it directly.
		Fragment fragment = main.getSupportFragmentManager().findFragmentById(R.id.main_content);
		DeviceStatusListener listener = (DeviceStatusListener) fragment;
		// A separate copy of the manager's list is handed to loadListData.
		List<Device> devices = new ArrayList<Device>(dm.getDeviceList());
		long userid = dm.getDevice(CAM).getUserid();
		AtomicReference<RuntimeException> error = new AtomicReference<RuntimeException>();
		// Status reports come on the SDK's threads while the list is filled again on the UI thread.
		Thread sdk = new Thread(() -> {
			try {
				// Any RuntimeException, such as ConcurrentModificationException, is kept for the
				// test thread to assert on, since a throw on this thread would not fail the test.
				for (int i = 0; i < 20000; i++) {
					listener.receiveDeviceStatus(userid, 100, 0);
				}
			} catch (RuntimeException e) {
				error.set(e);
			}
		});
		sdk.start();
		// Refills the list on the test thread for as long as the reporting thread runs, so the two
		// overlap.
		while (sdk.isAlive()) {
			listener.loadListData(devices);
		}
		assertNull(error.get());
		// The field is read by reflection because the handler is private; it is checked after
		// destroy.
		Field field = fragment.getClass().getDeclaredField("frushHandler");
		field.setAccessible(true);
		mainScreen.pause().stop().destroy();
		// The status polling ends, and a device added later reaches no destroyed list.
		assertFalse(((Handler) field.get(fragment)).hasMessages(4));
		// The test has no assertion after this: it passes if saving a device after destroy throws
		// nothing.
		dm.saveDevice(TestSupport.model("HSLC100004FGHIJ", "Attic", 0));
	}

	@Test
	public void tapOpensTheScreenForTypeAndStatus() throws Exception {
		start(true);
		ShadowActivity shadow = shadowOf(main);
		// The camera row starts DevicePlayActivity with the ID in the "did" extra.
		tap(CAM);
		Intent next = shadow.getNextStartedActivity();
		assertEquals(DevicePlayActivity.class.getName(), next.getComponent().getClassName());
		assertEquals(CAM, next.getStringExtra("did"));
		// A doorbell row starts DoorbellPlayActivity2 instead.
		tap(BELL);
		assertEquals(DoorbellPlayActivity2.class.getName(), shadow.getNextStartedActivity().getComponent().getClassName());
		// With an empty password the tap shows a dialog instead; its positive button leads to
		// SettingUserActivity for the same device.
		dm.getDevice(BELL).getDeviceModel().setPassword("");
		tap(BELL);
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Runs what the button click posted before the started activity is read.
		shadowOf(Looper.getMainLooper()).idle();
		next = shadow.getNextStartedActivity();
		assertEquals(SettingUserActivity.class.getName(), next.getComponent().getClassName());
		assertEquals(BELL, next.getStringExtra("did"));
		// The edit button starts DeviceEditActivity for result.
		main.findViewById(R.id.edit_btn).performClick();
		assertEquals(DeviceEditActivity.class.getName(), shadow.getNextStartedActivityForResult().intent.getComponent().getClassName());
	}

	@Test
	public void tapOnAsleepBatteryDeviceWakesItOverUdp() throws Exception {
		start(true);
		// The tap wakes the device through DeviceSDK's wake-up port, so the test waits until this
		// process holds it.
		awaitWakePort();
		waitFor(() -> text(list).contains("Garden|Asleep|"), 5);
		tap(BAT);
		// After the tap the row reaches Online with the battery at 42% within 6 s.
		waitFor(() -> text(list).contains("Garden|Online|Battery: 42%|"), 6);
		// The SDK's images reach the camera's and the doorbell's rows; a battery camera's (3 s after it is online) waits for its player.
		Thread.sleep(3500);
		// The sleep of 3.5 s outlasts the 3 s after the battery camera is online, so the null
		// check below means its image was held back and not merely late.
		waitFor(() -> dm.getDevice(CAM).getBitmap() != null && dm.getDevice(BELL).getBitmap() != null, 5);
		assertNull(dm.getDevice(BAT).getBitmap());
	}

	@Test
	public void addedDeviceIsStoredConnectedAndListed() throws Exception {
		start(false);
		// The add screen is built from the same Intent MainActivity sent, so its result can be
		// matched to that request.
		main.findViewById(R.id.add_devices).performClick();
		Intent request = shadowOf(main).getNextStartedActivityForResult().intent;
		add = Robolectric.buildActivity(DeviceAddActivity.class, request).setup().get();
		((EditText) add.findViewById(R.id.add_edit_camera_name)).setText("Porch");
		((EditText) add.findViewById(R.id.add_edit_camera_id)).setText("hslc100001abcde");
		((EditText) add.findViewById(R.id.add_edit_camera_username)).setText("admin");
		((EditText) add.findViewById(R.id.add_edit_camera_pwd)).setText("123456");
		// The ID was typed in lower case, and the store is then checked under CAM.
		add.findViewById(R.id.header_function_item).performClick();
		assertTrue(add.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(add).getResultCode());
		// Robolectric delivers no result by itself, so the add screen's RESULT_OK is handed to
		// MainActivity, with no data Intent.
		shadowOf(main).receiveResult(request, Activity.RESULT_OK, null);
		waitFor(() -> text(list).contains("Porch|Online|"), 5);
		assertTrue(DeviceDao.getInstance(main).isExistDevice(CAM));
	}

	@Test
	public void typePickerScannerAndSearchReturnTheirExtras() throws Exception {
		// Built without an Intent: the add screen is tested on its own here.
		add = Robolectric.buildActivity(DeviceAddActivity.class).setup().get();
		DeviceTypeSelectActivity picker = open(R.id.select_device_type, DeviceTypeSelectActivity.class);
		ListView types = (ListView) picker.findViewById(R.id.plain_list);
		// The picker opens with the first type checked.
		assertEquals(0, types.getCheckedItemPosition());
		// Row 4 comes back in the "postion" extra, which the add screen shows as "Doorbell".
		types.performItemClick(null, 4, 0);
		assertEquals(4, shadowOf(picker).getResultIntent().getIntExtra("postion", -1));
		result(picker);
		assertEquals("Doorbell", field(R.id.add_edit_dev_type));
		// Reopened, the picker has row 4 checked, so the add screen passes the last pick on.
		picker = open(R.id.select_device_type, DeviceTypeSelectActivity.class);
		assertEquals(4, ((ListView) picker.findViewById(R.id.plain_list)).getCheckedItemPosition());

		CaptureActivity scanner = open(R.id.scan_qr_code, CaptureActivity.class);
		// The preview surface is simulated, so its callbacks are called by hand to let the scanner
		// open its camera.
		SurfaceHolder holder = ((SurfaceView) scanner.findViewById(R.id.capture_preview)).getHolder();
		for (SurfaceHolder.Callback callback : ((ShadowSurfaceView.FakeSurfaceHolder) holder).getCallbacks()) {
			callback.surfaceCreated(holder);
		}
		Field field = CaptureActivity.class.getDeclaredField("camera");
		field.setAccessible(true);
		Camera camera = (Camera) field.get(scanner);
		Camera.Size size = camera.getParameters().getPreviewSize();
		// A frame of width × height brightness bytes plus half as many colour bytes, hence × 3 /
		// 2; e.g. 640 × 480 gives 307200 + 153600 = 460800 bytes.
		byte[] frame = new byte[size.width * size.height * 3 / 2];
		// An all-zero frame holds no code, so the scanner stays open.
		shadowOf(camera).invokePreviewCallback(frame);
		assertFalse(scanner.isFinishing());
		// The doorbell ID is drawn as a QR code of height × height pixels into the brightness
		// bytes: dark modules 0, everything else 255, including the strip right of the square; the
		// colour bytes stay 0.
		BitMatrix qr = new QRCodeWriter().encode(BELL, BarcodeFormat.QR_CODE, size.height, size.height);
		for (int y = 0; y < size.height; y++) {
			for (int x = 0; x < size.width; x++) {
				frame[y * size.width + x] = (byte) (x < qr.getWidth() && qr.get(x, y) ? 0 : 255);
			}
		}
		shadowOf(camera).invokePreviewCallback(frame);
		// The scanner finishes with the decoded text, which the add screen puts into the ID field.
		result(scanner);
		assertEquals(BELL, field(R.id.add_edit_camera_id));

		// The asleep battery camera answers the search once woken; it comes back with its type.
		awaitWakePort();
		// The battery camera is woken directly and given 500 ms before the search starts.
		dm.sendWakeUp(BAT, "127.0.0.1");
		Thread.sleep(500);
		YyySearchActivity search = open(R.id.yyy_search, YyySearchActivity.class);
		// Answers get 1.5 s of real time; idle then runs the posts that fill the list.
		Thread.sleep(1500);
		shadowOf(Looper.getMainLooper()).idle();
		ListView found = (ListView) search.findViewById(R.id.plain_list);
		// Three devices answer; row 2 is the battery camera, whose name, ID and type fill the
		// form.
		assertEquals(3, found.getCount());
		found.performItemClick(null, 2, 0);
		result(search);
		assertEquals("Garden", field(R.id.add_edit_camera_name));
		assertEquals(BAT, field(R.id.add_edit_camera_id));
		assertEquals("Battery camera", field(R.id.add_edit_dev_type));
	}

	@Test
	public void lanSearchCollectsForEightSecondsOncePerMac() throws Exception {
		add = Robolectric.buildActivity(DeviceAddActivity.class).setup().get();
		// Starts the LAN search, whose results come up in an AlertDialog.
		add.findViewById(R.id.device_search).performClick();
		// Round 0 presses the dialog's positive button and round 1 expects a dialog showing again,
		// then picks row 1.
		for (int round = 0; round < 2; round++) {
			Thread.sleep(1500);
			// Real time lets the devices answer; the 8 s of looper time ends the collecting and
			// brings up the dialog.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(8));
			AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
			assertTrue(dialog.isShowing());
			// Each device answers twice (the battery camera only while a wake-up frame keeps it awake).
			ListView rows = dialog.getListView();
			// Although each device answers twice, there are at most three rows and the first two
			// differ in MAC, so repeats of a MAC are dropped.
			assertTrue(rows.getCount() <= 3 && !((DeviceModel) rows.getItemAtPosition(0)).getDevMac()
					.equals(((DeviceModel) rows.getItemAtPosition(1)).getDevMac()));
			if (round == 0) {
				dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
				shadowOf(Looper.getMainLooper()).idle();
			} else {
				rows.performItemClick(null, 1, 0);
			}
		}
		// Row 1 was the doorbell: its name, ID and user name fill the form.
		assertEquals("Front door", field(R.id.add_edit_camera_name));
		assertEquals(BELL, field(R.id.add_edit_camera_id));
		assertEquals("admin", field(R.id.add_edit_camera_username));
	}

	@Test
	public void searchEndsWithItsScreenAndTypedIdReplacesThePickedDevice() throws Exception {
		// This screen starts a search and is destroyed at once.
		ActivityController<DeviceAddActivity> left = Robolectric.buildActivity(DeviceAddActivity.class).setup();
		left.get().findViewById(R.id.device_search).performClick();
		left.pause().stop().destroy();
		// Running the looper past the 8 s window must show no dialog and no toast for the
		// destroyed screen.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(8));
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
		assertNull(ShadowToast.getTextOfLatestToast());

		add = Robolectric.buildActivity(DeviceAddActivity.class).setup().get();
		add.findViewById(R.id.device_search).performClick();
		Thread.sleep(1500);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(8));
		// Row 0 is picked, whichever device it is; its ID is kept in picked.
		ShadowAlertDialog.getLatestAlertDialog().getListView().performItemClick(null, 0, 0);
		String picked = field(R.id.add_edit_camera_id), typed = "HSLC-100004-FGHIJ";
		((EditText) add.findViewById(R.id.add_edit_camera_name)).setText("Attic");
		((EditText) add.findViewById(R.id.add_edit_camera_id)).setText(typed);
		((EditText) add.findViewById(R.id.add_edit_camera_pwd)).setText("123456");
		// The typed ID replaces the picked one: the typed device is saved with the typed name and
		// password, and no device is stored under the picked ID.
		add.findViewById(R.id.header_function_item).performClick();
		waitFor(() -> dm.getDevice(typed) != null, 5);
		assertEquals("Attic", dm.getDevice(typed).getDeviceModel().getDevName());
		assertEquals("123456", dm.getDevice(typed).getDeviceModel().getPassword());
		assertNull(dm.getDevice(picked));
	}

	@Test
	public void saveChecksTheFormAndHelpExplainsIt() throws Exception {
		add = Robolectric.buildActivity(DeviceAddActivity.class).setup().get();
		// The help icon beside the ID field opens a dialog titled "Device ID".
		add.findViewById(R.id.img_devId).performClick();
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
		assertEquals("Device ID", ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.title)).getText().toString());
		// Stored first so that the last case below, CAM typed in lower case, hits the duplicate
		// check.
		dm.saveDevice(TestSupport.model(CAM, "Cam", 0));
		// Each case is name, ID and expected toast; an empty name is reported even with an ID
		// typed, and "ABCDEFGH123" is refused as an ID.
		String[][] cases = {{"", "X", "Enter the device name"}, {"Cam", "", "Enter the device ID"},
				{"Cam", "ABCDEFGH123", "The camera ID is not valid"}, {"Cam", "hslc100001abcde", "This device has already been added"}};
		for (String[] c : cases) {
			((EditText) add.findViewById(R.id.add_edit_camera_name)).setText(c[0]);
			((EditText) add.findViewById(R.id.add_edit_camera_id)).setText(c[1]);
			add.findViewById(R.id.header_function_item).performClick();
			assertEquals(c[2], ShadowToast.getTextOfLatestToast());
		}
		// Adds 49 entries to the manager's list in memory without storing them; with them a save
		// is refused for the number of devices.
		for (int i = 1; i < 50; i++) {
			dm.getDeviceList().add(new Device(TestSupport.model(CAM, "Cam", 0)));
		}
		add.findViewById(R.id.header_function_item).performClick();
		assertEquals("No more devices can be added", ShadowToast.getTextOfLatestToast());
		// Emptied so that the save below reaches the ID check.
		dm.getDeviceList().clear();
		DeviceTypeSelectActivity picker = open(R.id.select_device_type, DeviceTypeSelectActivity.class);
		((ListView) picker.findViewById(R.id.plain_list)).performItemClick(null, 4, 0);
		result(picker);
		((EditText) add.findViewById(R.id.add_edit_camera_id)).setText("DBEL100002KXTWP");
		add.findViewById(R.id.header_function_item).performClick();
		assertEquals("The camera ID is not valid", ShadowToast.getTextOfLatestToast());
		assertFalse(add.isFinishing());
	}
}
