/*
 * Feeds push bodies to UmengPushIntentService.onMessage and clicks to
 * PushMessageHandler.onNotificationClicked, then reads the results off Robolectric's shadows: the
 * posted notification, the broadcast intents and the next started activity. The message handler is
 * registered on the PushManager singleton, and onMessage posts nothing until one is set. BODY
 * holds a notification title and text plus extras (type, terminalNo, msg). On a click, those
 * extras become the intent extras of DoorbellNotifytionActivity1. setUp points the server URL at a
 * loopback address and tearDown resets TestSupport.
 */
package hsl.p2pipcam.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.widget.TextView;

import com.veldavio.common.push.PushManager;
import com.veldavio.common.push.entity.PushMessage;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import hsl.p2pipcam.R;
import hsl.p2pipcam.TestSupport;
import hsl.p2pipcam.activity.DoorbellNotifytionActivity1;
import hsl.p2pipcam.fragment.MainActivity;
import hsl.p2pipcam.handler.PushMessageHandler;

/** A Umeng message handed to the push service, the notification it posts, and the click path. */
@RunWith(RobolectricTestRunner.class)
public class PushTest {
	/**
	 * title and text feed the notification, custom becomes the broadcast's receiveContent, and
	 * extra.type "2" becomes the int extra type 2 on a click.
	 */
	private static final String BODY = "{\"msg_id\":\"m1\",\"display_type\":\"notification\",\"body\":{\"title\":\"Doorbell\","
			+ "\"text\":\"Someone rang\",\"custom\":\"c1\"},\"extra\":{\"type\":\"2\",\"terminalNo\":\"DBEL-100002-KXTWP\",\"msg\":\"Ring\"}}";
	private Application app;

	@Before
	public void setUp() {
		TestSupport.setServerUrl("http://127.0.0.1:20020");
		app = RuntimeEnvironment.getApplication();
	}

	@After
	public void tearDown() {
		TestSupport.reset();
	}

	@Test
	public void umengBodyPostsTheNotification() {
		PushManager.getInstance(app).setMessageHandler(new PushMessageHandler());
		onMessage(BODY);
		// The notification is expected under ID 1.
		Notification n = shadowOf(notifications()).getNotification(1);
		assertEquals("Doorbell", n.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
		assertEquals("Someone rang", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
		assertEquals(R.drawable.msg_icon, n.getSmallIcon().getResId());
		// The notification's tap opens MainActivity; the doorbell screen is only started by the
		// handler's click path.
		assertEquals(MainActivity.class.getName(), shadowOf(n.contentIntent).getSavedIntent().getComponent().getClassName());
		Intent broadcast = shadowOf(app).getBroadcastIntents().get(0);
		assertEquals("receive.notification.action", broadcast.getAction());
		assertEquals("c1", broadcast.getStringExtra("receiveContent"));
		// The handler keeps the raw body, and a later click broadcasts it.
		assertEquals(BODY, PushManager.getInstance(app).getMessageHandler().getOriginalMessage());
	}

	@Test
	public void withoutHandlerOrJsonNothingIsPosted() {
		// No handler is registered yet for the first message. The second has a handler but a body
		// that is not JSON, so neither posts a notification.
		onMessage(BODY);
		PushManager.getInstance(app).setMessageHandler(new PushMessageHandler());
		onMessage("not json");
		assertTrue(shadowOf(notifications()).getAllNotifications().isEmpty());
		List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag(UmengPushIntentService.class.getName());
		ShadowLog.LogItem last = logs.get(logs.size() - 1);
		// The last log line is the parse error, so the second message failed in parsing rather
		// than being skipped.
		assertTrue(last.type == Log.ERROR && last.msg.contains("JSONObject"));
	}

	@Test
	public void clickOpensTheDoorbellScreenOnlyWithExtras() {
		PushMessageHandler handler = new PushMessageHandler();
		handler.setOriginalMessage(BODY);
		Intent started = click(handler, "2");
		assertEquals(DoorbellNotifytionActivity1.class.getName(), started.getComponent().getClassName());
		assertEquals(2, started.getIntExtra("type", -1));
		assertEquals("DBEL-100002-KXTWP", started.getStringExtra("did"));
		// tag is 0 and time is filled in at click time as yyyy-MM-dd HH:mm:ss.
		assertEquals(0, started.getIntExtra("tag", -1));
		String time = started.getStringExtra("time");
		assertTrue(time, time.matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d"));
		// The click broadcasts the handler's stored original message.
		assertEquals(BODY, shadowOf(app).getBroadcastIntents().get(0).getStringExtra("receiveContent"));
		ActivityController<DoorbellNotifytionActivity1> screen = Robolectric.buildActivity(DoorbellNotifytionActivity1.class, started).setup();
		TextView text = (TextView) screen.get().findViewById(R.id.plain_text);
		// The screen shows msg and time on two lines.
		assertEquals("Ring\n" + time, text.getText().toString());
		// A new intent replaces the text, so the screen reads msg and time again when it is
		// delivered.
		screen.newIntent(new Intent().putExtra("msg", "Ring again").putExtra("time", "2024-05-01 10:00:00"));
		assertEquals("Ring again\n2024-05-01 10:00:00", text.getText().toString());

		// A message without extras starts nothing but still broadcasts, making two broadcasts in
		// all.
		handler.onNotificationClicked(app, new PushMessage());
		assertNull(shadowOf(app).getNextStartedActivity());
		assertEquals(2, shadowOf(app).getBroadcastIntents().size());
	}

	@Test
	public void typeMissingOrNotANumberGivesZero() {
		PushMessageHandler handler = new PushMessageHandler();
		// A missing or non-numeric type gives 0. The -1 default shows the extra is always present.
		assertEquals(0, click(handler, null).getIntExtra("type", -1));
		assertEquals(0, click(handler, "door").getIntExtra("type", -1));
		assertEquals(7, click(handler, "7").getIntExtra("type", -1));
	}

	private Intent click(PushMessageHandler handler, String type) {
		Map<String, String> extras = new HashMap<>();
		extras.put("terminalNo", "DBEL-100002-KXTWP");
		extras.put("msg", "Ring");
		if (type != null) {
			extras.put("type", type);
		}
		PushMessage message = new PushMessage();
		message.setExtras(extras);
		handler.onNotificationClicked(app, message);
		// getNextStartedActivity removes the intent from Robolectric's queue, so each click is
		// read once.
		Intent started = shadowOf(app).getNextStartedActivity();
		assertEquals("Ring", started.getStringExtra("msg"));
		return started;
	}

	private void onMessage(String body) {
		// onMessage is called directly with the body extra, without starting the service.
		new UmengPushIntentService().onMessage(app, new Intent().putExtra("body", body));
	}

	private NotificationManager notifications() {
		return (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
	}
}
