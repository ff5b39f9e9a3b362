package hsl.p2pipcam.activity;

import android.os.Bundle;

import hsl.p2pipcam.R;

/**
 * Wi-Fi setup of a camera by sound; for now only its header.
 */
public class VoiceConnectionActivity extends BaseActivity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.plain_screen);
		initHeaderView();
		hideFunction();
		setTitleText("Voice connection");
	}
}
