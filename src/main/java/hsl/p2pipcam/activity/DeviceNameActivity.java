/*
 * Looks up the device named by the "did" extra in the shared DeviceManager and writes its model's
 * name into the plain_text view, right after the superclass's onCreate.
 */
package hsl.p2pipcam.activity;

import android.os.Bundle;
import android.widget.TextView;

import hsl.p2pipcam.R;
import hsl.p2pipcam.manager.Device;
import hsl.p2pipcam.manager.DeviceManager;

/**
 * A plain screen of one device, opened with the extra "did": it shows only that device's name.
 */
abstract class DeviceNameActivity extends PlainScreenActivity {
	DeviceNameActivity(String title) {
		super(title);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Device device = DeviceManager.getDeviceManager(getApplicationContext()).getDevice(getIntent().getStringExtra("did"));
		// With no matching device the text view is left as it is.
		if (device != null) {
			((TextView) findViewById(R.id.plain_text)).setText(device.getDeviceModel().getDevName());
		}
	}
}
