/*
 * Supplies only the title; DeviceNameActivity looks up the device and shows its name.
 */
package hsl.p2pipcam.activity;

/**
 * Live view of a camera (types 0, 3, 5 and others). Opened with the extra "did"; shows only that device's name.
 */
public class DevicePlayActivity extends DeviceNameActivity {
	public DevicePlayActivity() {
		super("Live view");
	}
}
