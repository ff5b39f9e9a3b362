/*
 * Only its header title differs from DeviceNameActivity.
 */
package hsl.p2pipcam.activity;

/**
 * Control screen of a switch (type 2). Opened with the extra "did"; shows only that device's name.
 */
public class SwitchActivity extends DeviceNameActivity {
	public SwitchActivity() {
		super("Switch");
	}
}
