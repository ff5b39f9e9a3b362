package hsl.p2pipcam.activity;

import android.os.Bundle;

import hsl.p2pipcam.R;

/**
 * Device editing screen; for now only its header.
 */
public class DeviceEditActivity extends BaseActivity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.plain_screen);
		initHeaderView();
		hideFunction();
		setTitleText("Edit devices");
	}
}
