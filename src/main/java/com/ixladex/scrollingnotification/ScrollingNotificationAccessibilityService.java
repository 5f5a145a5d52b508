/*
 * Relays notification events from chosen apps to ScrollingNotificationService. When the service
 * connects, onServiceConnected sets it to listen for notification state changes from the package
 * list stored in shared preferences. For each event with text, onAccessibilityEvent checks whether
 * any bar has notification mode on. If one does, it appends the app label, package name and text
 * to three public static lists and starts the service with a "newNotification" extra.
 */
package com.ixladex.scrollingnotification;

import android.accessibilityservice.AccessibilityService;
import android.accessibilityservice.AccessibilityServiceInfo;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.view.accessibility.AccessibilityEvent;

import java.util.ArrayList;
import java.util.List;

public class ScrollingNotificationAccessibilityService extends AccessibilityService{

	/**
	 * Bars are checked through the keys notificationMode0 to notificationMode3.
	 */
	private final int NB_BARS=4;
	private boolean isInit = false;
	public static final String PREFS_NAME = "MyPrefsFile";	
	/**
	 * Parallel to applicationPackageNames and notificationText: one index holds one relayed event,
	 * and all three are created on the first relayed event.
	 */
	public static List<String> applicationNames;
	public static List<String> applicationPackageNames;
	public static List<String> notificationText;

	@Override
	public void onAccessibilityEvent(AccessibilityEvent event) {
		// List.toString yields "[]" for an event with no text, so the length check below skips
		// such events.
		String eventTxt = event.getText().toString();
		if(eventTxt!=null&&eventTxt.length()>2){
			SharedPreferences settings = getApplicationContext().getSharedPreferences(PREFS_NAME, 0);
			boolean notificationMode = false;

			// notifications are relayed if any bar has notification mode enabled
			for(int cnt=0; cnt<NB_BARS;cnt++){
				if(settings.getBoolean("notificationMode"+cnt, false)){
					notificationMode=true;
				}
			}
			if(notificationMode){
				if(applicationNames==null){
					applicationNames=new ArrayList<String>();
				}
				if(applicationPackageNames==null){
					applicationPackageNames=new ArrayList<String>();
				}
				if(notificationText==null){
					notificationText = new ArrayList<String>();

				}
				// All three lists get one entry together, which keeps their lengths and indices
				// aligned.
				applicationNames.add(getApplicationName(event.getPackageName()));
				applicationPackageNames.add(String.valueOf(event.getPackageName()));
				notificationText.add(eventTxt);
				Intent serviceIntent = new Intent(getApplicationContext(), ScrollingNotificationService.class);
				serviceIntent.putExtra("com.ixladex.scrollingnotification.notificationType", "newNotification");
				startService(serviceIntent);				
			}
		}
	}

	@Override
	protected void onServiceConnected() {
		if(!isInit){
			AccessibilityServiceInfo info = new AccessibilityServiceInfo();
			info.eventTypes = AccessibilityEvent.TYPE_NOTIFICATION_STATE_CHANGED;
			
			info.feedbackType = AccessibilityServiceInfo.FEEDBACK_SPOKEN;

			info.notificationTimeout = 100;
			SharedPreferences settings = getSharedPreferences(PREFS_NAME, 0);
			// The filter comes from appListForNotifications_size and the keys
			// appListForNotifications_0, _1 and so on.
			int nb = settings.getInt("appListForNotifications_size", 0);
			info.packageNames = new String[nb];
			for(int cnt=0; cnt<nb;cnt++){
				info.packageNames[cnt] = settings.getString("appListForNotifications_"+cnt, null);
			}
			setServiceInfo(info);
			isInit=true;
		}
	}

	@Override
	public void onInterrupt() {
		// Clearing the flag lets the next connection rebuild the filter from the current
		// preferences.
		isInit=false;
	}

	private String getApplicationName(CharSequence packageName) {
		PackageManager pm = getApplicationContext().getPackageManager();
		ApplicationInfo ai;
		try {
			ai = pm.getApplicationInfo(String.valueOf(packageName), 0);
		} catch (final PackageManager.NameNotFoundException e) {
			ai = null;
		}
		// Packages that can't be found get the label "(unknown)" instead of an exception.
		final String applicationName = String.valueOf(ai != null ? pm.getApplicationLabel(ai) : "(unknown)");
		return applicationName;
	}
}
