/*
 * Covers what Apply starts and Stop ends. After Apply, the service adds one HUDView overlay window
 * for each enabled bar and draws it with that bar's colour, transparency and speed; it also
 * repeats the bar and waits out its gap, enables the SMS receiver and posts a running
 * notification. apply() opens the main screen, clicks Apply and delivers the resulting work to the
 * service, so overlays can be inspected right after it returns. Stop, once confirmed, removes the
 * bars, disables the receiver and closes the main screen.
 */
package com.ixladex.scrollingnotification;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.view.View;
import android.view.WindowManager;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.Arrays;
import java.util.List;

@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ScrollingNotificationServiceTest extends AppTest {

	/**
	 * Returns the main activity, so a test can later press Stop on it.
	 */
	private ScrollingNotificationActivity apply() {
		ScrollingNotificationActivity main = startMain();
		main.findViewById(R.id.btnApply).performClick();
		deliverToService();
		return main;
	}

	/**
	 * The overlays are windows, so their layout params are WindowManager.LayoutParams, which carry
	 * gravity, the y offset and the flags.
	 */
	private static WindowManager.LayoutParams params(View window) {
		return (WindowManager.LayoutParams) window.getLayoutParams();
	}

	@Test
	public void applyShowsTheExampleOnEachBarInUseAtItsSettings() throws Exception {
		// Bar 0 gets its own colour, speed and transparency, and bar 1 is switched on along the
		// same edge (position false shows at the bottom).
		prefs.edit().putInt("transparency0", 8).putInt("scrollingBarColor0", 5).putInt("scrollSpeed0", 7)
				.putBoolean("position0", false).putBoolean("scrollingBarChecked1", true)
				.putBoolean("position1", false).putBoolean("notificationEnabled", true).commit();
		apply();

		List<View> bars = overlays(HUDView.class);
		assertEquals(2, bars.size());
		HUDView first = (HUDView) bars.get(0);
		assertEquals(Arrays.asList("This is how your notifications will scroll"), texts(first));
		assertEquals(android.view.Gravity.BOTTOM, params(first).gravity);
		// the second bar stacks on the same edge, one slot up
		assertEquals(0, params(first).y);
		// Bar 1's y offset equals bar 0's height, so the second bar sits directly above the first.
		assertEquals(params(first).height, params(bars.get(1)).y);
		// Bars take touches by default; FLAG_NOT_TOUCHABLE is set only when touchableScrollbar is
		// false, as the next test shows.
		assertEquals(0, params(first).flags & WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);

		// colour 5 (red) at transparency 8 of 10, scrolling 7 pixels a frame
		Bitmap frame = scrollOff(first);
		// The pixel is read from the frame that scrollOff returns for the first bar.
		assertEquals(Color.argb(200, 255, 68, 68), frame.getPixel(1, 1));
		// Each frame advances by scrollSpeed0 pixels, so any position reached is a multiple of 7.
		assertEquals(0, first.getScrollPosition() % 7);

		ComponentName receiver = new ComponentName(app, ScrollingNotificationSMSReceiver.class);
		assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
				app.getPackageManager().getComponentEnabledSetting(receiver));
		NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		assertEquals("Scrolling notifications are running",
				shadowOf(notifications).getAllNotifications().get(0).extras.getCharSequence("android.text").toString());
	}

	@Test
	public void untouchableBarLetsTouchesThrough() {
		prefs.edit().putBoolean("touchableScrollbar", false).commit();
		apply();
		assertTrue((params(onlyBar()).flags & WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE) != 0);
	}

	@Test
	public void barRepeatsAsSetThenGoesAway() {
		// With one repeat, the bar restarts at position 0 after its first pass and is removed
		// after its second; speed 10 keeps each pass short.
		prefs.edit().putInt("repeatNumber0", 1).putInt("scrollSpeed0", 10).commit();
		apply();
		scrollOff(onlyBar());
		runFor(Duration.ofSeconds(1));
		HUDView bar = onlyBar();
		assertEquals(0, bar.getScrollPosition());

		scrollOff(bar);
		runFor(Duration.ofSeconds(1));
		assertEquals(0, overlays(HUDView.class).size());
	}

	@Test
	public void repeatWaitsForTheGap() throws Exception {
		// With a gap of 1 the bar is gone after its pass and comes back only after about a minute:
		// absent at 1 s and at 59 s, shown again at 61 s.
		prefs.edit().putInt("repeatNumber0", 3).putInt("repeatTimeGapNumber0", 1).putInt("scrollSpeed0", 10).commit();
		apply();
		scrollOff(onlyBar());
		runFor(Duration.ofSeconds(1));
		assertEquals(0, overlays(HUDView.class).size());
		runFor(Duration.ofSeconds(58));
		assertEquals(0, overlays(HUDView.class).size());
		runFor(Duration.ofSeconds(2));
		assertEquals(Arrays.asList("This is how your notifications will scroll"), texts(onlyBar()));
	}

	@Test
	public void fullScreenOnlyShowsBarsOnlyOverFullScreenApps() {
		prefs.edit().putBoolean("fullScreenOnly", true).commit();
		apply();
		// The detector is the overlay whose class is exactly View, not a subclass such as HUDView.
		View detector = null;
		for (View view : overlays(View.class)) {
			if (view.getClass() == View.class)
				detector = view;
		}
		// Flag 0 (not full screen) keeps the bars hidden; SYSTEM_UI_FLAG_FULLSCREEN brings one up,
		// and going back to 0 removes it again.
		detector.dispatchSystemUiVisibilityChanged(0);
		assertEquals(0, overlays(HUDView.class).size());
		detector.dispatchSystemUiVisibilityChanged(View.SYSTEM_UI_FLAG_FULLSCREEN);
		onlyBar();
		detector.dispatchSystemUiVisibilityChanged(0);
		assertEquals(0, overlays(HUDView.class).size());
	}

	@Test
	public void stopTakesEverythingDown() {
		// Bar 2 on top of bar 0 gives two overlays, so the test can check that Stop removes all of
		// them.
		prefs.edit().putBoolean("scrollingBarChecked2", true).commit();
		ScrollingNotificationActivity main = apply();
		assertEquals(2, overlays(HUDView.class).size());

		main.findViewById(R.id.btnStop).performClick();
		// Stop asks for confirmation, and the positive button confirms; deliverToService then lets
		// the service carry out the stop.
		ShadowAlertDialog.getLatestAlertDialog().getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
		deliverToService();

		assertEquals(0, overlays(HUDView.class).size());
		assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, app.getPackageManager()
				.getComponentEnabledSetting(new ComponentName(app, ScrollingNotificationSMSReceiver.class)));
		assertEquals("Scrolling notifications stopped", ShadowToast.getTextOfLatestToast());
		assertTrue(main.isFinishing());
	}
}
