/*
 * Passes only its title to PlainScreenActivity and adds no behaviour.
 */
package hsl.p2pipcam.activity;

/**
 * Device editing screen; for now only its header.
 */
public class DeviceEditActivity extends PlainScreenActivity {
	public DeviceEditActivity() {
		super("Edit devices");
	}
}
