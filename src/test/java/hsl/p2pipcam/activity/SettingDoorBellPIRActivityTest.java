/*
 * Tests the doorbell PIR settings screen against the simulated SDK: it loads values from the
 * device, edits them, saves, and reopens to see what the device kept. setUp saves a reachable
 * doorbell and a battery camera that never answers, then waits until the doorbell reports its
 * status. The helpers open a screen, optionally wait for its load, and read its fields and ticks,
 * so each test reads as a sequence of screen actions.
 */
package hsl.p2pipcam.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import hsl.p2pipcam.DevicesTest;
import hsl.p2pipcam.R;
import hsl.p2pipcam.TestSupport;
import hsl.p2pipcam.manager.DeviceManager;
import hsl.p2pipcam.manager.DeviceSDK;

@RunWith(RobolectricTestRunner.class)
public class SettingDoorBellPIRActivityTest {
	static final String BELL = "DBEL-100002-KXTWP";

	@Before
	public void setUp() throws Exception {
		TestSupport.setServerUrl("http://127.0.0.1:20020");
		DeviceManager dm = DeviceManager.getDeviceManager(RuntimeEnvironment.getApplication());
		dm.saveDevice(TestSupport.model(BELL, "Front door", 9));
		dm.saveDevice(TestSupport.model("BATC-100009-NOANS", "Shed", 8));
		// Waits until the doorbell reaches status 100, before any screen is opened, so the first
		// load is answered.
		waitFor(() -> dm.getDevice(BELL).getStatus() == 100);
	}

	@After
	public void tearDown() {
		TestSupport.reset();
	}

	static void waitFor(BooleanSupplier c) throws InterruptedException {
		DevicesTest.waitFor(c, 5);
	}

	/**
	 * With answers false the caller checks the still-loading screen itself; with true, a filled
	 * battery field shows that the device's reply has been applied.
	 */
	static SettingDoorBellPIRActivity open(String did, boolean answers) throws InterruptedException {
		SettingDoorBellPIRActivity a = Robolectric.buildActivity(SettingDoorBellPIRActivity.class,
				new Intent().putExtra("did", did)).setup().get();
		if (answers) {
			waitFor(() -> text(a, R.id.bat_num_val_item).length() > 0);
		}
		return a;
	}

	static String text(SettingDoorBellPIRActivity a, int id) {
		return ((EditText) a.findViewById(id)).getText().toString();
	}

	static boolean ticked(SettingDoorBellPIRActivity a, int id) {
		Drawable d = ((ImageView) a.findViewById(id)).getDrawable();
		// A tick counts only when the image is a BitmapDrawable with a bitmap; an empty or other
		// drawable reads as unticked.
		return d instanceof BitmapDrawable && ((BitmapDrawable) d).getBitmap() != null;
	}

	static boolean checked(SettingDoorBellPIRActivity a, int id) {
		return ((CheckBox) a.findViewById(id)).isChecked();
	}

	@Test
	public void loadsEditsAndSavesWhatTheDoorbellThenHolds() throws Exception {
		SettingDoorBellPIRActivity a = open(BELL, true);
		assertEquals("20", text(a, R.id.bat_num_val_item));
		assertTrue(checked(a, R.id.onoff_item) && checked(a, R.id.onoff_broenable_item) && checked(a, R.id.alarm_record_onoff_item));
		assertTrue(ticked(a, R.id.time2_item) && !ticked(a, R.id.time1_item) && ticked(a, R.id.record_time1_item));
		assertEquals(View.VISIBLE, a.findViewById(R.id.broenable_view).getVisibility());
		a.findViewById(R.id.time3_view).performClick();
		a.findViewById(R.id.record_time3_view).performClick();
		a.findViewById(R.id.onoff_broenable_item).performClick();
		((EditText) a.findViewById(R.id.bat_num_val_item)).setText("");
		// Saving closes the screen, which is why isFinishing is awaited.
		a.findViewById(R.id.header_function_item).performClick();
		waitFor(a::isFinishing);
		assertEquals("Settings saved", ShadowToast.getTextOfLatestToast());

		a = open(BELL, true);
		// The battery field was cleared before saving, yet it reloads as 20, so an empty value
		// leaves the stored one unchanged.
		assertEquals("20", text(a, R.id.bat_num_val_item));
		assertFalse(checked(a, R.id.onoff_broenable_item));
		// The ticks for the third time options replace the earlier ones, showing that only one
		// option in each group is ticked.
		assertTrue(ticked(a, R.id.time3_item) && !ticked(a, R.id.time2_item) && ticked(a, R.id.record_time3_item));
	}

	@Test
	public void refusedSaveStaysOpenAndAnUnansweredLoadStopsWaiting() throws Exception {
		SettingDoorBellPIRActivity a = open(BELL, true);
		((EditText) a.findViewById(R.id.bat_num_val_item)).setText("150");
		a.findViewById(R.id.header_function_item).performClick();
		// An out-of-range value of 150 is refused by the device; the screen stays open with the
		// failure toast.
		waitFor(() -> "Settings could not be saved".equals(ShadowToast.getTextOfLatestToast()));
		assertFalse(a.isFinishing());
		// Reopening shows the stored value is still 20, so nothing was written.
		assertEquals("20", text(open(BELL, true), R.id.bat_num_val_item));

		// A battery camera that cannot be reached never answers: no broadcast row, progress gone after 8 s.
		a = open("BATC-100009-NOANS", false);
		// Without a reply the broadcast row stays hidden.
		assertEquals(View.GONE, a.findViewById(R.id.broenable_view).getVisibility());
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
		// The progress dialog closes itself after 8 s of looper time even though no reply came.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(8));
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		// An empty reply, the first one, reads as no status and leaves the screen as it is.
		DeviceManager dm = DeviceManager.getDeviceManager(RuntimeEnvironment.getApplication());
		// The empty reply is fed straight into the manager's callback for the unanswering device,
		// as the SDK would deliver it.
		dm.CallBack_GetParam(dm.getDevice("BATC-100009-NOANS").getUserid(), DeviceSDK.PARAM_DOORBELL_STATUS, "");
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("", text(a, R.id.bat_num_val_item));
	}
}
