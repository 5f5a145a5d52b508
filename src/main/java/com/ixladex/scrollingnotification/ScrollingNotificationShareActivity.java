/*
 * Takes shared text from another app and stores it as a new RSS feed entry, then closes without
 * showing anything. It reads the feed count, writes the text under "RSS"+count, marks it active
 * and increments the count; with "nbFluxRSS" at 3, the text goes to "RSS3" and the count becomes
 * 4.
 */
package com.ixladex.scrollingnotification;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;

public class ScrollingNotificationShareActivity extends Activity
{
	public static final String PREFS_NAME = "MyPrefsFile";

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
        super.onCreate(savedInstanceState);
        final Intent shareIntent = getIntent();
        
        SharedPreferences settings = getSharedPreferences(PREFS_NAME, 0);
        SharedPreferences.Editor editor = settings.edit();

        final int nbRegisteredRSS = settings.getInt("nbFluxRSS", 0);
		editor.putString("RSS"+nbRegisteredRSS, shareIntent.getStringExtra(Intent.EXTRA_TEXT));
		editor.putBoolean("isRSSActivated"+nbRegisteredRSS, true);
		editor.putInt("nbFluxRSS", nbRegisteredRSS+1);
		editor.commit();
		
		finish();
	}
	
}
