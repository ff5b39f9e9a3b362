package hsl.p2pipcam.activity;

import android.os.Bundle;
import android.widget.TextView;

import hsl.p2pipcam.R;
import hsl.p2pipcam.manager.Device;
import hsl.p2pipcam.manager.DeviceManager;

/**
 * Live view of a 360° camera (type 21). Opened with the extra "did"; shows only that device's name.
 */
public class Device360PlayActivity extends BaseActivity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.plain_screen);
		initHeaderView();
		hideFunction();
		setTitleText("360° live view");
		Device device = DeviceManager.getDeviceManager(getApplicationContext()).getDevice(getIntent().getStringExtra("did"));
		if (device != null) {
			((TextView) findViewById(R.id.plain_text)).setText(device.getDeviceModel().getDevName());
		}
	}
}
