/*
 * Follows a notification from another app through the whole path: the accessibility service queues
 * it, the service scrolls it on bar 0, and the popup opens that app only once the app has a
 * launcher activity.
 */
package com.ixladex.scrollingnotification;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.view.accessibility.AccessibilityEvent;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;

import java.time.Duration;
import java.util.Arrays;

@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppNotificationTest extends AppTest {

	@Test
	public void pickedAppsNotificationScrollsAndOpensTheApp() throws Exception {
		install("org.example.mail", "Mail", 10123);
		// Bar 0 takes app notifications and no SMS, so only the app's item reaches it.
		prefs.edit().putBoolean("notificationMode0", true).putBoolean("SMSMode0", false).commit();
		startMain().findViewById(R.id.btnApply).performClick();
		deliverToService();
		// The example text shown on apply is scrolled off, and a second of looper time lets the
		// check take the bar down, so the next item arrives on an empty bar.
		scrollOff(onlyBar());
		runFor(Duration.ofSeconds(1));

		AccessibilityEvent event = AccessibilityEvent.obtain(AccessibilityEvent.TYPE_NOTIFICATION_STATE_CHANGED);
		event.setPackageName("org.example.mail");
		event.getText().add("New mail from Bob");
		Robolectric.buildService(ScrollingNotificationAccessibilityService.class).create().get().onAccessibilityEvent(event);
		deliverToService();
		// The item reads as the app's label, a colon and the event's text list as printed.
		assertEquals(Arrays.asList("Mail: [New mail from Bob]"), texts(onlyBar()));

		PopupView popup = touchBar();
		// With no launcher activity, clicking the popup's view with id 1 starts nothing; once one
		// is registered, the same click starts it.
		popup.findViewById(1).performClick(); // nothing to open yet: the app has no launcher activity
		assertEquals(null, shadowOf(app).getNextStartedActivity());

		ResolveInfo inbox = new ResolveInfo();
		inbox.activityInfo = new ActivityInfo();
		inbox.activityInfo.packageName = "org.example.mail";
		inbox.activityInfo.name = "org.example.mail.Inbox";
		shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_MAIN)
				.addCategory(Intent.CATEGORY_LAUNCHER).setPackage("org.example.mail"), inbox);
		popup.findViewById(1).performClick();
		Intent opened = shadowOf(app).getNextStartedActivity();
		assertEquals("org.example.mail.Inbox", opened.getComponent().getClassName());
	}
}
