/*
 * Subclasses pass a fixed title to the constructor. onCreate sets the layout first, then sets up
 * the header, hides its function item and applies the title, so subclasses find plain_screen's
 * views after calling super.onCreate.
 */
package hsl.p2pipcam.activity;

import android.os.Bundle;

import hsl.p2pipcam.R;

/**
 * Base of the screens that only show what their caller hands them: layout plain_screen under the
 * shared header, with the screen's title and no function item.
 */
abstract class PlainScreenActivity extends BaseActivity {
	private final String title;

	PlainScreenActivity(String title) {
		this.title = title;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.plain_screen);
		initHeaderView();
		hideFunction();
		setTitleText(title);
	}
}
