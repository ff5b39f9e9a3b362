package hsl.p2pipcam.zxing;

import android.os.Bundle;

import hsl.p2pipcam.R;
import hsl.p2pipcam.activity.BaseActivity;

/**
 * QR code scanner for a device id; for now only its header.
 */
public class CaptureActivity extends BaseActivity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.plain_screen);
		initHeaderView();
		hideFunction();
		setTitleText("Scan QR code");
	}
}
