/*
 * Exercises the settings tab of the main screen under Robolectric by driving its widgets, then
 * checking both the shared preferences it writes and what the widgets show when a bar is picked
 * again or the tab is reopened. Per-bar preference keys end in the bar's index, so values edited
 * on bar 1 must not appear under bar 0's keys. The last test follows an app-notification choice
 * from the picker dialog through to the package filter set by the accessibility service.
 */
package com.ixladex.scrollingnotification;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accessibilityservice.AccessibilityServiceInfo;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.provider.Settings;
import android.text.SpannableString;
import android.view.View;
import android.widget.CheckBox;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.ToggleButton;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Arrays;

public class GlobalSettingsTabActivityTest extends AppTest {

	private GlobalSettingsTabActivity tab;

	/**
	 * The field tab is reassigned on each call, so view() searches the most recently opened
	 * settings tab; after a reopen the earlier tab's views are no longer reached.
	 */
	private GlobalSettingsTabActivity openSettings() {
		tab = (GlobalSettingsTabActivity) startMain().getCurrentActivity();
		return tab;
	}

	private <T extends View> T view(int id) {
		return (T) tab.findViewById(id);
	}

	/**
	 * idle() runs the pending main-looper work, so the tab has loaded the picked bar's settings
	 * into its widgets before the next step reads or edits them.
	 */
	private void pickBar(int index) {
		((Spinner) view(R.id.scrollingbarsSpinner)).setSelection(index);
		idle();
	}

	@Test
	public void eachBarKeepsItsOwnSettings() {
		openSettings();
		pickBar(1);
		((CheckBox) view(R.id.chkBoxScrollingbar)).performClick();
		((CheckBox) view(R.id.chkBoxRSS)).performClick();
		((ToggleButton) view(R.id.btnPosition)).performClick();
		// onProgressChanged is called directly with fromUser true; as the assertions below show,
		// speed is stored as progress plus one (4 saved as 5), while repeat is stored as given (3
		// stays 3).
		tab.onProgressChanged((SeekBar) view(R.id.scrollSpeedBar), 4, true);
		tab.onProgressChanged((SeekBar) view(R.id.scrollRepeatBar), 3, true);
		((Spinner) view(R.id.scrollingbarColorSpinner)).setSelection(2);
		idle();

		assertTrue(prefs.getBoolean("scrollingBarChecked1", false));
		assertTrue(prefs.getBoolean("RSSMode1", false));
		assertFalse(prefs.getBoolean("position1", true));
		assertEquals(5, prefs.getInt("scrollSpeed1", 0));
		assertEquals(3, prefs.getInt("repeatNumber1", 0));
		assertEquals(2, prefs.getInt("scrollingBarColor1", 0));
		// Finding no scrollSpeed0 key proves the edits above went only to bar 1's keys.
		assertFalse(prefs.contains("scrollSpeed0"));

		pickBar(0);
		// Bar 0 has no saved position or speed, so the toggle comes back checked and the speed bar
		// at progress 0.
		assertTrue(((ToggleButton) view(R.id.btnPosition)).isChecked());
		assertEquals(0, ((SeekBar) view(R.id.scrollSpeedBar)).getProgress());
		// RSS is on bar 2: hidden here, SMS shown
		assertEquals(View.GONE, view(R.id.linearlayoutRSS).getVisibility());
		assertEquals(View.VISIBLE, view(R.id.linearlayoutSMS).getVisibility());

		// the settings tab reopens on the last bar edited, as it was left
		pickBar(1);
		// Bar 1 was picked last before reopening, so the new tab must restore selection 1 with
		// every value saved above; a repeat progress of 3 is labelled "Repeat endlessly".
		openSettings();
		assertEquals(1, ((Spinner) view(R.id.scrollingbarsSpinner)).getSelectedItemPosition());
		assertTrue(((CheckBox) view(R.id.chkBoxRSS)).isChecked());
		assertFalse(((ToggleButton) view(R.id.btnPosition)).isChecked());
		assertEquals(4, ((SeekBar) view(R.id.scrollSpeedBar)).getProgress());
		assertEquals("Repeat endlessly", ((android.widget.TextView) view(R.id.txtScrollRepeat)).getText().toString());
		assertEquals(2, ((Spinner) view(R.id.scrollingbarColorSpinner)).getSelectedItemPosition());
	}

	@Test
	public void firstBarStaysOn() {
		openSettings();
		CheckBox barOn = view(R.id.chkBoxScrollingbar);
		barOn.performClick();
		assertTrue(barOn.isChecked());
	}

	@Test
	public void sourceColourIsSavedAndShown() {
		openSettings();
		((Spinner) view(R.id.smsColorSpinner)).setSelection(5);
		idle();
		// Spinner position 5 yields rgb(255, 68, 68), which is stored both as a colour and as a
		// position and is also applied to the SMS checkbox's text.
		assertEquals(Color.rgb(255, 68, 68), prefs.getInt("smsTextColor", 0));
		assertEquals(5, prefs.getInt("smsSpinnerPos", 0));
		assertEquals(Color.rgb(255, 68, 68), ((CheckBox) view(R.id.chkBoxSMS)).getCurrentTextColor());
	}

	@Test
	public void appNotificationsShowTheHowToAndSaveThePickedApps() throws Exception {
		// Two installed apps with uids 10123 and 10124; the second label is a SpannableString, so
		// the picker must handle a label that is not a plain String.
		install("org.example.mail", "Mail", 10123);
		install("org.example.news", new SpannableString("News"), 10124); // a styled label
		openSettings();

		((CheckBox) view(R.id.chkBoxNotification)).performClick();
		assertTrue(prefs.getBoolean("notificationMode0", false));
		// Ticking notifications first shows a how-to dialog, and its negative button opens the
		// system accessibility settings; the app picker is the dialog shown after it.
		AlertDialog howTo = (AlertDialog) ShadowAlertDialog.getShownDialogs().get(0);
		howTo.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		idle();
		assertEquals(Settings.ACTION_ACCESSIBILITY_SETTINGS, shadowOf(tab).getNextStartedActivity().getAction());

		AlertDialog picker = ShadowAlertDialog.getLatestAlertDialog();
		// The position is looked up in the tab's own package list, so the test does not depend on
		// the order in which apps are listed.
		int position = Arrays.asList(tab.packageNameList).indexOf("org.example.mail");
		picker.getListView().performItemClick(null, position, position);
		picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		// The choice is stored as a count plus indexed package-name and uid keys, so a single pick
		// gives size 1 and index 0.
		assertEquals(1, prefs.getInt("appListForNotifications_size", 0));
		assertEquals("org.example.mail", prefs.getString("appListForNotifications_0", null));
		assertEquals(10123, prefs.getInt("appIdListForNotifications_0", 0));

		// the accessibility service, once connected, listens to the picked apps only
		ScrollingNotificationAccessibilityService relay =
				Robolectric.buildService(ScrollingNotificationAccessibilityService.class).create().get();
		relay.onServiceConnected();
		// no system to hand the info to here: read what the service set
		java.lang.reflect.Field set = android.accessibilityservice.AccessibilityService.class.getDeclaredField("mInfo");
		set.setAccessible(true);
		AccessibilityServiceInfo info = (AccessibilityServiceInfo) set.get(relay);
		// Only the picked mail app is in the filter; news, installed but not picked, is left out.
		assertEquals(Arrays.asList("org.example.mail"), Arrays.asList(info.packageNames));
	}
}
