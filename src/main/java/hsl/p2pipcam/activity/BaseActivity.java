/*
 * Gives subclasses a shared header bar, short user feedback and one reusable loading dialog. A
 * subclass sets its content view, then calls initHeaderView, after which the title, back and
 * function setters can be used; calling them earlier fails on null views. back and function are
 * the override points for the two header items: back finishes the activity by default and function
 * does nothing.
 */
package hsl.p2pipcam.activity;

import android.app.Activity;
import android.content.Context;
import android.os.Vibrator;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.TextView;
import android.widget.Toast;

import com.veldavio.common.widget.LoadingDialog;

import hsl.p2pipcam.R;

/**
 * Base of the app's screens: the shared header (layout common_header: back item, title, function
 * item), toasts, a short vibration and the loading dialog.
 */
public class BaseActivity extends Activity {

	private TextView backItem;
	private TextView titleText;
	/**
	 * Protected and typed as View so subclasses can reach it; setfunctionText casts it to
	 * TextView, so it only works when header_function_item is a TextView.
	 */
	protected View functionItem;

	private LoadingDialog progressDialog;

	/**
	 * Looks up the header of the current content view, so it is called after setContentView. The
	 * back item calls back() and the function item calls function().
	 */
	protected void initHeaderView() {
		backItem = (TextView) findViewById(R.id.header_back_item);
		titleText = (TextView) findViewById(R.id.header_title);
		functionItem = findViewById(R.id.header_function_item);
		// Both listeners call overridable methods, so a subclass changes header behaviour by
		// overriding back or function rather than by replacing listeners.
		backItem.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				back();
			}
		});
		functionItem.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				function();
			}
		});
	}

	protected void back() {
		finish();
	}

	protected void function() {
	}

	public void setTitleText(String text) {
		titleText.setText(text);
	}

	public void setBackText(String text) {
		backItem.setText(text);
	}

	public void setfunctionText(String text) {
		((TextView) functionItem).setText(text);
	}

	public void hideFunction() {
		functionItem.setVisibility(View.GONE);
	}

	public void showToast(String text) {
		Toast.makeText(this, text, Toast.LENGTH_SHORT).show();
	}

	public String getStringText(int resId) {
		return getResources().getString(resId);
	}

	/**
	 * A short vibration (100 ms); needs the VIBRATE permission.
	 */
	public void virbate() {
		Vibrator vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
		vibrator.vibrate(100);
	}

	/**
	 * Shows the loading dialog with the given text. One dialog serves the activity, so a second
	 * call only changes the text.
	 */
	public void showProgressDialog(String message) {
		if (progressDialog == null) {
			progressDialog = new LoadingDialog(this);
		}
		progressDialog.setContent(message);
		progressDialog.show();
	}

	/**
	 * The same loading dialog as showProgressDialog; hideProgressDialog closes it too.
	 */
	public void showProgressDialog1(String message) {
		showProgressDialog(message);
	}

	/**
	 * Closes the loading dialog; does nothing when none is showing.
	 */
	public void hideProgressDialog() {
		if (progressDialog != null && progressDialog.isShowing()) {
			progressDialog.dismiss();
		}
	}
}
