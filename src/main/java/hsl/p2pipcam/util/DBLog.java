/*
 * Thin wrappers over android.util.Log under one tag. String.valueOf turns a null message into the
 * text "null" instead of throwing.
 */
package hsl.p2pipcam.util;

import android.util.Log;

/**
 * The app's log calls, written to android.util.Log. They are called from worker threads too.
 */
public class DBLog {
	private static final String TAG = "p2pipcam";

	public static void sysout(String msg) {
		Log.d(TAG, String.valueOf(msg));
	}

	public static void sysoutE(String msg) {
		Log.e(TAG, String.valueOf(msg));
	}

	/**
	 * Records a failed server request.
	 */
	public static void writeLoseMesage(String msg) {
		Log.e(TAG, String.valueOf(msg));
	}
}
