/*
 * Shows the about tab, an activity whose whole content is the about_layout resource.
 */
package com.ixladex.scrollingnotification;

import android.app.Activity;
import android.os.Bundle;

/**
 * Third tab : about the application
 */
public class AboutTabActivity extends Activity
{
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.about_layout);
	}
}
