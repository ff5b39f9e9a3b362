/*
 * Supplies only the title; the device lookup and name display come from DeviceNameActivity.
 */
package hsl.p2pipcam.activity;

/**
 * Live view of a 360° camera (type 21). Opened with the extra "did"; shows only that device's name.
 */
public class Device360PlayActivity extends DeviceNameActivity {
	public Device360PlayActivity() {
		super("360° live view");
	}
}
