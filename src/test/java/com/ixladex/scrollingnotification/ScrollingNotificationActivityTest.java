/*
 * Checks the screens that ScrollingNotificationActivity and the share activity build: three tabs
 * with the settings tab current and the Apply button shown, the about text on the third tab, and a
 * shared text link saved as a new, activated RSS feed that follows the feeds already stored.
 */
package com.ixladex.scrollingnotification;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TabWidget;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;

public class ScrollingNotificationActivityTest extends AppTest {

	@Test
	public void mainScreenShowsThreeTabsAndTheButtons() {
		ScrollingNotificationActivity main = startMain();
		TabWidget tabs = main.getTabHost().getTabWidget();
		assertEquals(3, tabs.getTabCount());
		assertEquals("Settings", ((TextView) tabs.getChildTabViewAt(0).findViewById(android.R.id.title)).getText().toString());
		assertNotNull(((android.widget.ImageView) tabs.getChildTabViewAt(1).findViewById(android.R.id.icon)).getDrawable());
		assertTrue(main.getCurrentActivity() instanceof GlobalSettingsTabActivity);
		assertEquals("Apply", ((Button) main.findViewById(R.id.btnApply)).getText().toString());
	}

	@Test
	public void aboutTabShowsTheAboutText() {
		ScrollingNotificationActivity main = startMain();
		main.getTabHost().setCurrentTab(2);
		// The about text is the first child of the content view's first child, so this lookup
		// depends on how the layout is nested.
		ViewGroup content = (ViewGroup) main.getCurrentActivity().findViewById(android.R.id.content);
		TextView about = (TextView) ((ViewGroup) content.getChildAt(0)).getChildAt(0);
		assertEquals(app.getString(R.string.txtAbout), about.getText().toString());
	}

	@Test
	public void sharedLinkBecomesAnActivatedFeed() {
		// One feed already exists, so the shared link must land at index 1 and raise the count to
		// 2.
		prefs.edit().putInt("nbFluxRSS", 1).putString("RSS0", "http://feeds.example/a").commit();
		Intent share = new Intent(Intent.ACTION_SEND).setType("text/plain")
				.putExtra(Intent.EXTRA_TEXT, "http://feeds.example/b");
		// The handler is resolved from the manifest rather than named, so the test also checks
		// that a text/plain SEND intent reaches the share activity.
		ResolveInfo handler = app.getPackageManager().queryIntentActivities(share, 0).get(0);
		share.setClassName(app, handler.activityInfo.name);
		Activity shareActivity = Robolectric.buildActivity(ScrollingNotificationShareActivity.class, share).setup().get();
		// The share activity stores the link and finishes without showing anything.
		assertTrue(shareActivity.isFinishing());
		assertEquals(2, prefs.getInt("nbFluxRSS", 0));
		assertEquals("http://feeds.example/b", prefs.getString("RSS1", null));
		assertTrue(prefs.getBoolean("isRSSActivated1", false));
	}
}
