/*
 * Edits the scrolling-bar options for one bar at a time and stores each change at once in a single
 * SharedPreferences file. currentScrollingBarPreferences holds the index of the bar being edited,
 * and most keys end with that index (for example "scrollSpeed2"). Source text colours, the
 * "unrolled" flag and the notification app list use keys with no index. onCreate wires every
 * widget to a listener and then calls restorePreferences to fill the widgets for the last edited
 * bar. Each listener reopens the preferences and commits its own change, and choosing another bar
 * in the spinner reloads every widget.
 */
package com.ixladex.scrollingnotification;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.ToggleButton;

import java.util.List;

/**
 * Implements the seek bar callback itself, so all four seek bars report to onProgressChanged,
 * which tells them apart by reference.
 */
public class GlobalSettingsTabActivity
	extends Activity 
	implements SeekBar.OnSeekBarChangeListener {
	
	// Global settings
	protected CheckBox chkBoxTwitter;
	/**
	 * Progress is zero-based, but the stored speed is one higher; restorePreferences subtracts one
	 * and onProgressChanged adds it back.
	 */
	private SeekBar scrollSpeedBar;
	private SeekBar scrollTransparencyBar;
	private SeekBar scrollRepeatBar;
	private SeekBar scrollRepeatTimeGapBar;
	private CheckBox chkBoxSMS;
	private CheckBox chkBoxRSS;
	private CheckBox chkBoxEmail;
	private CheckBox chkBoxNotification;
	private ToggleButton btnPosition;
	private ToggleButton btnMoreSettings;
	private RelativeLayout layoutMoreSettings;
	private LinearLayout layoutSms;
	private LinearLayout layoutRss;
	private LinearLayout layoutTwitter;
	private LinearLayout layoutEmail;
	private LinearLayout layoutNotification;
	private Spinner smsColorSpinner;
	private Spinner rssColorSpinner;
	private Spinner emailColorSpinner;
	private Spinner twitterColorSpinner;
	private Spinner notificationColorSpinner;
	private Spinner scrollBarColorSpinner;
	/**
	 * Stored as the "position"+index boolean: a checked position toggle maps to upPosition (true)
	 * and an unchecked one to downPosition (false). Neither field is ever reassigned.
	 */
	private boolean upPosition = true;
	private boolean downPosition = false;
	/**
	 * Number of bar indexes, 0 to 3, that restorePreferences scans to find which sources another
	 * bar already uses.
	 */
	private final int NB_BARS = 4;
	private Spinner spinnerScrollingBars;
	private CheckBox chkBoxScrollingBar;

	/**
	 * Index of the bar whose settings the widgets show and write. It is appended to the per-bar
	 * keys and is itself saved under the same name so the screen reopens on that bar.
	 */
	protected int currentScrollingBarPreferences = 0;

	public static final String PREFS_NAME = "MyPrefsFile";
	/**
	 * Reassigned by every listener through getSharedPreferences before it writes.
	 */
	SharedPreferences settings;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	    setContentView(R.layout.global_settings_layout);
	    
	    // Every view must be looked up before the listeners are attached and before
	    // restorePreferences reads them.
	    scrollSpeedBar = (SeekBar) findViewById(R.id.scrollSpeedBar);
	    scrollTransparencyBar = (SeekBar) findViewById(R.id.scrollTransparencyBar);
	    scrollRepeatBar  = (SeekBar) findViewById(R.id.scrollRepeatBar);
	    scrollRepeatTimeGapBar  = (SeekBar) findViewById(R.id.scrollRepeatTimeGapBar);
	    chkBoxSMS = (CheckBox) findViewById(R.id.chkBoxSMS);
		chkBoxRSS = (CheckBox) findViewById(R.id.chkBoxRSS);
		chkBoxEmail = (CheckBox) findViewById(R.id.chkBoxEmail);
		chkBoxTwitter = (CheckBox) findViewById(R.id.chkBoxTwitter);
		chkBoxNotification= (CheckBox) findViewById(R.id.chkBoxNotification);
		btnPosition  = (ToggleButton) findViewById(R.id.btnPosition);
		spinnerScrollingBars = (Spinner) findViewById(R.id.scrollingbarsSpinner);
		chkBoxScrollingBar = (CheckBox) findViewById(R.id.chkBoxScrollingbar);
		layoutSms = (LinearLayout)findViewById(R.id.linearlayoutSMS);
		layoutRss = (LinearLayout)findViewById(R.id.linearlayoutRSS);
		layoutTwitter = (LinearLayout)findViewById(R.id.linearlayoutTwitter);
		layoutEmail = (LinearLayout)findViewById(R.id.linearlayoutEmail);
		layoutNotification = (LinearLayout)findViewById(R.id.linearlayoutAccessibilityNotification);
		smsColorSpinner = (Spinner)findViewById(R.id.smsColorSpinner);
		rssColorSpinner = (Spinner)findViewById(R.id.rssColorSpinner);
		twitterColorSpinner = (Spinner)findViewById(R.id.twitterColorSpinner);
		emailColorSpinner = (Spinner)findViewById(R.id.emailColorSpinner);
		notificationColorSpinner = (Spinner)findViewById(R.id.notificationColorSpinner);
		scrollBarColorSpinner = (Spinner)findViewById(R.id.scrollingbarColorSpinner);
		btnMoreSettings = (ToggleButton)findViewById(R.id.imageViewUnroll);
		layoutMoreSettings = (RelativeLayout)findViewById(R.id.relativeMoreOptions);
		
		// Click listeners are used rather than check-change listeners, so the setChecked calls in
		// restorePreferences do not write anything back.
		chkBoxSMS.setOnClickListener(myOptionOnClickListener);
		chkBoxRSS.setOnClickListener(myOptionOnClickListener);
		chkBoxEmail.setOnClickListener(myOptionOnClickListener);
		chkBoxTwitter.setOnClickListener(myOptionOnClickListener);
		chkBoxNotification.setOnClickListener(myOptionOnClickListener);
		
	    // Seek bar callbacks also fire on the setProgress calls in restorePreferences, with
	    // changedByUser false; onProgressChanged then only refreshes the labels.
	    scrollSpeedBar.setOnSeekBarChangeListener(this);
		scrollTransparencyBar.setOnSeekBarChangeListener(this);
		scrollRepeatBar.setOnSeekBarChangeListener(this);
		scrollRepeatTimeGapBar.setOnSeekBarChangeListener(this);
		btnPosition.setOnClickListener(positionListener);
		btnMoreSettings.setOnClickListener(unrollListener);
		spinnerScrollingBars.setOnItemSelectedListener(scrollingBarSelecterListener);
		chkBoxScrollingBar.setOnClickListener(chkBoxScrollingBarListener);
		
		// The colour spinners write on every selection, including those restorePreferences makes,
		// so the stored colour ints are rebuilt from the stored positions.
		smsColorSpinner.setOnItemSelectedListener(colorListener);
		rssColorSpinner.setOnItemSelectedListener(colorListener);
		emailColorSpinner.setOnItemSelectedListener(colorListener);
		twitterColorSpinner.setOnItemSelectedListener(colorListener);
		notificationColorSpinner.setOnItemSelectedListener(colorListener);
		scrollBarColorSpinner.setOnItemSelectedListener(colorListener);
		
   		// Restore preferences
	    settings = getSharedPreferences(PREFS_NAME, 0);   
	    // Defaults to bar 0 when no bar has been chosen yet.
	    currentScrollingBarPreferences = settings.getInt("currentScrollingBarPreferences",0);
	    restorePreferences(currentScrollingBarPreferences);	    
	    
	    SharedPreferences.Editor editor = settings.edit();
		// Bar 0 is stored as enabled on every start, which matches chkBoxScrollingBarListener
		// refusing to uncheck it.
		editor.putBoolean("scrollingBarChecked0", true);
	    editor.commit();
	}

	/**
	 * Loads every widget from the keys for bar index, falling back to defaults when a key is
	 * absent. It does not change currentScrollingBarPreferences; the caller sets that.
	 */
	private void restorePreferences(int index) 
	{
	    btnPosition.setChecked(settings.getBoolean("position"+index, upPosition));

	    // Stored without an index, so the expanded or collapsed state is shared by all bars.
	    btnMoreSettings.setChecked(settings.getBoolean("unrolled", false));
	    if(btnMoreSettings.isChecked())
	    {
	    	layoutMoreSettings.setVisibility(View.VISIBLE);
	    }
	    else
	    {
	    	layoutMoreSettings.setVisibility(View.GONE);
	    }
	    // The default stored speed of 1 gives progress 0; a stored 5 gives progress 4.
	    scrollSpeedBar.setProgress(settings.getInt("scrollSpeed"+index, 1)-1);
	    scrollTransparencyBar.setProgress(settings.getInt("transparency"+index, 4));
	    scrollRepeatBar.setProgress(settings.getInt("repeatNumber"+index, 0));
	    scrollRepeatTimeGapBar.setProgress(settings.getInt("repeatTimeGapNumber"+index, 0));

	    // SMS defaults to on for bar 0 only, so a fresh install shows SMS on the first bar and no
	    // source on the others.
	    chkBoxSMS.setChecked(settings.getBoolean("SMSMode"+index, (0 == index)?true:false));
	    chkBoxRSS.setChecked(settings.getBoolean("RSSMode"+index, false));
	    chkBoxTwitter.setChecked(settings.getBoolean("TwitterMode"+index, false));
	    chkBoxEmail.setChecked(settings.getBoolean("EmailMode"+index, false));
	    chkBoxNotification.setChecked(settings.getBoolean("notificationMode"+index, false));
	    // Bar 0 is always shown as enabled, whatever is stored for it.
	    if(0 == index)
	    {
		    chkBoxScrollingBar.setChecked(true);
	    }
	    else
	    {
	    	chkBoxScrollingBar.setChecked(settings.getBoolean("scrollingBarChecked"+index, false));
	    }
	    // Which sources are already enabled on any of the bars
	    boolean isSms = false, isRss = false, isTwitter = false, isEmail = false, isNotification = false;
	    // The scan includes the current bar, so the hide rule below must also check the current
	    // bar's own flag.
	    for(int i=0; i<NB_BARS; i++)
	    {
	    	if(settings.getBoolean("SMSMode"+i, (0 == i)?true:false))
	    	{
	    		isSms=true;
	    	}
	    	if(settings.getBoolean("RSSMode"+i, false))
	    	{
	    		isRss=true;
	    	}
	    	if(settings.getBoolean("TwitterMode"+i, false))
	    	{
	    		isTwitter=true;
	    	}
	    	if(settings.getBoolean("EmailMode"+i, false))
	    	{
	    		isEmail=true;
	    	}
	    	if(settings.getBoolean("notificationMode"+i, false))
	    	{
	    		isNotification=true;
	    	}
	    }
	    
	    // Keeps the bar spinner in step when this is called from onCreate; from the spinner's own
	    // listener it selects the same position again.
	    spinnerScrollingBars.setSelection(index);
	    // Source colour positions are shared by all bars, with defaults of 0 for SMS, e-mail and
	    // notifications, 4 for RSS and 1 for Twitter. Only the bar colour is per bar, with default
	    // 6.
	    smsColorSpinner.setSelection(settings.getInt("smsSpinnerPos", 0));
	    rssColorSpinner.setSelection(settings.getInt("rssSpinnerPos", 4));
	    twitterColorSpinner.setSelection(settings.getInt("twitterSpinnerPos", 1));
	    notificationColorSpinner.setSelection(settings.getInt("notificationSpinnerPos", 0));
	    emailColorSpinner.setSelection(settings.getInt("emailSpinnerPos", 0));
	    scrollBarColorSpinner.setSelection(settings.getInt("scrollingBarColor"+index, 6));
	    
	    // Hide a source if it is enabled on another bar but not on this one
		if(isSms && !settings.getBoolean("SMSMode"+index, (0 == index)?true:false))
		{
			layoutSms.setVisibility(View.GONE);
		}
		else
		{
			layoutSms.setVisibility(View.VISIBLE);
		}
		if(isRss && !settings.getBoolean("RSSMode"+index, false))
		{
			layoutRss.setVisibility(View.GONE);
		}
		else
		{
			layoutRss.setVisibility(View.VISIBLE);
		}
		if(isTwitter && !settings.getBoolean("TwitterMode"+index, false))
		{
			layoutTwitter.setVisibility(View.GONE);
		}
		else
		{
			layoutTwitter.setVisibility(View.VISIBLE);
		}
		//TODO add email layout
		if(isNotification && !settings.getBoolean("notificationMode"+index, false))
		{
			layoutNotification.setVisibility(View.GONE);
		}
		else
		{
			layoutNotification.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Writes only changes made by the user, but always refreshes the repeat labels, so the
	 * programmatic setProgress in restorePreferences also sets their text.
	 */
	public void onProgressChanged(SeekBar seekBar, int value, boolean changedByUser) {
		settings = getSharedPreferences(PREFS_NAME, 0);
	    SharedPreferences.Editor editor = settings.edit();
	    
		if(seekBar == scrollSpeedBar)
		{
			if(changedByUser)
			{
		    // Progress 0 is stored as speed 1, the inverse of the subtraction in
		    // restorePreferences.
		    editor.putInt("scrollSpeed"+currentScrollingBarPreferences, value + 1);
			}
		}
		else if(seekBar == scrollTransparencyBar)
		{
			if(changedByUser)
			{
			    editor.putInt("transparency"+currentScrollingBarPreferences, value);
			}
		}
		else if(seekBar == scrollRepeatBar)
		{
			if(changedByUser)
			{
		    editor.putInt("repeatNumber"+currentScrollingBarPreferences, value);
			}
		    TextView tv = (TextView) findViewById(R.id.txtScrollRepeat);
			// Values 0 to 3 choose a label and any other value leaves the text unchanged.
			if(value == 0)
			{
				tv.setText(R.string.txtScrollNoRepeat);
			}
			else if(value == 1)
			{
				tv.setText(R.string.txtScrollRepeat1);
			}
			else if(value == 2)
			{
				tv.setText(R.string.txtScrollRepeat2);
			}
			else if(value == 3)
			{
				tv.setText(R.string.txtScrollRepeatInfinite);
			}
		}
		else if(seekBar == scrollRepeatTimeGapBar)
		{
			if(changedByUser)
			{
		    editor.putInt("repeatTimeGapNumber"+currentScrollingBarPreferences, value);
			}
		    TextView tv = (TextView) findViewById(R.id.txtScrollRepeatTimeGapBar);
			// Only values 0 to 2 have a label; any other value keeps the previous text.
			if(value == 0)
			{
				tv.setText(R.string.txtScrollNoGapRepeatTime);
			}
			else if(value == 1)
			{
				tv.setText(R.string.txtScroll1MinGapRepeatTime);
			}
			else if(value == 2)
			{
				tv.setText(R.string.txtScroll5MinGapRepeatTime);
			}
		}
	    
	    // Commit the edits!
	    editor.commit();
	}

	public void onStartTrackingTouch(SeekBar seekBar) {
		
		
	}

	public void onStopTrackingTouch(SeekBar seekBar) {
	
	}
	
	/**
	 * Stores the toggle state for the current bar only: checked stores upPosition (true) and
	 * unchecked stores downPosition (false).
	 */
	View.OnClickListener positionListener = new View.OnClickListener() 
	{
		public void onClick(View v) 
		{
			settings = getSharedPreferences(PREFS_NAME, 0);   
		    SharedPreferences.Editor editor = settings.edit();
		    
		    if(btnPosition.isChecked())
		    {
			    editor.putBoolean("position"+currentScrollingBarPreferences, upPosition);
		    }
		    else
		    {
				editor.putBoolean("position"+currentScrollingBarPreferences, downPosition);
		    }
		    
		    editor.commit(); // Commit the edits!
		}
	};
	
	/**
	 * Shows or hides the extra settings block to match the toggle, stores that state under the
	 * shared "unrolled" key, and turns the toggle's image half a turn.
	 */
	View.OnClickListener unrollListener = new View.OnClickListener() 
	{
		public void onClick(View v) 
		{
			settings = getSharedPreferences(PREFS_NAME, 0);   
		    SharedPreferences.Editor editor = settings.edit();
		    
		    if(btnMoreSettings.isChecked())
		    {
		    	editor.putBoolean("unrolled", true);
				// The pivot is half the width and height in pixels, so the image turns about its
				// own centre. With setFillAfter it stays at 180 degrees after the one-second turn.
				RotateAnimation anim = new RotateAnimation(0f, 180f, btnMoreSettings.getWidth()/2, btnMoreSettings.getHeight()/2);
				anim.setInterpolator(new LinearInterpolator());
				anim.setRepeatCount(0);
				anim.setDuration(1000);
				anim.setFillAfter(true);

				// Start animating the image
				btnMoreSettings.startAnimation(anim);
		        layoutMoreSettings.setVisibility(View.VISIBLE);
		    }
		    else
		    {
		    	editor.putBoolean("unrolled", false);
				// The reverse turn runs from 180 back to 0 degrees, so the image returns to its
				// first angle when the block is collapsed.
				RotateAnimation anim = new RotateAnimation(180f, 0f, btnMoreSettings.getWidth()/2, btnMoreSettings.getHeight()/2);
				anim.setInterpolator(new LinearInterpolator());
				anim.setRepeatCount(0);
				anim.setDuration(1000);
				anim.setFillAfter(true);

				// Start animating the image
				btnMoreSettings.startAnimation(anim);
		        layoutMoreSettings.setVisibility(View.GONE);
		    }
		    editor.commit(); // Commit the edits!
		}
	};
	
	/**
	 * Stores the clicked source's flag for the current bar. The Twitter and notification boxes can
	 * also start authentication or open dialogs.
	 */
	View.OnClickListener myOptionOnClickListener = new View.OnClickListener() 
	{
		public void onClick(View v) 
		{
			
			settings = getSharedPreferences(PREFS_NAME, 0); 
			SharedPreferences.Editor editor = settings.edit();
			if(v == chkBoxSMS)
			{
				editor.putBoolean("SMSMode"+currentScrollingBarPreferences, chkBoxSMS.isChecked());				
			}
			else if(v == chkBoxRSS)
			{
				editor.putBoolean("RSSMode"+currentScrollingBarPreferences, chkBoxRSS.isChecked());				
			}
			else if(v == chkBoxEmail)
			{
				editor.putBoolean("EmailMode"+currentScrollingBarPreferences, chkBoxEmail.isChecked());				
			}
			else if(v == chkBoxTwitter)
			{
				// Twitter can be enabled only when both "token" and "tokenSecret" are stored.
				// Otherwise the box is unchecked, false is stored, and the parent activity is
				// asked to authenticate.
				if(chkBoxTwitter.isChecked())
				{
					String token = settings.getString("token", null);
					String tokenSecret = settings.getString("tokenSecret", null);
					if(token != null && tokenSecret != null)
					{
						editor.putBoolean("TwitterMode"+currentScrollingBarPreferences, true);
					}
					else
					{
						// The parent activity must be a ScrollingNotificationActivity, because the
						// cast below fails with any other host.
						chkBoxTwitter.setChecked(false);
						editor.putBoolean("TwitterMode"+currentScrollingBarPreferences, false);
						((ScrollingNotificationActivity)getParent()).authenticateOnTwitter();
					}
				}
				else
				{
					editor.putBoolean("TwitterMode"+currentScrollingBarPreferences, false);					
				}
			}
			else if(v == chkBoxNotification)
			{
				// Enabling shows the how-to dialog, which offers the accessibility settings
				// screen, and then shows the app picker created after it.
				if(chkBoxNotification.isChecked())
				{
			        AlertDialog alertDialog = new AlertDialog.Builder(GlobalSettingsTabActivity.this).create();
			        alertDialog.setMessage(getString(R.string.notificationHowTo));
			        alertDialog.setButton("OK", new DialogInterface.OnClickListener() {
			           public void onClick(DialogInterface dialog, int which) {
			          dialog.cancel();
			        }});
			        alertDialog.setButton2(getString(R.string.settings), new DialogInterface.OnClickListener() {
				           public void onClick(DialogInterface dialog, int which) {
				               startActivity(new Intent(android.provider.Settings.ACTION_ACCESSIBILITY_SETTINGS));
				        	   }});
			        alertDialog.show();

			        // Fills three parallel arrays in the order the package manager lists installed
			        // packages, so index i refers to the same package in each.
			        List<PackageInfo> packs = getPackageManager().getInstalledPackages(0);
			        int nbPackages = packs.size();
			        packageNameList = new CharSequence[nbPackages];
			        appNameList = new CharSequence[nbPackages];
			        appIdList = new int[nbPackages];
			        for(int i=0; i< nbPackages; i++) {
			            packageNameList[i] = packs.get(i).applicationInfo.packageName;
			            appNameList[i] = getApplicationName(packageNameList[i]);
			            appIdList[i] = packs.get(i).applicationInfo.uid;
			        }
			        // Pre-checks an app when its uid equals any stored uid. Matching is by uid, so
			        // packages that share a uid are checked together, and the default of -1
			        // matches no stored entry.
			        isAppChecked = new boolean[packageNameList.length];
			        int appListSize = settings.getInt("appListForNotifications_size", 0);
			        if(0 != appListSize)
			        {
				        for(int i=0; i< packageNameList.length; i++)
				        {
					        for(int j=0; j< appListSize; j++)
					        {
					        	if(appIdList[i] == settings.getInt("appIdListForNotifications_"+j, -1))
					        	{
					        		isAppChecked[i] = true;
					        		break;
					        	}
					        }
					    }
				    }

				    AlertDialog.Builder builder = new AlertDialog.Builder(GlobalSettingsTabActivity.this);
				    builder.setTitle(getString(R.string.pickAppsForNotifications));
				    builder.setMultiChoiceItems(appNameList, isAppChecked,
		    		        new DialogInterface.OnMultiChoiceClickListener() {
		    		            public void onClick(DialogInterface dialog, int which, boolean isChecked) {
		    		                // the dialog keeps isAppChecked up to date
		    		            }
		    		        });
				    // The loop bound reads the old size from settings, because the editor has not
				    // committed yet. Example: three old entries and two checked apps remove
				    // indexes 0 to 2, write 0 and 1, and store size 2.
				    builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
		    		    public void onClick(DialogInterface dialog, int id) {
		    		    	SharedPreferences settings = getSharedPreferences(PREFS_NAME, 0);
		    		    	SharedPreferences.Editor editor = settings.edit();
		    		    	for(int i=0; i<settings.getInt("appListForNotifications_size", 0); i++)	
		    		    	{
		    				    editor.remove("appListForNotifications_"+i);
		    				    editor.remove("appIdListForNotifications_"+i);
		    		    	}

		    		    	int nbChecked= 0;
		    		        // Checked apps are packed into indexes 0 to nbChecked-1 with no gaps,
		    		        // which the size key depends on.
		    		        for(int i=0; i< packageNameList.length; i++)
		    		        {
		    		        	if(isAppChecked[i])
		    		        	{
		    						editor.putString("appListForNotifications_"+nbChecked, String.valueOf(packageNameList[i]));
		    						editor.putInt("appIdListForNotifications_"+nbChecked, appIdList[i]);
		    		        		nbChecked++;
		    		        	}
		    		        }
				    	    editor.putInt("appListForNotifications_size", nbChecked);
				    	    editor.commit();
		    		        
		    		}});
				    AlertDialog alert = builder.create();
				    alert.show();
		        }
				// The flag is stored as soon as the box is clicked, whether or not the picker is
				// confirmed; closing the picker without OK keeps the previous app list.
				editor.putBoolean("notificationMode"+currentScrollingBarPreferences, chkBoxNotification.isChecked());	
			}
			editor.commit();
		}
	};

    /**
     * Filled when notifications are enabled, then read by the picker's OK callback in the same
     * order as packageNameList.
     */
    CharSequence[] appNameList;

    CharSequence[] packageNameList;

    /**
     * Holds each package's uid; the stored uids are matched against it to pre-check apps.
     */
    int[] appIdList;

	/* true if a particular list item is checked */
    boolean[] isAppChecked;
	
	/**
	 * Reloads the widgets for the chosen bar and then makes that bar current. The index is saved
	 * so onCreate reopens the same bar.
	 */
	AdapterView.OnItemSelectedListener scrollingBarSelecterListener = new AdapterView.OnItemSelectedListener() {
	    public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
	    	restorePreferences(pos);
	    	currentScrollingBarPreferences = pos;
	    	settings = getSharedPreferences(PREFS_NAME, 0); 
	    	SharedPreferences.Editor editor = settings.edit();
	    	editor.putInt("currentScrollingBarPreferences", currentScrollingBarPreferences);
	    	editor.commit();
	    }
	    
	    public void onNothingSelected(AdapterView<?> parent) {
	      // Do nothing.
	    }
	};
	
	/**
	 * Maps the position to a colour with colorOf, then tints the spinner's shown text, its
	 * background and the matching checkbox. For sources it stores both the colour int and the
	 * position; for the bar it stores only the position, per bar.
	 */
	AdapterView.OnItemSelectedListener colorListener = new AdapterView.OnItemSelectedListener() {
	    public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
	    	settings = getSharedPreferences(PREFS_NAME, 0); 
	    	SharedPreferences.Editor editor = settings.edit();
	    	
	    	// Define text color
	      	int theColor = colorOf(pos);
	    	    	
	    	// The shown text view can be absent before the spinner is laid out, so the null check
	    	// skips the tint then.
	    	TextView selectedText = (TextView)parent.getChildAt(0);
	    	if(selectedText != null)
	    	{
	        	selectedText.setTextColor(theColor);
	    	}
	        
	        if( parent == smsColorSpinner )
	        {
	        	smsColorSpinner.setBackgroundColor(theColor);
	        	chkBoxSMS.setTextColor(theColor);
	        	editor.putInt("smsTextColor", theColor);
	        	editor.putInt("smsSpinnerPos", pos);
	        }
	        else if( parent == rssColorSpinner )
	        {
	        	rssColorSpinner.setBackgroundColor(theColor);
	        	chkBoxRSS.setTextColor(theColor);
	        	editor.putInt("rssTextColor", theColor);
	        	editor.putInt("rssSpinnerPos", pos);
	        }
	        else if( parent == emailColorSpinner )
	        {
	        	emailColorSpinner.setBackgroundColor(theColor);
	        	chkBoxEmail.setTextColor(theColor);
	        	editor.putInt("emailTextColor", theColor);
	        	editor.putInt("emailSpinnerPos", pos);
	        }
	        else if( parent == twitterColorSpinner )
	        {
	        	twitterColorSpinner.setBackgroundColor(theColor);
	        	chkBoxTwitter.setTextColor(theColor);
	        	editor.putInt("twitterTextColor", theColor);
	        	editor.putInt("twitterSpinnerPos", pos);
	        }
	        else if( parent == notificationColorSpinner )
	        {
	        	notificationColorSpinner.setBackgroundColor(theColor);
	        	chkBoxNotification.setTextColor(theColor);
	        	editor.putInt("notificationTextColor", theColor);
	        	editor.putInt("notificationSpinnerPos", pos);
	        }
	        else if( parent == scrollBarColorSpinner )
	        {
	        	scrollBarColorSpinner.setBackgroundColor(theColor);
	        	editor.putInt("scrollingBarColor"+currentScrollingBarPreferences, pos);
	        }
	        editor.commit();
	    }
	    
	    public void onNothingSelected(AdapterView<?> parent) {
	      // Do nothing.
	    }
	};

	/**
	 * Spinner positions 0 to 6 map to these colours. Any other position leaves white.
	 * The service colours the bars with it too.
	 */
	static int colorOf(int pos) {
		// Example: position 3 gives rgb(153, 204, 0), and position 7 keeps this white default.
		int theColor = Color.WHITE;
		if (pos == 0)
		{
			theColor = Color.WHITE;
		}
		else if (pos == 1)
		{
			theColor = Color.rgb(51, 181, 229);
		}
		else if (pos == 2)
		{
			theColor = Color.rgb(170, 102, 204);
		}
		else if (pos == 3)
		{
			theColor = Color.rgb(153, 204, 0);
		}
		else if (pos == 4)
		{
			theColor = Color.rgb(255, 187, 51);
		}
		else if (pos == 5)
		{
			theColor = Color.rgb(255, 68, 68);
		}
		else if (pos == 6)
		{
			theColor = Color.BLACK;
		}
		return theColor;
	}

	/**
	 * On a bar other than 0, stores the checkbox state for that bar. On bar 0 the click is undone
	 * by re-checking the box and nothing is written, since onCreate already stores bar 0 as
	 * enabled.
	 */
	private View.OnClickListener chkBoxScrollingBarListener = new View.OnClickListener() 
	{
		public void onClick(View v) 
		{
			// The first bar is always enabled
			if(currentScrollingBarPreferences != 0)
			{
				settings = getSharedPreferences(PREFS_NAME, 0); 
				SharedPreferences.Editor editor = settings.edit();
				editor.putBoolean("scrollingBarChecked"+currentScrollingBarPreferences, chkBoxScrollingBar.isChecked());
				editor.commit();
			}
			else
			{
				chkBoxScrollingBar.setChecked(true);
			}
		}
	};
	
	/**
	 * Looks up the package label through the package manager and returns "(unknown)" when the
	 * package is not found.
	 */
	private String getApplicationName(CharSequence packageName) {
	    PackageManager pm =  getApplicationContext().getPackageManager();
	    ApplicationInfo ai;
	    try {
	        ai = pm.getApplicationInfo( String.valueOf(packageName), 0);
	    } catch (final PackageManager.NameNotFoundException e) {
	        ai = null;
	    }
	    final String applicationName = String.valueOf(ai != null ? pm.getApplicationLabel(ai) : "(unknown)");
	    return applicationName;
	}
}
