package hsl.p2pipcam.activity;

import android.os.Bundle;
import android.widget.TextView;

import hsl.p2pipcam.R;

/**
 * Playback of a recording on a camera's TF card. Shows the device file name of the extra "filePath" and its int extra "size".
 */
public class DevicePlayRecordActivity extends BaseActivity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.plain_screen);
		initHeaderView();
		hideFunction();
		setTitleText("Recording");
		((TextView) findViewById(R.id.plain_text)).setText(getIntent().getStringExtra("filePath") + "\nSize: " + getIntent().getIntExtra("size", 0));
	}
}
