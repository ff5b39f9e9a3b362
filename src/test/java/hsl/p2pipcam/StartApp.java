/*
 * Starts the local app and P2P servers, points the app at the app server, launches MainActivity
 * and, when no device is loaded, adds the devices from stubs/devices.json through DeviceManager as
 * a user would. After five seconds of real and looper time it prints each Device row with type and
 * status, and saves the whole window as target/start-screenshot.png. It asserts nothing and runs
 * no reset.
 */
package hsl.p2pipcam;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import hsl.p2pipcam.fragment.MainActivity;
import hsl.p2pipcam.bean.DeviceModel;
import hsl.p2pipcam.manager.Device;
import hsl.p2pipcam.manager.DeviceManager;
import hsl.p2pipcam.servers.AppServer;
import hsl.p2pipcam.servers.P2PServer;

/** The start command: launches MainActivity in Robolectric, runs it a few seconds, prints the device list, saves a screenshot. */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

	@Test
	public void start() throws Exception {
		AppServer appServer = AppServer.start(0);
		// The server's own address is stored as the app's server setting, so the app reaches this
		// process.
		TestSupport.setServerUrl(appServer.url());
		System.out.println("App server stand-in: " + appServer.url());
		P2PServer.start();
		System.out.println("P2P server stand-in: 127.0.0.1:" + P2PServer.PORT);
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		DeviceManager deviceManager = DeviceManager.getDeviceManager(RuntimeEnvironment.getApplication());
		// Devices are added only when the manager holds none, so devices loaded on launch are not
		// added twice.
		if (deviceManager.getDeviceList().isEmpty()) {
			// First run: the simulated devices are added as a user adds them, in the running app.
			JSONArray devices = new JSONObject(new String(Files.readAllBytes(Paths.get("stubs/devices.json")), "UTF-8")).getJSONArray("devices");
			// Every entry needs id, name, type, user, password, ip, port and mac; getString and
			// getInt throw JSONException on a missing key, which ends the run.
			for (int i = 0; i < devices.length(); i++) {
				JSONObject o = devices.getJSONObject(i);
				DeviceModel model = new DeviceModel();
				model.setDevID(o.getString("id"));
				model.setDevName(o.getString("name"));
				model.setDeviceType(o.getInt("type"));
				model.setUsername(o.getString("user"));
				model.setPassword(o.getString("password"));
				model.setDevIP(o.getString("ip"));
				model.setPort(o.getInt("port"));
				model.setDevMac(o.getString("mac"));
				deviceManager.saveDevice(model);
			}
		}
		// 50 rounds of 100 ms, about 5 s, advancing the looper by the same time as the sleep.
		for (int i = 0; i < 50; i++) {
			Thread.sleep(100);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		}
		ListView list = (ListView) activity.findViewById(R.id.list_devices);
		ListAdapter adapter = list.getAdapter();
		// Header rows are left out of the count; the loop below prints only items that are Device.
		System.out.println("Device list: " + (adapter.getCount() - list.getHeaderViewsCount()) + " device(s)");
		for (int i = 0; i < adapter.getCount(); i++) {
			Object item = adapter.getItem(i);
			if (item instanceof Device) {
				Device d = (Device) item;
				System.out.println("  " + d.getDeviceModel().getDevName() + " [" + d.getDeviceModel().getDevID()
						+ "] type " + d.getDeviceModel().getDeviceType() + " status " + d.getStatus());
			}
		}
		View root = activity.getWindow().getDecorView();
		// The bitmap takes the window's laid-out size; createBitmap throws if either is 0.
		Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		File out = new File("target/start-screenshot.png");
		FileOutputStream fos = new FileOutputStream(out);
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
		fos.close();
		System.out.println("Screenshot: " + out.getAbsolutePath());
	}
}
