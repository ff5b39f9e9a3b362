package hsl.p2pipcam.util;

import android.content.Context;

import hsl.p2pipcam.manager.Device;

/**
 * Records the frames of one device into a file while it runs.
 */
public class VideoRecorder extends Thread {
	private Device device;
	private Context context;
	private int height;
	private int width;

	public VideoRecorder(Device device, Context context, int height, int width) {
		this.device = device;
		this.context = context;
		this.height = height;
		this.width = width;
	}

	public void callBackVideoData(byte[] data, int type, int len) {
	}

	public void stopRecorder() {
	}
}
