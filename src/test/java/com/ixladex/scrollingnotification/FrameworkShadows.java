package com.ixladex.scrollingnotification;

import android.app.ActivityGroup;
import android.app.TabActivity;
import android.widget.AbsSpinner;
import android.widget.TabHost;

import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAdapterView;
import org.robolectric.shadows.ShadowViewGroup;

/**
 * Empty shadows that replace Robolectric's own, so that the framework's code runs (robolectric.properties):
 * the tab activities are really started, and a spinner tells its listener of a new selection only, after
 * layout, as on a device.
 */
public class FrameworkShadows {
	@Implements(TabHost.class)
	public static class TabHostShadow extends ShadowViewGroup {
	}

	@Implements(TabHost.TabSpec.class)
	public static class TabSpecShadow {
	}

	@Implements(TabActivity.class)
	public static class TabActivityShadow extends ShadowActivity {
	}

	@Implements(ActivityGroup.class)
	public static class ActivityGroupShadow extends ShadowActivity {
	}

	@Implements(AbsSpinner.class)
	public static class AbsSpinnerShadow<T extends android.widget.Adapter> extends ShadowAdapterView<T> {
	}
}
