package hsl.p2pipcam.activity;

import android.os.Bundle;

import hsl.p2pipcam.R;

/**
 * Choice of the Wi-Fi setup method; for now only its header.
 */
public class WiFiConTypeActicity extends BaseActivity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.plain_screen);
		initHeaderView();
		hideFunction();
		setTitleText("Wi-Fi setup");
	}
}
