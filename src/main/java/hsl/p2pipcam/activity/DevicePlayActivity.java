package hsl.p2pipcam.activity;

import android.os.Bundle;
import android.widget.TextView;

import hsl.p2pipcam.R;
import hsl.p2pipcam.manager.Device;
import hsl.p2pipcam.manager.DeviceManager;

/**
 * Live view of a camera (types 0, 3, 5 and others). Opened with the extra "did"; shows only that device's name.
 */
public class DevicePlayActivity extends BaseActivity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.plain_screen);
		initHeaderView();
		hideFunction();
		setTitleText("Live view");
		Device device = DeviceManager.getDeviceManager(getApplicationContext()).getDevice(getIntent().getStringExtra("did"));
		if (device != null) {
			((TextView) findViewById(R.id.plain_text)).setText(device.getDeviceModel().getDevName());
		}
	}
}
