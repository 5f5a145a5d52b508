/*
 * Advanced settings screen that loads stored values from the SharedPreferences file PREFS_NAME
 * into seek bars, toggle buttons and a list of RSS rows, and writes each change back at once with
 * commit. RSS feeds are kept as indexed keys "RSS"+i and "isRSSActivated"+i, with their count in
 * "nbFluxRSS". The child order of layoutRss matches those indices, and the add, remove and
 * activate listeners all rely on that match. All four seek bars share onProgressChanged, which
 * stores the progress and updates a label. Erase clears every preference, empties the RSS list,
 * disables the SMS receiver component and stops the service.
 */
package com.ixladex.scrollingnotification;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

/**
 * Implementing the seek bar listener lets onCreate register this activity on all four bars, so
 * every bar change goes through onProgressChanged.
 */
public class AdvancedTabActivity extends Activity implements SeekBar.OnSeekBarChangeListener{
	
	private SeekBar scrollRssNumberBar;
	private SeekBar scrollRssUpdateTimeInterval;
	private SeekBar scrollTwitterNumberBar;
	private SeekBar scrollTwitterUpdateTimeInterval;
	
	private EditText mEditText;
	private LinearLayout layoutRss;
	private ToggleButton btnNotification;
	private ToggleButton btnSoundVibrate;
	private ToggleButton btnTouchable;
	private ToggleButton btnTimeline;
	private ToggleButton btnMentions;
	private ToggleButton btnDM;
	private ToggleButton btnFullScreen;
	private Button btnEraseSettings;
	
	/**
	 * Upper bound on stored feeds, checked by addListener against "nbFluxRSS": once five feeds are
	 * stored, further adds only show a toast.
	 */
	protected static final int NB_MAX_RSS = 5;
	/**
	 * Shared by onCreate and most listeners, several of which reassign it; addListener,
	 * removeListener, activateListener and onProgressChanged use local variables of the same name
	 * instead.
	 */
	SharedPreferences settings;
	public static final String PREFS_NAME = "MyPrefsFile";
	
	public void onCreate(Bundle savedInstanceState){
		
		super.onCreate(savedInstanceState);
		setContentView(R.layout.advanced_options_layout);
		
		// Mode 0 is Context.MODE_PRIVATE, so this preference file belongs to this application.
		settings = getSharedPreferences(PREFS_NAME, 0);
		
		layoutRss = (LinearLayout)findViewById(R.id.layoutRss);
		scrollRssNumberBar = (SeekBar)findViewById(R.id.scrollRssNumberBar);
		scrollRssUpdateTimeInterval = (SeekBar)findViewById(R.id.scrollRssUpdateTimeBar);
        mEditText = (EditText)findViewById(R.id.editTxtNewRSS);
        Button add = (Button)findViewById(R.id.btnAddNewRSS);
        
        scrollTwitterUpdateTimeInterval = (SeekBar)findViewById(R.id.scrollTwitterUpdateTimeBar);
        btnNotification = (ToggleButton)findViewById(R.id.btnNotification);
        btnTouchable = (ToggleButton)findViewById(R.id.btnTouchableScrollBar);
        btnSoundVibrate = (ToggleButton)findViewById(R.id.btnSoundVibrateNotification);
        btnEraseSettings = (Button)findViewById(R.id.btnEraseSettings);
        scrollTwitterNumberBar = (SeekBar)findViewById(R.id.scrollTwitterNumberBar);
        
        btnTimeline = (ToggleButton)findViewById(R.id.btnTimeline);
        btnMentions = (ToggleButton)findViewById(R.id.btnMentions);
        btnDM = (ToggleButton)findViewById(R.id.btnDM);
        btnFullScreen = (ToggleButton)findViewById(R.id.btnFullScreenOnly);
        
        
    	// The listener fields are initialized when the instance is constructed, before onCreate
    	// runs, so they are already non-null here.
    	add.setOnClickListener(addListener);
    	scrollRssNumberBar.setOnSeekBarChangeListener(this);
    	scrollRssUpdateTimeInterval.setOnSeekBarChangeListener(this);
    	scrollTwitterUpdateTimeInterval.setOnSeekBarChangeListener(this);
    	scrollTwitterNumberBar.setOnSeekBarChangeListener(this);
    	
    	btnNotification.setOnClickListener(notificationListener);
    	btnTouchable.setOnClickListener(touchableListener);
    	btnSoundVibrate.setOnClickListener(soundVibrateListener);
    	btnEraseSettings.setOnClickListener(eraseListener);
    	btnTimeline.setOnClickListener(timelineListener);
    	btnMentions.setOnClickListener(mentionsListener);
    	btnDM.setOnClickListener(DMListener);
    	btnFullScreen.setOnClickListener(FullScreenListener);
    	// The seek bar listener is attached first, so these calls can reach onProgressChanged with
    	// fromUser false; that refreshes the label text without rewriting the stored value.
    	scrollRssNumberBar.setProgress(settings.getInt("nbDisplayedRSS", 0));
    	scrollRssUpdateTimeInterval.setProgress(settings.getInt("rssUpdateTimeInterval", 0));
    	scrollTwitterUpdateTimeInterval.setProgress(settings.getInt("twitterUpdateTimeInterval", 0));
    	scrollTwitterNumberBar.setProgress(settings.getInt("nbDisplayedTweets", 0));
    	
    	// The second arguments are the values used when a key is absent, for example right after
    	// erase clears the file: notifications, touchable bar and timeline are on, the rest off.
    	btnNotification.setChecked(settings.getBoolean("notificationEnabled", true));
    	btnTouchable.setChecked(settings.getBoolean("touchableScrollbar", true));
    	btnSoundVibrate.setChecked(settings.getBoolean("soundVibrate", false));
    	btnTimeline.setChecked(settings.getBoolean("twitterTimelineActivated", true));
    	btnMentions.setChecked(settings.getBoolean("twitterMentionsActivated", false));
    	btnDM.setChecked(settings.getBoolean("twitterDMActivated", false));
    	btnFullScreen.setChecked(settings.getBoolean("fullScreenOnly", false));
    	
    	// Rows are added in index order, so child i of layoutRss stands for keys "RSS"+i and
    	// "isRSSActivated"+i; missing entries show as an empty, activated row.
    	for(int i=0 ; i<settings.getInt("nbFluxRSS", 0) ; i++){
    		layoutRss.addView(createNewRssLine(settings.getString("RSS"+i, ""), settings.getBoolean("isRSSActivated"+i, true)));   		
    	}
    	
    	//show the "share function" dialog until the user asks not to see it again
    	if(settings.getBoolean("ShowRssShare", true)){    		
    		// The first button only closes the dialog, so it appears again on the next onCreate;
    		// the second stores ShowRssShare as false, which skips this block from then on.
    		AlertDialog alertDialog = new AlertDialog.Builder(this).create();
    		alertDialog.setMessage(getString(R.string.shareFunction));
    		alertDialog.setButton("OK", new DialogInterface.OnClickListener() {
    		   public void onClick(DialogInterface dialog, int which) {
    		      dialog.cancel();
    		      return;
    		    }
    		});
    		alertDialog.setButton2(getString(R.string.dontShowAgain), new DialogInterface.OnClickListener() {
    			public void onClick(DialogInterface dialog, int id) {
    				SharedPreferences settings = getSharedPreferences(PREFS_NAME, 0);
    				SharedPreferences.Editor editor = settings.edit();
    				editor.putBoolean("ShowRssShare", false);
    				editor.commit();

    			}
    		});
    		alertDialog.show();
    	}
    	
	}
	//delete the settings of the user
	private View.OnClickListener eraseListener= new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			
			AlertDialog.Builder builder=new AlertDialog.Builder(AdvancedTabActivity.this);
			builder.setMessage(R.string.confirmErase)
			.setPositiveButton(R.string.confirmExit, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					
					// After clear and commit, every key reads back as its default, so "nbFluxRSS"
					// becomes 0; removing all rows keeps the list in step with that count.
					settings = getSharedPreferences(PREFS_NAME, 0);
					SharedPreferences.Editor editor = settings.edit();
					editor.clear();
					editor.commit();
					layoutRss.removeAllViews();
					
					// Sets the receiver's enabled state to disabled through PackageManager.
					// DONT_KILL_APP keeps the running process alive while the change applies.
					ComponentName comp = new ComponentName(getApplicationContext(), ScrollingNotificationSMSReceiver.class);
			        getPackageManager().setComponentEnabledSetting(comp,  PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP);
			        // Stops the notification service after its settings are gone.
			        stopService(new Intent(AdvancedTabActivity.this, ScrollingNotificationService.class));
					
				}
			}).setNegativeButton(R.string.cancelExit, new DialogInterface.OnClickListener() {	
				public void onClick(DialogInterface dialog, int id) {
					dialog.cancel();							
				}
			});
			AlertDialog alert=builder.create();
			alert.show();		
			
		}
	};
	//timeline
	private View.OnClickListener timelineListener= new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			
			// isChecked is read inside the click handler, after the toggle has already flipped, so
			// the stored value is the state now shown. The three listeners below follow the same
			// pattern for their own keys.
			settings = getSharedPreferences(PREFS_NAME, 0);
	    	SharedPreferences.Editor editor = settings.edit();
	    	editor.putBoolean("twitterTimelineActivated", btnTimeline.isChecked());
	    	editor.commit();
		}
	};
	
	//mentions
	private View.OnClickListener mentionsListener= new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			
			settings = getSharedPreferences(PREFS_NAME, 0);
	    	SharedPreferences.Editor editor = settings.edit();
	    	editor.putBoolean("twitterMentionsActivated", btnMentions.isChecked());
	    	editor.commit();
		}
	};
	//DM
	private View.OnClickListener DMListener= new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			
			settings = getSharedPreferences(PREFS_NAME, 0);
	    	SharedPreferences.Editor editor = settings.edit();
	    	editor.putBoolean("twitterDMActivated", btnDM.isChecked());
	    	editor.commit();
		}
	};
	//FullScreen
		private View.OnClickListener FullScreenListener= new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				
				settings = getSharedPreferences(PREFS_NAME, 0);
		    	SharedPreferences.Editor editor = settings.edit();
		    	editor.putBoolean("fullScreenOnly", btnFullScreen.isChecked());
		    	editor.commit();
			}
		};
	// add a new RSS to the layout 
	private View.OnClickListener addListener= new View.OnClickListener() {		
		   public void onClick(View v) {   
			   
			   // The current count is also the index of the next free slot: with RSS0 and RSS1
			   // stored, the count is 2, so the new feed goes to RSS2 and the count becomes 3.
			   SharedPreferences settings = getSharedPreferences(PREFS_NAME, 0);
			   int nbRegisteredRSS = settings.getInt("nbFluxRSS", 0);
		       
			   String input = mEditText.getText().toString();
			   // Empty text shows a toast and stores nothing; the field keeps its content.
			   if (input.equals("")) {
				   Toast.makeText(AdvancedTabActivity.this, "champ vide", Toast.LENGTH_SHORT).show();
			   }else if(nbRegisteredRSS < NB_MAX_RSS){
				   SharedPreferences.Editor editor = settings.edit();
			       mEditText.setText(""); 
			       // The new row is appended last, so its child index equals nbRegisteredRSS, the
			       // suffix of the keys written just after.
			       layoutRss.addView(createNewRssLine(input, true));
			       editor.putString("RSS"+nbRegisteredRSS, input);
			       editor.putBoolean("isRSSActivated"+nbRegisteredRSS, true);
			       editor.putInt("nbFluxRSS", (nbRegisteredRSS+1));
			       editor.commit();
			   }else{
				   Toast.makeText(AdvancedTabActivity.this, "nombre max de flux RSS atteint", Toast.LENGTH_SHORT).show();

			   }   
		   }
	  };
	  
	//remove a RSS Feed
	  private View.OnClickListener removeListener= new View.OnClickListener() {		
		   public void onClick(View v) {   
			   
			   SharedPreferences settings = getSharedPreferences(PREFS_NAME, 0);
			   SharedPreferences.Editor editor = settings.edit();
		       
			   int nbRegisteredRSS = settings.getInt("nbFluxRSS", 0);
			   // The clicked button sits inside a row, so its parent's index in layoutRss is the
			   // key suffix. It must be read before removeView, since a removed child no longer
			   // has an index.
			   int indofchild = layoutRss.indexOfChild((View) v.getParent());
			   layoutRss.removeView((View) v.getParent());
			   nbRegisteredRSS--;
			   // Shifts each later feed down one slot. Reads go to settings, not to the pending
			   // editor, so each copy sees the original values. Example: count 3, removing index
			   // 0, the count drops to 2, RSS1 moves to RSS0 and RSS2 moves to RSS1, and RSS2 is
			   // then removed.
			   for(int i=indofchild ; i<nbRegisteredRSS ; i++){
				   editor.putString("RSS"+i,settings.getString("RSS"+(i+1),"")); 
				   editor.putBoolean("isRSSActivated"+i,settings.getBoolean("isRSSActivated"+(i+1), true));
			   }
			   // After the shift the last slot holds a duplicate, so its two keys are dropped and
			   // the count is lowered to match.
			   editor.remove("RSS"+nbRegisteredRSS);
			   editor.remove("isRSSActivated"+nbRegisteredRSS);
			   editor.putInt("nbFluxRSS", (nbRegisteredRSS));
			   editor.commit();
		   
		   }
	  };
	
	//update the preferences when the "activate" button is pressed for a RSS feed
	private CompoundButton.OnCheckedChangeListener activateListener= new CompoundButton.OnCheckedChangeListener(){

		@Override
		public void onCheckedChanged(CompoundButton buttonView,	boolean isChecked) {
			
			SharedPreferences settings = getSharedPreferences(PREFS_NAME, 0);
			SharedPreferences.Editor editor = settings.edit();
			
			// The checkbox's parent row index is the key suffix. It stays aligned after removals
			// because removeListener shifts the stored keys exactly as the rows shift.
			int indexOfLayout= layoutRss.indexOfChild((View) buttonView.getParent());
			if(isChecked)
				editor.putBoolean("isRSSActivated"+indexOfLayout, true);
			else
				editor.putBoolean("isRSSActivated"+indexOfLayout, false);
			
			editor.commit();
			
		}
		
	};
	
	
	 private View.OnClickListener notificationListener= new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				
				settings = getSharedPreferences(PREFS_NAME, 0);
		    	SharedPreferences.Editor editor = settings.edit();
		    	editor.putBoolean("notificationEnabled", btnNotification.isChecked());
		    	editor.commit();
			}
	 };
	 
	 private View.OnClickListener touchableListener= new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				
				settings = getSharedPreferences(PREFS_NAME, 0);
		    	SharedPreferences.Editor editor = settings.edit();
		    	editor.putBoolean("touchableScrollbar", btnTouchable.isChecked());
		    	editor.commit();
			}
	 };
	 
	 private View.OnClickListener soundVibrateListener= new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				
				settings = getSharedPreferences(PREFS_NAME, 0);
		    	SharedPreferences.Editor editor = settings.edit();
		    	editor.putBoolean("soundVibrate", btnSoundVibrate.isChecked());
		    	editor.commit();
			}
  
	 };
	
	
	/**
	 * Stores null for both keys; in SharedPreferences, putting null for a string is equivalent to
	 * removing the key. Its public signature takes a View, as an android:onClick handler would.
	 */
	public void logout(View view){
		settings = getSharedPreferences(PREFS_NAME, 0);
    	SharedPreferences.Editor editor = settings.edit();
    	editor.putString("token", null);
    	editor.putString("tokenSecret", null);
    	editor.commit();
	}
	
	//return a new RSS line 
	private RelativeLayout createNewRssLine(String input, boolean isRssActivated){
		
		// Builds one feed row: the checkbox sits at the right edge, the remove button to its left,
		// and the feed text to the left of the button.
		final RelativeLayout relativeLayout = new RelativeLayout(this);		
		final TextView textView = new TextView(this);		
		final Button removeButton = new Button(this);	
		final CheckBox activateButton = new CheckBox(this);
		final RelativeLayout.LayoutParams txtLayoutParams = new RelativeLayout.LayoutParams(
	    		RelativeLayout.LayoutParams.WRAP_CONTENT,
	    		RelativeLayout.LayoutParams.WRAP_CONTENT);
		final RelativeLayout.LayoutParams btnActivateLayoutParams = new RelativeLayout.LayoutParams(
	    		RelativeLayout.LayoutParams.WRAP_CONTENT,
	    		RelativeLayout.LayoutParams.WRAP_CONTENT);
		final RelativeLayout.LayoutParams btnRemoveLayoutParams = new RelativeLayout.LayoutParams(
	    		RelativeLayout.LayoutParams.WRAP_CONTENT,
	    		RelativeLayout.LayoutParams.WRAP_CONTENT);
		final RelativeLayout.LayoutParams relativeLayoutParams = new RelativeLayout.LayoutParams(
	    		RelativeLayout.LayoutParams.MATCH_PARENT,
	    		RelativeLayout.LayoutParams.WRAP_CONTENT);
		
		btnActivateLayoutParams.setMargins(24, 0, 24, 0);
		btnRemoveLayoutParams.setMargins(24, 0, 24, 0);
		
		textView.setText(input);
		removeButton.setBackgroundResource(R.drawable.delete);
		// The same listener instances serve every row; they find the row from the clicked view's
		// parent, not from anything stored in the row.
		removeButton.setOnClickListener(removeListener);
		activateButton.setOnCheckedChangeListener(activateListener);
		if (isRssActivated)
			activateButton.setChecked(true);
		
		//Assign id to every widgets 
		relativeLayout.setId(1);
		activateButton.setId(2); 
		removeButton.setId(3);
		textView.setId(4);
		
		//set layout rules
		btnActivateLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, relativeLayout.getId());
		btnActivateLayoutParams.addRule(RelativeLayout.CENTER_VERTICAL);
		btnRemoveLayoutParams.addRule(RelativeLayout.LEFT_OF, activateButton.getId());
		btnRemoveLayoutParams.addRule(RelativeLayout.CENTER_VERTICAL);
		txtLayoutParams.addRule(RelativeLayout.ALIGN_LEFT, relativeLayout.getId());
		txtLayoutParams.addRule(RelativeLayout.LEFT_OF, removeButton.getId());
		txtLayoutParams.addRule(RelativeLayout.CENTER_VERTICAL);
			
		//Add views
		relativeLayout.setLayoutParams(relativeLayoutParams);
		relativeLayout.addView(activateButton, btnActivateLayoutParams);
		relativeLayout.addView(removeButton, btnRemoveLayoutParams);
		relativeLayout.addView(textView, txtLayoutParams);
	
		return relativeLayout;
	}
	
	//listener for seek bars
	@Override
	public void onProgressChanged(SeekBar seekBar, int progress,boolean fromUser) {
		// One editor per callback. It is committed at the end even when nothing was put, for
		// example when fromUser is false.
		SharedPreferences settings = getSharedPreferences(PREFS_NAME, 0);
		SharedPreferences.Editor editor = settings.edit();
		
		// The bars are told apart by reference against the fields set in onCreate.
		if(seekBar==scrollRssNumberBar){
			// Only changes made by the user are stored; progress set from code, as in onCreate,
			// just updates the label.
			if(fromUser)
				editor.putInt("nbDisplayedRSS", progress);
			TextView tv = (TextView)findViewById(R.id.txtViewRssNumber);
			// Steps 0 to 3 each pick a label resource; any other progress leaves the label
			// unchanged. For example, a stored step of 2 shows txtView15Rss. The three blocks
			// below map steps the same way.
			if(progress == 0){
				tv.setText(R.string.txtView5Rss);
			}else if(progress == 1){
				tv.setText(R.string.txtView10Rss);
			}else if(progress == 2){
				tv.setText(R.string.txtView15Rss);
			}else if(progress == 3){
				tv.setText(R.string.txtView20Rss);
			}
		}else if(seekBar==scrollRssUpdateTimeInterval){	
			
			if(fromUser)
				editor.putInt("rssUpdateTimeInterval", progress);
			TextView tv = (TextView)findViewById(R.id.txtViewRssUpdateTime);
			if(progress == 0){
				tv.setText(R.string.txtView5minRssUpdate);
			}else if(progress == 1){
				tv.setText(R.string.txtView10minRssUpdate);
			}else if(progress == 2){
				tv.setText(R.string.txtView15minRssUpdate);
			}else if(progress == 3){
				tv.setText(R.string.txtView20minRssUpdate);
			}
		}else if(seekBar==scrollTwitterUpdateTimeInterval){
			
			if(fromUser)
				editor.putInt("twitterUpdateTimeInterval", progress);
			
			TextView tv = (TextView)findViewById(R.id.txtViewTwitterUpdateTime);
			if(progress == 0){
				tv.setText(R.string.txtView5minTwitterUpdate);
			}else if(progress == 1){
				tv.setText(R.string.txtView10minTwitterUpdate);
			}else if(progress == 2){
				tv.setText(R.string.txtView15minTwitterUpdate);
			}else if(progress == 3){
				tv.setText(R.string.txtView20minTwitterUpdate);
			}
		}else if(seekBar==scrollTwitterNumberBar){	
			
			if(fromUser)
				editor.putInt("nbDisplayedTweets", progress);
			
			TextView tv = (TextView)findViewById(R.id.txtViewTwitterNumber);
			if(progress == 0){
				tv.setText(R.string.txtView5Tweets);
			}else if(progress == 1){
				tv.setText(R.string.txtView10Tweets);
			}else if(progress == 2){
				tv.setText(R.string.txtView15Tweets);
			}else if(progress == 3){
				tv.setText(R.string.txtView20Tweets);
			}
		}
		// commit writes synchronously on the UI thread and runs on every progress step, not only
		// when the drag ends.
		editor.commit();
		
	}
	
	/**
	 * Both tracking callbacks are empty because saving already happens in onProgressChanged.
	 */
	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {}
	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {}

}
