package hsl.p2pipcam.activity;

import android.os.Bundle;
import android.widget.TextView;

import hsl.p2pipcam.R;
import hsl.p2pipcam.manager.Device;
import hsl.p2pipcam.manager.DeviceManager;

/**
 * Live view of a WVR (type 1). Opened with the extra "did"; shows only that device's name.
 */
public class WvrDevicePlayActivity1 extends BaseActivity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.plain_screen);
		initHeaderView();
		hideFunction();
		setTitleText("WVR live view");
		Device device = DeviceManager.getDeviceManager(getApplicationContext()).getDevice(getIntent().getStringExtra("did"));
		if (device != null) {
			((TextView) findViewById(R.id.plain_text)).setText(device.getDeviceModel().getDevName());
		}
	}
}
