/*
 * Tests MessageListActivity and MessageBatListActivity: stored alarm, video and picture messages
 * in their tabs, the TF tab listing files of the simulated cameras, date-range searches,
 * downloads, deleting, and list updates from other threads. Each test stores a device through
 * DeviceDao, waits for DeviceManager to report its status, then opens a screen with the ID in the
 * "did" extra. The h1600dp qualifier gives a screen tall enough for the rows the tests count and
 * click as list children. The local waitFor runs real threads while the looper moves on; tearDown
 * resets the singletons and empties the picture folder.
 */
package hsl.p2pipcam.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Arrays;
import java.util.Calendar;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import hsl.p2pipcam.R;
import hsl.p2pipcam.TestSupport;
import hsl.p2pipcam.bean.DeviceModel;
import hsl.p2pipcam.bean.MessageModel;
import hsl.p2pipcam.component.PullToRefreshListView;
import hsl.p2pipcam.component.mywheelview.WheelView;
import hsl.p2pipcam.manager.Device;
import hsl.p2pipcam.manager.DeviceManager;
import hsl.p2pipcam.manager.DeviceSDK;
import hsl.p2pipcam.store.DeviceDao;
import hsl.p2pipcam.util.FileHelper;

/** The message screens against the simulated cameras of stubs/devices.json and their TF folders (stubs/tf). */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1600dp")
public class MessageListsTest {
	private static final String CAM = "HSLC100001ABCDE";
	private static final String BELL = "DBEL-100002-KXTWP";
	private final Application app = RuntimeEnvironment.getApplication();

	@Before
	public void setUp() {
		// Set before any screen or manager reads it.
		TestSupport.setServerUrl("http://127.0.0.1:20050");
	}

	@After
	public void tearDown() {
		TestSupport.reset();
		// downloads land in the picture folder, which the next test of this JVM shares
		File[] files = new File(FileHelper.IMAGE_PATH).listFiles();
		// listFiles returns null when the folder does not exist, so an empty array stands in for
		// it.
		for (File f : files == null ? new File[0] : files) {
			f.delete();
		}
	}

	@Test
	public void tabsLoadStoredMessagesAndRowsOpenTheirViewers() throws Exception {
		device(CAM, 0, 100);
		String pic = picture("alarm.jpg");
		// Two alarms (type 3), the newer with a picture, a video (type 2) and a picture (type 1).
		store(CAM, 3, pic, 2000);
		store(CAM, 3, null, 1000);
		store(CAM, 2, "/sdcard/video/rec.avi", 1000);
		store(CAM, 1, picture("snap.jpg"), 1000);
		MessageListActivity a = open(MessageListActivity.class, CAM);
		ListView alarms = list(a, R.id.alarm_msg_item);
		waitFor(() -> alarms.getChildCount() == 2);
		// Newest first: row 1 is the alarm stored with time 1000 and no picture, so its picture
		// view is hidden.
		assertEquals(View.GONE, alarms.getChildAt(1).findViewById(R.id.picture_view).getVisibility());
		// Row 0's picture opens PictureViewActivity with the path, which shows the image.
		pic(alarms, 0).performClick();
		Intent view = shadowOf(a).getNextStartedActivity();
		assertEquals(pic, view.getStringExtra("filePath"));
		Activity viewer = Robolectric.buildActivity(PictureViewActivity.class, view).setup().get();
		assertNotNull(shown((ImageView) viewer.findViewById(R.id.plain_image)));

		// The local tab lists the video; its click starts a viewer with type video/avi and a file
		// URI.
		a.findViewById(R.id.local_layout).performClick();
		ListView local = list(a, R.id.local_msg_item);
		waitFor(() -> local.getChildCount() == 1);
		pic(local, 0).performClick();
		Intent video = shadowOf(a).getNextStartedActivity();
		assertEquals("video/avi", video.getType());
		assertEquals("file:///sdcard/video/rec.avi", video.getDataString());

		a.findViewById(R.id.img_layout).performClick();
		// The image tab's list is tested for null first, as it may not be there right after the
		// switch.
		waitFor(() -> list(a, R.id.img_msg_item) != null && list(a, R.id.img_msg_item).getChildCount() == 1);
		assertNotNull(shown(pic(list(a, R.id.img_msg_item), 0)));
	}

	@Test
	public void tfTabListsTodayAndPullWidensByADay() throws Exception {
		device(CAM, 0, 100);
		MessageListActivity a = open(MessageListActivity.class, CAM);
		a.findViewById(R.id.tf_layout).performClick();
		PullToRefreshListView tf = (PullToRefreshListView) a.findViewById(R.id.tf_msg_item);
		// Row 0 is the pull header, so today's two files are rows 1 and 2.
		waitFor(() -> tf.getChildCount() == 3);
		String today = new SimpleDateFormat("yyyyMMdd").format(Calendar.getInstance().getTime());
		MessageModel video = (MessageModel) tf.getItemAtPosition(1);
		assertEquals(today + "120000_1.264", video.getPath());
		assertEquals(today + "120000_1.jpg", ((MessageModel) tf.getItemAtPosition(2)).getPath());
		pic(tf, 1).performClick();
		Intent play = shadowOf(a).getNextStartedActivity();
		// One joined string compares class, path, size 4096 and "did" in a single assertion.
		assertEquals(DevicePlayRecordActivity.class.getName() + video.getPath() + 4096 + CAM, play.getComponent().getClassName()
				+ play.getStringExtra("filePath") + play.getIntExtra("size", 0) + play.getStringExtra("did"));
		MessageModel picture = (MessageModel) tf.getItemAtPosition(2);
		// Clicking a picture not yet on the phone downloads it and shows it in its row.
		pic(tf, 2).performClick();
		waitFor(() -> picture.getBitmap() != null && shown(pic(tf, 2)) == picture.getBitmap());

		// The pull adds yesterday's file after today's, as row 3.
		pull(tf);
		Calendar y = Calendar.getInstance();
		y.add(Calendar.DAY_OF_MONTH, -1);
		assertEquals(new SimpleDateFormat("yyyyMMdd").format(y.getTime()) + "090000_0.jpg", ((MessageModel) tf.getItemAtPosition(3)).getPath());
		// the pull header shows the new first day, unpadded: y-M-d
		assertTrue(shows(tf.getAdapter().getView(0, null, tf), new SimpleDateFormat("yyyy-M-d").format(y.getTime())));
	}

	@Test
	public void batRangeListsTfFilesAndOnePictureDownloadsAtATime() throws Exception {
		device(BELL, 9, 100);
		MessageBatListActivity a = open(MessageBatListActivity.class, BELL);
		a.findViewById(R.id.tf_layout).performClick();
		Calendar y = Calendar.getInstance();
		y.add(Calendar.DAY_OF_MONTH, -1);
		// Yesterday to today gives four files.
		pick(a, R.id.select_start_time, y);
		pick(a, R.id.select_end_time, Calendar.getInstance());
		a.findViewById(R.id.select_btn).performClick();
		ListView tf = list(a, R.id.tf_msg_item);
		waitFor(() -> tf.getChildCount() == 4);
		// newest first: today's picture and PIR record, then yesterday's picture and door record
		MessageModel today = (MessageModel) tf.getItemAtPosition(0);
		MessageModel yesterday = (MessageModel) tf.getItemAtPosition(2);
		pic(tf, 0).performClick();
		// The second click comes while the first download runs: it only shows the downloading
		// toast, so yesterday's picture keeps no local path.
		pic(tf, 2).performClick();
		assertEquals(a.getString(R.string.downloading_lable), ShadowToast.getTextOfLatestToast());
		waitFor(() -> today.getBitmap() != null && shown(pic(tf, 0)) == today.getBitmap());
		assertNull(yesterday.getLocalPath());
		// A picture already downloaded opens the viewer with its local path.
		pic(tf, 0).performClick();
		assertEquals(today.getLocalPath(), shadowOf(a).getNextStartedActivity().getStringExtra("filePath"));
	}

	@Test
	public void editSelectAllAndDeleteRemoveMessagesAndFiles() throws Exception {
		device(CAM, 0, 100);
		String p1 = picture("a.jpg");
		String p2 = picture("b.jpg");
		store(CAM, 1, p1, 1000);
		store(CAM, 1, p2, 2000);
		MessageListActivity a = open(MessageListActivity.class, CAM);
		a.findViewById(R.id.img_layout).performClick();
		waitFor(() -> list(a, R.id.img_msg_item) != null && list(a, R.id.img_msg_item).getChildCount() == 2);
		// The header button enters edit mode, where select all and delete act on every row.
		a.findViewById(R.id.header_function_item).performClick();
		a.findViewById(R.id.selected_all_item).performClick();
		a.findViewById(R.id.deleted_item).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitFor(() -> list(a, R.id.img_msg_item).getChildCount() == 0);
		assertTrue(DeviceDao.getInstance(app).queryMessages(CAM, 1).isEmpty());
		assertFalse(new File(p1).exists() || new File(p2).exists());
	}

	@Test
	public void batDateRangeChecksAndEmptyResult() throws Exception {
		device(BELL, 9, 100);
		MessageBatListActivity a = open(MessageBatListActivity.class, BELL);
		a.findViewById(R.id.tf_layout).performClick();
		View search = a.findViewById(R.id.select_btn);
		// The search checks in order: a start date, an end date, then an end that is not before
		// the start.
		search.performClick();
		assertEquals(a.getString(R.string.bat_select_start_time), ShadowToast.getTextOfLatestToast());
		pick(a, R.id.select_start_time, Calendar.getInstance());
		search.performClick();
		assertEquals(a.getString(R.string.bat_select_end_time), ShadowToast.getTextOfLatestToast());
		Calendar day = Calendar.getInstance();
		day.add(Calendar.DAY_OF_MONTH, -1);
		pick(a, R.id.select_end_time, day);
		search.performClick();
		assertEquals(a.getString(R.string.bat_select_record_toast), ShadowToast.getTextOfLatestToast());
		// 1 January 2001 has no files, so the search ends with the empty view.
		day.set(2001, 0, 1);
		pick(a, R.id.select_start_time, day);
		pick(a, R.id.select_end_time, day);
		search.performClick();
		waitFor(() -> a.findViewById(R.id.empty_view).getVisibility() == View.VISIBLE);
		assertEquals(View.GONE, a.findViewById(R.id.tf_msg_item).getVisibility());
	}

	@Test
	public void recordFileListingsGiveTypesAndChangeTheListOnlyWithItsAdapter() throws Exception {
		// an id no simulated camera has: the device stays unreachable, so only these calls list files
		Device d = device("TEST-000000-NAMES", 9, 10);
		MessageBatListActivity bat = open(MessageBatListActivity.class, "TEST-000000-NAMES");
		MessageListActivity plain = open(MessageListActivity.class, "TEST-000000-NAMES");
		bat.findViewById(R.id.tf_layout).performClick();
		plain.findViewById(R.id.tf_layout).performClick();
		// Both TF lists must exist before listings are fed to the screens.
		waitFor(() -> list(bat, R.id.tf_msg_item) != null && list(plain, R.id.tf_msg_item) != null);
		String[] names = { "a_0.jpg", "a_1.jpg", "a_3.jpg", "a_9.jpg", "a_4.264", "a_3.264", "a_1.264" };
		// msgType * 10 + videoType
		int[] batTypes = { 40, 41, 40, 10, 22, 23, 21 };
		// The screens read the digit after "_" differently: "a_3.jpg" gives 40 on the battery
		// screen but 10 on the plain one, and "a_3.264" gives 23 against 21.
		int[] plainTypes = { 40, 41, 10, 10, 21, 21, 21 };
		for (int i = 0; i < names.length; i++) {
			bat.recordFileList(d.getUserid(), 1, names[i], "2024-03-05 10:15:00", 100);
			plain.recordFileList(d.getUserid(), 1, names[i], "2024-03-05 10:15:00", 100);
			// Each listing is read back at the top: position 0 on the battery screen, position 1
			// on the plain one, whose row 0 is its pull header.
			MessageModel b = (MessageModel) list(bat, R.id.tf_msg_item).getItemAtPosition(0);
			MessageModel p = (MessageModel) list(plain, R.id.tf_msg_item).getItemAtPosition(1);
			assertEquals(names[i], batTypes[i], b.getMsgType() * 10 + b.getVideoType());
			assertEquals(names[i], plainTypes[i], p.getMsgType() * 10 + p.getVideoType());
		}
		// the screens show those listings; then listings that come on the SDK's thread change the
		// shown list only together with its adapter
		shadowOf(Looper.getMainLooper()).idle();
		// The battery screen's second argument is 1, then 0; the wait below shows its list then
		// holds exactly that many entries, so a listing of 0 files empties it.
		for (int files : new int[] { 1, 0 }) {
			Thread sdk = new Thread(() -> {
				bat.recordFileList(d.getUserid(), files, "a_0.jpg", "2024-03-05 10:15:00", 100);
				plain.recordFileList(d.getUserid(), 1, "a_0.jpg", "2024-03-05 10:15:00", 100);
			});
			sdk.start();
			sdk.join();
			for (ListView l : Arrays.asList(list(bat, R.id.tf_msg_item), list(plain, R.id.tf_msg_item))) {
				// Checked right after the thread ends, before the looper runs anything posted.
				assertEquals(l.getCount(), l.getAdapter().getCount());
			}
			waitFor(() -> list(bat, R.id.tf_msg_item).getAdapter().getCount() == files);
		}
	}

	@Test
	public void aStalledDownloadEndsAndTheNextOneToo() throws Exception {
		Device d = device(CAM, 0, 100);
		MessageListActivity plain = open(MessageListActivity.class, CAM);
		plain.findViewById(R.id.tf_layout).performClick();
		PullToRefreshListView tf = (PullToRefreshListView) plain.findViewById(R.id.tf_msg_item);
		// Three rows; after the pull, rows 2 and 3 are today's and yesterday's pictures.
		waitFor(() -> tf.getChildCount() == 3);
		pull(tf);
		stallTwoDownloads(d, tf, 2, 3);
		MessageBatListActivity bat = open(MessageBatListActivity.class, CAM);
		bat.findViewById(R.id.tf_layout).performClick();
		Calendar y = Calendar.getInstance();
		y.add(Calendar.DAY_OF_MONTH, -1);
		pick(bat, R.id.select_start_time, y);
		pick(bat, R.id.select_end_time, Calendar.getInstance());
		bat.findViewById(R.id.select_btn).performClick();
		// The battery screen, given the same two days, lists three rows; rows 1 and 2 are stalled.
		waitFor(() -> list(bat, R.id.tf_msg_item).getChildCount() == 3);
		stallTwoDownloads(d, list(bat, R.id.tf_msg_item), 1, 2);
	}

	/** Each download stops sending after its first chunk; the screen ends it and takes the next one (its part file goes). */
	private static void stallTwoDownloads(Device d, ListView tf, int... rows) throws Exception {
		for (int row : rows) {
			MessageModel m = (MessageModel) tf.getItemAtPosition(row);
			pic(tf, row).performClick();
			// Waits up to 400 × 5 ms, 2 s, for the download to pass position 0, then stops it on
			// the SDK side.
			for (int i = 0; i < 400 && DeviceSDK.getDownloadPos(d.getUserid()) == 0; i++) {
				Thread.sleep(5);
			}
			DeviceSDK.stopDownloadFile(d.getUserid());
			// Children count from the first visible row, so the row's view is found by subtracting
			// it.
			View bar = tf.getChildAt(row - tf.getFirstVisiblePosition()).findViewById(R.id.download_progressbar);
			// Both screens' static isDownloading flags must be clear for the next row's download
			// to start.
			waitFor(() -> m.getLocalPath() != null && bar.getVisibility() == View.GONE && !MessageListActivity.isDownloading
					&& !MessageBatListActivity.isDownloading);
			new File(m.getLocalPath()).delete();
		}
	}

	@Test
	public void recycledImageRowDropsThePreviousPictureAndViewer() throws Exception {
		device(CAM, 0, 100);
		store(CAM, 1, picture("shown.jpg"), 2000);
		// This file is never made, so its picture cannot load.
		store(CAM, 1, FileHelper.IMAGE_PATH + "gone.jpg", 1000);
		MessageListActivity a = open(MessageListActivity.class, CAM);
		a.findViewById(R.id.img_layout).performClick();
		waitFor(() -> list(a, R.id.img_msg_item) != null && list(a, R.id.img_msg_item).getChildCount() == 2);
		ListView img = list(a, R.id.img_msg_item);
		// Row 1's view is built from row 0's as the recycled view, so it must keep nothing of row
		// 0: no bitmap, and its click opens no viewer.
		ImageView pic = (ImageView) img.getAdapter().getView(1, img.getAdapter().getView(0, null, img), img).findViewById(R.id.image_pic);
		pic.performClick();
		assertNull(shown(pic));
		assertNull(shadowOf(a).getNextStartedActivity());
	}

	@Test
	public void deleteChangesTheShownListOnlyWithItsAdapter() throws Exception {
		device(CAM, 0, 100);
		for (Class<? extends Activity> c : Arrays.asList(MessageListActivity.class, MessageBatListActivity.class)) {
			String p = picture(c.getSimpleName() + ".jpg");
			store(CAM, 1, p, 1000);
			Activity a = open(c, CAM);
			a.findViewById(R.id.img_layout).performClick();
			waitFor(() -> list(a, R.id.img_msg_item) != null && list(a, R.id.img_msg_item).getChildCount() == 1);
			a.findViewById(R.id.header_function_item).performClick();
			a.findViewById(R.id.selected_all_item).performClick();
			a.findViewById(R.id.deleted_item).performClick();
			shadowOf(Looper.getMainLooper()).idle();
			ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
			// runs the dialog's click (which starts the task) and nothing after it
			shadowOf(Looper.getMainLooper()).runOneTask();
			// Waits up to 100 × 20 ms, 2 s, for the task's thread to delete the file, then 200 ms
			// more, while the looper runs nothing.
			for (int i = 0; i < 100 && new File(p).exists(); i++) {
				Thread.sleep(20);
			}
			Thread.sleep(200);
			// the task's thread has deleted the file; the list view still counts what its adapter holds
			ListView img = list(a, R.id.img_msg_item);
			assertEquals(img.getCount(), img.getAdapter().getCount());
			waitFor(() -> list(a, R.id.img_msg_item).getChildCount() == 0);
		}
	}

	@Test
	public void screenOfAnUnknownDeviceTakesStatusesAndCloses() throws Exception {
		Device d = device(CAM, 0, 100);
		ActivityController<MessageListActivity> c = Robolectric.buildActivity(MessageListActivity.class,
				new Intent(app, MessageListActivity.class).putExtra("did", "NONE")).setup();
		// The test passes if a status report and destroying the screen of an unknown ID throw
		// nothing.
		DeviceManager.getDeviceManager(app).flushDeviceState(d.getUserid(), 100);
		c.pause().stop().destroy();
	}

	private static void pull(PullToRefreshListView tf) throws Exception {
		// Action and y at x = 50: down at 5, moves to 60, 700 and 1400, up at 1400, a 1395 px
		// drag. The wait then expects four children, so the list must hold three before.
		int[][] pull = { { MotionEvent.ACTION_DOWN, 5 }, { MotionEvent.ACTION_MOVE, 60 }, { MotionEvent.ACTION_MOVE, 700 },
				{ MotionEvent.ACTION_MOVE, 1400 }, { MotionEvent.ACTION_UP, 1400 } };
		for (int[] e : pull) {
			tf.dispatchTouchEvent(MotionEvent.obtain(0, 0, e[0], 50, e[1], 0));
		}
		waitFor(() -> tf.getChildCount() == 4);
	}

	/** Stores the device, starts DeviceManager and waits for the device's status. */
	private Device device(String did, int type, int status) throws Exception {
		// No name is set; the device is stored through the DAO before the manager is fetched, and
		// getDevice must find it.
		DeviceModel m = new DeviceModel();
		m.setDevID(did);
		m.setDeviceType(type);
		m.setUsername("admin");
		m.setPassword("123456");
		DeviceDao.getInstance(app).addDevice(m);
		Device d = DeviceManager.getDeviceManager(app).getDevice(did);
		waitFor(() -> d.getStatus() == status);
		return d;
	}

	private <T extends Activity> T open(Class<T> c, String did) {
		return Robolectric.buildActivity(c, new Intent(app, c).putExtra("did", did)).setup().get();
	}

	private void store(String did, int type, String path, long time) {
		MessageModel m = new MessageModel();
		m.setDid(did);
		m.setMsgType(type);
		m.setPath(path);
		m.setTime(time);
		DeviceDao.getInstance(app).addMessage(m);
	}

	/** A JPEG under the app's picture folder. */
	private static String picture(String name) throws Exception {
		// The JPEG comes from the simulated camera's TF folder. Files.copy fails if the target
		// exists, so names must differ within a test; tearDown empties the folder between tests.
		File f = new File(FileHelper.IMAGE_PATH, name);
		f.getParentFile().mkdirs();
		Files.copy(new File("stubs/tf/" + CAM + "/20240305120000_1.jpg").toPath(), f.toPath());
		return f.getPath();
	}

	/** Opens the screen's date picker from the field, turns its wheels to the date and takes it. */
	private static void pick(Activity a, int field, Calendar c) {
		a.findViewById(field).performClick();
		View w = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
		((WheelView) w.findViewById(R.id.year_item)).setCurrentItem(c.get(Calendar.YEAR) - 2000);
		((WheelView) w.findViewById(R.id.mounth_item)).setCurrentItem(c.get(Calendar.MONTH));
		((WheelView) w.findViewById(R.id.day_item)).setCurrentItem(c.get(Calendar.DAY_OF_MONTH) - 1);
		w.findViewById(R.id.done_item).performClick();
	}

	private static ImageView pic(ListView list, int position) {
		// Children count from the first visible row, so the position is shifted by it.
		return (ImageView) list.getChildAt(position - list.getFirstVisiblePosition()).findViewById(R.id.image_pic);
	}

	private static ListView list(Activity a, int id) {
		return (ListView) a.findViewById(id);
	}

	private static Bitmap shown(ImageView image) {
		// null for any other drawable, and for none.
		return image.getDrawable() instanceof BitmapDrawable ? ((BitmapDrawable) image.getDrawable()).getBitmap() : null;
	}

	private static boolean shows(View v, String text) {
		// True if any TextView in the tree has exactly the text; no partial matches.
		boolean found = v instanceof TextView && ((TextView) v).getText().toString().equals(text);
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			found |= shows(((ViewGroup) v).getChildAt(i), text);
		}
		return found;
	}

	/** Lets the real threads (DeviceSDK, AsyncTask) run while the main looper moves on in 20 ms steps. */
	private static void waitFor(Callable<Boolean> done) throws Exception {
		// 150 rounds of a 50 ms sleep but only 20 ms of looper time: about 7.5 s of real time and
		// 3 s of looper time.
		for (int i = 0; i < 150 && !done.call(); i++) {
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
		}
		assertTrue(done.call());
	}
}
