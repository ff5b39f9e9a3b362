package hsl.p2pipcam;

import android.content.Context;

import java.lang.reflect.Field;

import org.robolectric.RuntimeEnvironment;

import hsl.p2pipcam.manager.DeviceSDK;

/** Test helper: drops the process-wide singletons so that each test starts from a fresh application. */
public final class TestSupport {

	private TestSupport() {
	}

	public static void reset() {
		DeviceSDK.unInitialize();
		clear("hsl.p2pipcam.manager.DeviceManager", "deviceManager");
		clear("hsl.p2pipcam.store.DeviceDao", "instance");
		clear("com.veldavio.common.push.PushManager", "instance");
		clear("hsl.p2pipcam.util.AppConfig", "appConfig");
	}

	/** Stores the app's serverUrl setting, so that the app reaches this machine and no fixed address. */
	public static void setServerUrl(String url) {
		RuntimeEnvironment.getApplication().getSharedPreferences("appSetting", Context.MODE_MULTI_PROCESS)
				.edit().putString("serverUrl", url).commit();
	}

	private static void clear(String className, String fieldName) {
		try {
			Field field = Class.forName(className).getDeclaredField(fieldName);
			field.setAccessible(true);
			field.set(null, null);
		} catch (Exception e) {
			throw new IllegalStateException(className + "." + fieldName, e);
		}
	}
}
