/*
 * Adds nothing to DeviceNameActivity except its own header title.
 */
package hsl.p2pipcam.activity;

/**
 * User name and password settings of a device. Opened with the extra "did"; shows only that device's name.
 */
public class SettingUserActivity extends DeviceNameActivity {
	public SettingUserActivity() {
		super("User settings");
	}
}
