/*
 * Checks BaseActivity's progress dialog: hiding it before any show is harmless, showing puts up a
 * LoadingDialog with the given text, and hiding dismisses it. A second test checks that a
 * LoadingDialog made not cancelable stays up on Back.
 */
package hsl.p2pipcam.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.widget.TextView;

import com.veldavio.common.widget.LoadingDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class BaseActivityTest {

	@Test
	public void progressDialogShowsTextAndHides() {
		BaseActivity activity = Robolectric.buildActivity(BaseActivity.class).setup().get();
		// Called before any dialog exists, so it must cope with none.
		activity.hideProgressDialog();
		activity.showProgressDialog("Loading cameras");
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog instanceof LoadingDialog);
		assertTrue(dialog.isShowing());
		TextView text = (TextView) dialog.findViewById(com.veldavio.common.R.id.loadingText);
		assertEquals("Loading cameras", text.getText().toString());
		activity.hideProgressDialog();
		assertFalse(dialog.isShowing());
	}

	@Test
	public void dialogMadeNotCancelableStaysOnBack() {
		LoadingDialog dialog = new LoadingDialog(Robolectric.buildActivity(BaseActivity.class).setup().get());
		dialog.setCancelable(false);
		dialog.show();
		dialog.onBackPressed();
		assertTrue(dialog.isShowing());
	}
}
