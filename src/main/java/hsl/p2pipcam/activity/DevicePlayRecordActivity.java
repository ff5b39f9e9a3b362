/*
 * Writes the path on one line and "Size: " with the size below it into plain_text.
 */
package hsl.p2pipcam.activity;

import android.os.Bundle;
import android.widget.TextView;

import hsl.p2pipcam.R;

/**
 * Playback of a recording on a camera's TF card. Shows the device file name of the extra "filePath" and its int extra "size".
 */
public class DevicePlayRecordActivity extends PlainScreenActivity {
	public DevicePlayRecordActivity() {
		this("Recording");
	}

	/**
	 * Lets code in this package pick another title; the public constructor passes "Recording".
	 */
	DevicePlayRecordActivity(String title) {
		super(title);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// A missing size shows as 0.
		super.onCreate(savedInstanceState);
		((TextView) findViewById(R.id.plain_text)).setText(getIntent().getStringExtra("filePath") + "\nSize: " + getIntent().getIntExtra("size", 0));
	}
}
