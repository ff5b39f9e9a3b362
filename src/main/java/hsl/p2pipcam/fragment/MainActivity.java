/*
 * Starts the app's main screen. It adds the device list fragment once, then sets the push message
 * handler and starts the phone-info upload on every creation.
 */
package hsl.p2pipcam.fragment;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

import com.veldavio.common.push.PushManager;

import hsl.p2pipcam.R;
import hsl.p2pipcam.handler.PushMessageHandler;
import hsl.p2pipcam.http.service.PhoneService;

/**
 * The launcher screen: it shows the device list (DeviceFragment_0619), registers the push message
 * handler and uploads this phone's push registration to the app server.
 */
public class MainActivity extends FragmentActivity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main_screen);
		// After a recreation the fragment manager restores the fragment it had, so adding it again
		// would stack a second list.
		if (savedInstanceState == null) {
			getSupportFragmentManager().beginTransaction()
					.add(R.id.main_content, new DeviceFragment_0619()).commit();
		}
		PushManager.getInstance(this).setMessageHandler(new PushMessageHandler());
		new PhoneService(this).uploadPhoneInfo();
	}
}
