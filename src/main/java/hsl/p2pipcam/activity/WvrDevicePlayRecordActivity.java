/*
 * Inherits all behaviour from DevicePlayRecordActivity, and only the header title differs.
 */
package hsl.p2pipcam.activity;

/**
 * Playback of a recording on a WVR's TF card. Shows the device file name of the extra "filePath" and its int extra "size".
 */
public class WvrDevicePlayRecordActivity extends DevicePlayRecordActivity {
	public WvrDevicePlayRecordActivity() {
		super("WVR recording");
	}
}
