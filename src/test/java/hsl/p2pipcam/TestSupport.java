package hsl.p2pipcam;

import java.lang.reflect.Field;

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
