package com.ixladex.scrollingnotification;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.widget.Button;
import android.widget.TabWidget;
import android.widget.TextView;

import org.junit.Test;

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
}
