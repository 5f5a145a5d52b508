/*
 * Checks the second tab of the main activity against the preferences it stores: adding, refusing,
 * removing and switching off RSS feeds, toggles and seek bars, the share hint, Twitter logout and
 * erasing every setting. Each test opens the tab through openAdvanced, acts on its views and reads
 * the stored values back.
 */
package com.ixladex.scrollingnotification;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

public class AdvancedTabActivityTest extends AppTest {

	private AdvancedTabActivity tab;

	/**
	 * Switches the main activity to tab index 1 and keeps that tab for the helpers. Each call
	 * builds a fresh activity, which reads the stored settings anew.
	 */
	private AdvancedTabActivity openAdvanced() {
		ScrollingNotificationActivity main = startMain();
		main.getTabHost().setCurrentTab(1);
		tab = (AdvancedTabActivity) main.getCurrentActivity();
		return tab;
	}

	/**
	 * Types the address into the new-feed field and clicks the add button, as a user would.
	 */
	private void addFeed(String url) {
		((EditText) tab.findViewById(R.id.editTxtNewRSS)).setText(url);
		tab.findViewById(R.id.btnAddNewRSS).performClick();
	}

	@Test
	public void feedsAreAddedRefusedRemovedAndDeactivated() {
		openAdvanced();
		// An empty field is refused with a toast; five feeds then fill the list, and a sixth is
		// refused with another toast.
		addFeed("");
		assertEquals("champ vide", ShadowToast.getTextOfLatestToast());
		for (int k = 0; k < 5; k++)
			addFeed("http://feeds.example/" + k);
		addFeed("http://feeds.example/6");
		assertEquals("nombre max de flux RSS atteint", ShadowToast.getTextOfLatestToast());
		assertEquals(5, prefs.getInt("nbFluxRSS", 0));

		LinearLayout rows = (LinearLayout) tab.findViewById(R.id.layoutRss);
		assertEquals(5, rows.getChildCount());
		((ViewGroup) rows.getChildAt(1)).getChildAt(1).performClick();
		assertEquals(4, prefs.getInt("nbFluxRSS", 0));
		assertEquals("http://feeds.example/2", prefs.getString("RSS1", null));
		assertFalse(prefs.contains("RSS4"));

		((CheckBox) ((ViewGroup) rows.getChildAt(2)).getChildAt(0)).performClick();
		assertFalse(prefs.getBoolean("isRSSActivated2", true));

		// reopened, the rows stand as stored
		openAdvanced();
		rows = (LinearLayout) tab.findViewById(R.id.layoutRss);
		assertEquals(4, rows.getChildCount());
		assertEquals("http://feeds.example/3", ((TextView) ((ViewGroup) rows.getChildAt(2)).getChildAt(2)).getText().toString());
		assertFalse(((CheckBox) ((ViewGroup) rows.getChildAt(2)).getChildAt(0)).isChecked());
	}

	@Test
	public void togglesAndCountsAreSaved() {
		openAdvanced();
		// Each toggle is clicked once, so each stored value ends up opposite to the default its
		// assertion reads with.
		int[] toggles = { R.id.btnNotification, R.id.btnTouchableScrollBar, R.id.btnSoundVibrateNotification,
				R.id.btnTimeline, R.id.btnMentions, R.id.btnDM, R.id.btnFullScreenOnly };
		for (int id : toggles)
			tab.findViewById(id).performClick();
		assertFalse(prefs.getBoolean("notificationEnabled", true));
		assertFalse(prefs.getBoolean("touchableScrollbar", true));
		assertTrue(prefs.getBoolean("soundVibrate", false));
		assertFalse(prefs.getBoolean("twitterTimelineActivated", true));
		assertTrue(prefs.getBoolean("twitterMentionsActivated", false));
		assertTrue(prefs.getBoolean("twitterDMActivated", false));
		assertTrue(prefs.getBoolean("fullScreenOnly", false));

		// onProgressChanged is called directly with fromUser true. Progress 2 is stored as 2, and
		// the label shows (2 + 1) * 5 = 15 items.
		tab.onProgressChanged((SeekBar) tab.findViewById(R.id.scrollRssNumberBar), 2, true);
		tab.onProgressChanged((SeekBar) tab.findViewById(R.id.scrollTwitterUpdateTimeBar), 3, true);
		assertEquals(2, prefs.getInt("nbDisplayedRSS", 0));
		assertEquals(3, prefs.getInt("twitterUpdateTimeInterval", 0));
		assertEquals("15 RSS items", ((TextView) tab.findViewById(R.id.txtViewRssNumber)).getText().toString());
	}

	@Test
	public void shareHintCanBeTurnedOff() {
		openAdvanced();
		// The tip dialog shows on opening. Its negative button stores ShowRssShare as false, and
		// no dialog comes on the next opening.
		AlertDialog hint = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Tip: share a link from your browser with Scrolling Notification to add it as an RSS feed.",
				shadowOf(hint).getMessage().toString());
		hint.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		idle();
		assertFalse(prefs.getBoolean("ShowRssShare", true));
		ShadowAlertDialog.reset();
		openAdvanced();
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
	}

	@Test
	public void logoutForgetsTheTwitterToken() {
		prefs.edit().putString("token", "t").putString("tokenSecret", "s").commit();
		openAdvanced();
		tab.findViewById(R.id.buttonLogout).performClick();
		// Both keys are removed, not just emptied, which the service's twitter() treats as logged
		// out.
		assertFalse(prefs.contains("token"));
		assertFalse(prefs.contains("tokenSecret"));
	}

	@Test
	public void eraseWipesTheSettingsAndStops() {
		prefs.edit().putInt("nbFluxRSS", 1).putString("RSS0", "http://feeds.example/").commit();
		openAdvanced();
		// The erase is confirmed through the dialog's positive button. The settings empty, the
		// feed rows go, the SMS receiver is disabled and the service is asked to stop.
		tab.findViewById(R.id.btnEraseSettings).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		assertTrue(prefs.getAll().isEmpty());
		assertEquals(0, ((LinearLayout) tab.findViewById(R.id.layoutRss)).getChildCount());
		assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, app.getPackageManager()
				.getComponentEnabledSetting(new ComponentName(app, ScrollingNotificationSMSReceiver.class)));
		assertEquals(ScrollingNotificationService.class.getName(),
				shadowOf(app).getNextStoppedService().getComponent().getClassName());
	}
}
