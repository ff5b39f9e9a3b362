package hsl.p2pipcam.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import hsl.p2pipcam.R;
import hsl.p2pipcam.TestSupport;
import hsl.p2pipcam.activity.DeviceAddActivity;
import hsl.p2pipcam.activity.DeviceEditActivity;
import hsl.p2pipcam.activity.DevicePlayActivity;
import hsl.p2pipcam.activity.DoorbellPlayActivity2;
import hsl.p2pipcam.activity.SettingUserActivity;
import hsl.p2pipcam.bean.DeviceModel;
import hsl.p2pipcam.manager.Device;
import hsl.p2pipcam.manager.DeviceManager;
import hsl.p2pipcam.manager.DeviceSDK;
import hsl.p2pipcam.store.DeviceDao;

@RunWith(RobolectricTestRunner.class)
public class DeviceFragmentTest {
	static final String CAM = "HSLC100001ABCDE", BELL = "DBEL-100002-KXTWP", BAT = "BATC-100003-QMRZN";
	DeviceManager dm;
	MainActivity main;
	ListView list;

	@Before
	public void setUp() {
		TestSupport.setServerUrl("http://127.0.0.1:20020");
		dm = DeviceManager.getDeviceManager(RuntimeEnvironment.getApplication());
	}

	@After
	public void tearDown() {
		TestSupport.reset();
	}

	static DeviceModel model(String id, String name, int type) {
		DeviceModel m = new DeviceModel();
		m.setDevID(id);
		m.setDevName(name);
		m.setDeviceType(type);
		m.setUsername("admin");
		m.setPassword("123456");
		m.setDevIP("127.0.0.1");
		return m;
	}

	void waitFor(BooleanSupplier c, int seconds) throws InterruptedException {
		for (int i = 0; i < seconds * 20 && !c.getAsBoolean(); i++) {
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
		}
		assertTrue(String.valueOf(main == null ? "" : text(main.getWindow().getDecorView())), c.getAsBoolean());
	}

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

	void start(boolean storeAll) throws InterruptedException {
		if (storeAll) {
			dm.saveDevice(model(CAM, "Living room", 0));
			dm.saveDevice(model(BELL, "Front door", 9));
			dm.saveDevice(model(BAT, "Garden", 8));
		}
		main = Robolectric.buildActivity(MainActivity.class).setup().get();
		list = (ListView) main.findViewById(R.id.list_devices);
		if (storeAll) {
			waitFor(() -> text(list).contains("Living room|Online|") && text(list).contains("Front door|Online|Battery: 85%|"), 10);
		}
	}

	int position(String did) {
		for (int i = 0; i < list.getCount(); i++) {
			if (list.getItemAtPosition(i) instanceof Device && ((Device) list.getItemAtPosition(i)).getDeviceModel().getDevID().equals(did)) {
				return i;
			}
		}
		return -1;
	}

	void pull() {
		long t = SystemClock.uptimeMillis();
		list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 10, 0));
		list.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_MOVE, 100, 500, 0));
		list.dispatchTouchEvent(MotionEvent.obtain(t, t + 200, MotionEvent.ACTION_UP, 100, 500, 0));
	}

	@Test
	public void listLoadsAndStatusChangesRedraw() throws Exception {
		start(true);
		Device cam = dm.getDevice(CAM);
		assertTrue(text(list).contains("Living room|Online|"));
		assertTrue(cam.getBitmap() != null);
		// A status report redraws the row; the refresh button and pull-to-refresh reopen the device.
		dm.flushDeviceState(cam.getUserid(), 10);
		waitFor(() -> text(list).contains("Living room|Unreachable|"), 5);
		main.findViewById(R.id.refresh_btn).performClick();
		waitFor(() -> text(list).contains("Living room|Online|"), 5);
		dm.flushDeviceState(cam.getUserid(), 10);
		waitFor(() -> text(list).contains("Living room|Unreachable|"), 5);
		pull();
		waitFor(() -> text(list).contains("Living room|Online|"), 5);
		// The 2-second status pass redraws a status that changed without a report.
		cam.setStatus(10);
		waitFor(() -> text(list).contains("Living room|Unreachable|"), 5);
	}

	@Test
	public void tapOpensTheScreenForTypeAndStatus() throws Exception {
		start(true);
		ShadowActivity shadow = shadowOf(main);
		list.performItemClick(null, position(CAM), 0);
		Intent next = shadow.getNextStartedActivity();
		assertEquals(DevicePlayActivity.class.getName(), next.getComponent().getClassName());
		assertEquals(CAM, next.getStringExtra("did"));
		list.performItemClick(null, position(BELL), 0);
		assertEquals(DoorbellPlayActivity2.class.getName(), shadow.getNextStartedActivity().getComponent().getClassName());
		dm.getDevice(BELL).getDeviceModel().setPassword("");
		list.performItemClick(null, position(BELL), 0);
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		next = shadow.getNextStartedActivity();
		assertEquals(SettingUserActivity.class.getName(), next.getComponent().getClassName());
		assertEquals(BELL, next.getStringExtra("did"));
		main.findViewById(R.id.edit_btn).performClick();
		assertEquals(DeviceEditActivity.class.getName(), shadow.getNextStartedActivityForResult().intent.getComponent().getClassName());
	}

	@Test
	public void tapOnAsleepBatteryDeviceWakesItOverUdp() throws Exception {
		start(true);
		java.lang.reflect.Field socket = DeviceSDK.class.getDeclaredField("wakeSocket");
		socket.setAccessible(true);
		waitFor(() -> {
			try {
				return socket.get(null) != null;
			} catch (IllegalAccessException e) {
				throw new IllegalStateException(e);
			}
		}, 120);
		waitFor(() -> text(list).contains("Garden|Asleep|"), 5);
		list.performItemClick(null, position(BAT), 0);
		waitFor(() -> text(list).contains("Garden|Online|Battery: 42%|"), 6);
	}

	@Test
	public void addedDeviceIsStoredConnectedAndListed() throws Exception {
		start(false);
		main.findViewById(R.id.add_devices).performClick();
		Intent request = shadowOf(main).getNextStartedActivityForResult().intent;
		Activity add = Robolectric.buildActivity(DeviceAddActivity.class, request).setup().get();
		((EditText) add.findViewById(R.id.add_edit_camera_name)).setText("Porch");
		((EditText) add.findViewById(R.id.add_edit_camera_id)).setText("hslc100001abcde");
		((EditText) add.findViewById(R.id.add_edit_camera_username)).setText("admin");
		((EditText) add.findViewById(R.id.add_edit_camera_pwd)).setText("123456");
		add.findViewById(R.id.header_function_item).performClick();
		assertTrue(add.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(add).getResultCode());
		shadowOf(main).receiveResult(request, Activity.RESULT_OK, null);
		waitFor(() -> text(list).contains("Porch|Online|"), 5);
		assertTrue(DeviceDao.getInstance(main).isExistDevice(CAM));
	}
}
