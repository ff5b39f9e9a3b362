package hsl.p2pipcam.activity;

import android.os.Bundle;

import hsl.p2pipcam.R;

/**
 * LAN search for devices; for now only its header.
 */
public class YyySearchActivity extends BaseActivity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.plain_screen);
		initHeaderView();
		hideFunction();
		setTitleText("LAN search");
	}
}
