/*
 * Launches MainActivity through full setup, with the server setting pointed at the local address,
 * and checks that its device list is a visible PullToRefreshListView. tearDown resets the
 * singletons so later tests start fresh.
 */
package hsl.p2pipcam;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.view.View;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import hsl.p2pipcam.component.PullToRefreshListView;
import hsl.p2pipcam.fragment.MainActivity;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

	@Before
	public void setUp() {
		TestSupport.setServerUrl("http://127.0.0.1:20020");
	}

	@After
	public void tearDown() {
		TestSupport.reset();
	}

	@Test
	public void startsAndShowsTheDeviceList() {
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		View list = activity.findViewById(R.id.list_devices);
		assertNotNull(list);
		assertTrue(list instanceof PullToRefreshListView);
		assertTrue(list.isShown());
	}
}
