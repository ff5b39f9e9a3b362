/*
 * Inherits everything from DeviceNameActivity and supplies only the header title.
 */
package hsl.p2pipcam.activity;

/**
 * Live view of a WVR (type 1). Opened with the extra "did"; shows only that device's name.
 */
public class WvrDevicePlayActivity1 extends DeviceNameActivity {
	public WvrDevicePlayActivity1() {
		super("WVR live view");
	}
}
