/*
 * Setup helpers shared by the tests: a reset that drops the SDK and four static singletons, the
 * server URL setting, and device models with fixed credentials.
 */
package hsl.p2pipcam;

import android.content.Context;

import java.lang.reflect.Field;

import org.robolectric.RuntimeEnvironment;

import hsl.p2pipcam.bean.DeviceModel;
import hsl.p2pipcam.manager.DeviceSDK;

/** Test helper: drops the process-wide singletons so that each test starts from a fresh application. */
public final class TestSupport {

	private TestSupport() {
	}

	/**
	 * DeviceSDK is uninitialized first; then each singleton field is set to null, so the next call
	 * that fetches it builds a new instance.
	 */
	public static void reset() {
		DeviceSDK.unInitialize();
		clear("hsl.p2pipcam.manager.DeviceManager", "deviceManager");
		clear("hsl.p2pipcam.store.DeviceDao", "instance");
		clear("com.veldavio.common.push.PushManager", "instance");
		clear("hsl.p2pipcam.util.AppConfig", "appConfig");
	}

	/** Stores the app's serverUrl setting, so that the app reaches this machine and no fixed address. */
	public static void setServerUrl(String url) {
		// commit writes at once, so the setting is there before a screen or manager reads it.
		RuntimeEnvironment.getApplication().getSharedPreferences("appSetting", Context.MODE_MULTI_PROCESS)
				.edit().putString("serverUrl", url).commit();
	}

	/** A simulated device's model with the credentials of stubs/devices.json. */
	public static DeviceModel model(String id, String name, int type) {
		// The model has no port or MAC, unlike the entries StartApp reads.
		DeviceModel m = new DeviceModel();
		m.setDevID(id);
		m.setDevName(name);
		m.setDeviceType(type);
		m.setUsername("admin");
		m.setPassword("123456");
		m.setDevIP("127.0.0.1");
		return m;
	}

	private static void clear(String className, String fieldName) {
		try {
			Field field = Class.forName(className).getDeclaredField(fieldName);
			field.setAccessible(true);
			field.set(null, null);
		} catch (Exception e) {
			// A class or field that cannot be found or set fails the test here.
			throw new IllegalStateException(className + "." + fieldName, e);
		}
	}
}
