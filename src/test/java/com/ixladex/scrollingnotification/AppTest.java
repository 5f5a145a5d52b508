package com.ixladex.scrollingnotification;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManagerGlobal;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import com.android.sdksandbox.flags.FakeFeatureFlagsImpl;
import com.android.sdksandbox.flags.Flags;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * What the tests share: the app started as Android starts it, the service fed the intents the app sends
 * it, and the overlay windows read back.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
	protected Application app;
	protected SharedPreferences prefs;
	protected ServiceController<ScrollingNotificationService> service;

	@Before
	public void setUpHost() throws Exception {
		// Lets the framework start the tab activities on SDK 35 (shared/robolectric.md)
		FakeFeatureFlagsImpl flags = new FakeFeatureFlagsImpl();
		flags.setFlag(Flags.FLAG_SANDBOX_ACTIVITY_SDK_BASED_CONTEXT, false);
		Field field = Flags.class.getDeclaredField("FEATURE_FLAGS");
		field.setAccessible(true);
		field.set(null, flags);
		app = RuntimeEnvironment.getApplication();
		prefs = app.getSharedPreferences("MyPrefsFile", Context.MODE_PRIVATE);
	}

	protected ScrollingNotificationActivity startMain() {
		Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		ScrollingNotificationActivity main = Robolectric.buildActivity(ScrollingNotificationActivity.class, launcher).setup().get();
		// Robolectric's getParent() answers only what it was told: the tab's parent, as Android sets it
		shadowOf(main.getCurrentActivity()).setParent(main);
		return main;
	}

	/** Hands every intent the app started the service with to the one service, as Android does. */
	protected void deliverToService() {
		idle();
		Intent intent;
		while ((intent = shadowOf(app).getNextStartedService()) != null) {
			if (service == null)
				service = Robolectric.buildService(ScrollingNotificationService.class).create();
			service.withIntent(intent).startCommand(0, 1);
		}
		if (service != null && shadowOf(app).getNextStoppedService() != null) {
			service.destroy();
			service = null;
		}
		idle();
	}

	protected void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Runs the main looper until value gives something other than null or false, for up to five seconds. */
	protected <T> T await(Callable<T> value) throws Exception {
		for (int n = 0; n < 500; n++) {
			idle();
			T got = value.call();
			if (got != null && !Boolean.FALSE.equals(got))
				return got;
			Thread.sleep(10);
		}
		throw new AssertionError("timed out");
	}

	protected void runFor(Duration duration) {
		shadowOf(Looper.getMainLooper()).idleFor(duration);
		deliverToService();
	}

	/** Installs a stand-in app in the host. */
	protected void install(String packageName, CharSequence label, int uid) {
		PackageInfo info = new PackageInfo();
		info.packageName = packageName;
		info.applicationInfo = new ApplicationInfo();
		info.applicationInfo.packageName = packageName;
		info.applicationInfo.nonLocalizedLabel = label;
		info.applicationInfo.uid = uid;
		shadowOf(app.getPackageManager()).installPackage(info);
	}

	/** Fires the service's own update alarm of that type ("updateRSS", "updateTwitter"); returns its period. */
	protected long fireAlarm(String type) throws Exception {
		long period = 0;
		ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
		for (ShadowAlarmManager.ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
			if (type.equals(shadowOf(alarm.operation).getSavedIntent()
					.getStringExtra("com.ixladex.scrollingnotification.notificationType"))) {
				period = alarm.getIntervalMs();
				alarm.operation.send();
			}
		}
		deliverToService();
		return period;
	}

	/** A touch on the bar, at the start of what it shows, and the popup the service opens for it. */
	protected PopupView touchBar() {
		long now = SystemClock.uptimeMillis();
		onlyBar().dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 10, 10, 0));
		runFor(Duration.ofSeconds(1));
		return (PopupView) overlays(PopupView.class).get(0);
	}

	/** The app's overlay windows, in the order they were added. */
	protected static List<View> overlays(Class<?> type) {
		List<View> views = new ArrayList<View>();
		WindowManagerGlobal global = WindowManagerGlobal.getInstance();
		for (String name : global.getViewRootNames()) {
			View view = global.getRootView(name);
			// a removed window leaves the list only once the looper has run
			if (type.isInstance(view) && view.getParent() != null)
				views.add(view);
		}
		return views;
	}

	/**
	 * The host draws no overlay window: the test draws the bar's frames, as the screen would, until all
	 * its texts have scrolled off. Returns the last frame.
	 */
	protected static Bitmap scrollOff(HUDView bar) {
		Bitmap frame = Bitmap.createBitmap(320, 32, Bitmap.Config.ARGB_8888);
		for (int n = 0; n < 100000 && (bar.getCombinedTextsWidth() == 0 || bar.getScrollPosition() < bar.getCombinedTextsWidth()); n++) {
			frame.eraseColor(0);
			bar.draw(new Canvas(frame));
		}
		return frame;
	}

	protected static HUDView onlyBar() {
		List<View> bars = overlays(HUDView.class);
		assertEquals(1, bars.size());
		return (HUDView) bars.get(0);
	}

	/** The texts a bar scrolls. */
	protected static List<String> texts(HUDView bar) throws Exception {
		Field field = HUDView.class.getDeclaredField("txtlayout");
		field.setAccessible(true);
		LinearLayout layout = (LinearLayout) field.get(bar);
		List<String> texts = new ArrayList<String>();
		for (int i = 0; i < layout.getChildCount(); i++)
			texts.add(((TextView) layout.getChildAt(i)).getText().toString());
		return texts;
	}
}
