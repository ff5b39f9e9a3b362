/*
 * Shows a doorbell call's message and time, each on its own line, taken from the intent's extras.
 * Both onCreate and onNewIntent end in showCall. onNewIntent stores the new intent with setIntent
 * first, because otherwise getIntent keeps returning the intent that created the activity.
 */
package hsl.p2pipcam.activity;

import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;

import hsl.p2pipcam.R;

/**
 * Doorbell call opened from a push notification. It shows the extras "msg" and "time"; a new call
 * while it is on top arrives through onNewIntent and replaces them.
 */
public class DoorbellNotifytionActivity1 extends PlainScreenActivity {
	public DoorbellNotifytionActivity1() {
		super("Doorbell");
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		showCall();
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		setIntent(intent);
		showCall();
	}

	/**
	 * An absent extra is concatenated as the text "null".
	 */
	private void showCall() {
		((TextView) findViewById(R.id.plain_text)).setText(getIntent().getStringExtra("msg") + "\n" + getIntent().getStringExtra("time"));
	}
}
