/*
 * Hosts three tabs (global settings, advanced settings, about), wires the Apply and Stop buttons
 * to the notification service, and runs a two-step Twitter OAuth sign-in. authenticateOnTwitter
 * starts OAuthAuthorizeTask, which gets a request token, saves it in the "MyPrefsFile" preferences
 * and opens the browser on the authorization page. When the browser comes back through the
 * callback scheme, onResume reloads that request token into mConsumer and passes the verifier to
 * RetrieveAccessTokenTask, which stores the access token. Both tasks return an exception name on
 * failure, which onPostExecute turns into a toast and a TwitterMode flag for the current bar.
 */
package com.ixladex.scrollingnotification;

import android.app.AlertDialog;
import android.app.TabActivity;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TabHost;
import android.widget.Toast;

import oauth.signpost.OAuthConsumer;
import oauth.signpost.OAuthProvider;
import oauth.signpost.basic.DefaultOAuthProvider;
import oauth.signpost.commonshttp.CommonsHttpOAuthConsumer;
import oauth.signpost.exception.OAuthCommunicationException;
import oauth.signpost.exception.OAuthExpectationFailedException;
import oauth.signpost.exception.OAuthMessageSignerException;
import oauth.signpost.exception.OAuthNotAuthorizedException;

import winterwell.jtwitter.OAuthSignpostClient;

/**
 * Activité parente centralisant le lancement ou l'arret du service de notification défilant
 */
public class ScrollingNotificationActivity extends TabActivity
{
	/**
	 * Values kept under the "notificationMode" preference; startListener compares the stored value
	 * with SMSMode, which is also the default when the key is absent.
	 */
	private int SMSMode = 0;
	private int RSSMode = 1;
	private int emailMode = 2;
	
	private OAuthSignpostClient oauthClient;
 
	private static final String TAG = "Twitter Log";
	// Twitter API & keys
	private static final String CALLBACK_SCHEME = "scrolling-notification-oauth-twitter";
	/**
	 * Given to retrieveRequestToken so the provider sends the browser back to this scheme, which
	 * onResume checks before finishing the sign-in.
	 */
	private static final String CALLBACK_URL = CALLBACK_SCHEME + "://callback";
	private static final String TWITTER_REQUEST_TOKEN_URL = "http://api.twitter.com/oauth/request_token";
	private static final String TWITTER_ACCESS_TOKEN_URL = "http://api.twitter.com/oauth/access_token";
	private static final String TWITTER_AUTHORIZE_URL = "http://api.twitter.com/oauth/authorize";
	/**
	 * Used only to build mConsumer, which signs both the request-token and access-token calls.
	 */
	static final String CONSUMER_KEY = "YOUR_CONSUMER_KEY";
	static final String CONSUMER_SECRET = "YOUR_CONSUMER_SECRET";
	/**
	 * Shared by onResume and both tasks: it holds the request token after the first task, then the
	 * access token after the second.
	 */
	private OAuthConsumer mConsumer;
	private OAuthProvider mProvider;
	
	/**
	 * Same name as the constant in the SMS receiver and share activity, so all three read and
	 * write one preferences store.
	 */
	public static final String PREFS_NAME = "MyPrefsFile";
	
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Must run before setContentView; requesting a window feature after content is set throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.main);
           
        
        // Creation des onglets
        TabHost tabHost = getTabHost();
        
        // Premier onglet : parametres globaux
        TabHost.TabSpec globalSettingsSpec = tabHost.newTabSpec(getString(R.string.tabSettings));
        globalSettingsSpec.setIndicator(getString(R.string.tabSettings),getResources().getDrawable(R.drawable.global_settings));
        Intent globalSettingsIntent = new Intent(this, GlobalSettingsTabActivity.class);
        // Each tab runs its own activity; getCurrentActivity in the task callbacks returns
        // whichever of these is showing.
        globalSettingsSpec.setContent(globalSettingsIntent);
        
        // Second onglet : parametres avancés
        TabHost.TabSpec advancedSpec = tabHost.newTabSpec(getString(R.string.advancedsettings));
        advancedSpec.setIndicator(getString(R.string.advancedsettings),getResources().getDrawable(R.drawable.advanced_ics));
        Intent advancedIntent = new Intent(this, AdvancedTabActivity.class);
        advancedSpec.setContent(advancedIntent);
        
        // Troisième onglets : à propos 
        TabHost.TabSpec aboutSpec = tabHost.newTabSpec(getString(R.string.tabAbout));
        aboutSpec.setIndicator(getString(R.string.tabAbout),getResources().getDrawable(R.drawable.about));
        Intent aboutIntent = new Intent(this, AboutTabActivity.class);
        aboutSpec.setContent(aboutIntent);
        
        
        // ajout des onglets
        tabHost.addTab(globalSettingsSpec); 
        tabHost.addTab(advancedSpec); 
        tabHost.addTab(aboutSpec);
        
        // Affectation des boutons 
        final Button start = (Button) findViewById(R.id.btnApply);
        final Button stop = (Button) findViewById(R.id.btnStop);
        start.setOnClickListener(startListener);
        stop.setOnClickListener(stopListener);
        
        // Consumer and provider exist only after onCreate, so authenticateOnTwitter and onResume
        // depend on it having run first.
        mConsumer = new CommonsHttpOAuthConsumer(CONSUMER_KEY,
				CONSUMER_SECRET);
		mProvider = new DefaultOAuthProvider(TWITTER_REQUEST_TOKEN_URL,
				TWITTER_ACCESS_TOKEN_URL,
				TWITTER_AUTHORIZE_URL);
      
    }// fin OnCreate
    
    /**
	 * Forces the user to authorize the application and returns the user to the
	 * app once they have.
	 */
    public void authenticateOnTwitter()
	{
		Log.d("Twitter", "onCreate. Not Authenticated Yet ");
		// The token request goes over the network, so it runs in an AsyncTask off the UI thread.
		new OAuthAuthorizeTask().execute();
	}
    
 // Call AuthorizedTask to Finish
 	@Override
 	protected void onResume() {
 		super.onResume();
 		Log.d(TAG, "onResume GlobalSettings");
 			
 			// Only an intent carrying a data URI can be the browser's return from the
 			// authorization page.
 			if(getIntent()!=null&&getIntent().getData()!=null)
 			{
 				Log.d(TAG, "intent: " + getIntent());
 				Uri uri = getIntent().getData();
 				if (uri != null
 						&& uri.getScheme().equals(CALLBACK_SCHEME)) {
 					// use the parameter your API exposes for the verification
 					// token

 					SharedPreferences settings = getSharedPreferences(PREFS_NAME, 0);
 					String requestToken = settings.getString("request_token",null);
 					String requestSecret = settings.getString("request_token_secret",null);
 					// The request token is read back from preferences rather than kept in
 					// mConsumer, so the exchange still works on an activity instance created after
 					// the browser returned.
 					if(requestToken!=null && requestSecret!=null)
 					{
 						mConsumer.setTokenWithSecret(requestToken,requestSecret);
 						// Removing the stored request token before exchanging means a later
 						// onResume with the same intent finds no token and does not run the
 						// exchange again.
 						settings.edit().remove("request_token").remove("request_token_secret").commit();
 						// The provider appends oauth_verifier to the callback URL; it proves the
 						// user approved the request token.
 						String verifier = uri.getQueryParameter("oauth_verifier");
 						new RetrieveAccessTokenTask().execute(verifier);
 					}
 				}
 			}
 	}
    
    /**
	 * Get the token for the user, it will be kept on the shared preferences and used
	 * most of the Twitter calls.
	 * 
	 */
	class OAuthAuthorizeTask extends AsyncTask<Void, Void, String> {
	
		/**
		 * Retrieve the OAuth Request Token and present a browser to the user to authorize the token.
		 */
		@Override
		protected String doInBackground(Void... params) {
			String error = null;
			try {
				// Signs the request with the consumer key, stores the returned request token and
				// secret inside mConsumer, and returns the authorization URL that carries
				// CALLBACK_URL.
				String url = mProvider.retrieveRequestToken(mConsumer,CALLBACK_URL);
				SharedPreferences settings = getSharedPreferences(PREFS_NAME, 0);
			    SharedPreferences.Editor editor = settings.edit();
			    // Saved here because onResume needs the same request token once the user returns
			    // from the browser.
			    editor.putString("request_token", mConsumer.getToken());
			    editor.putString("request_token_secret", mConsumer.getTokenSecret());
			    editor.commit();
				Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
				// The browser is opened from the background thread; on success nothing further
				// happens until the callback reaches onResume.
				i.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
				startActivity(i);
			}
			catch ( OAuthMessageSignerException e) {
				// Each catch keeps only the exception's class name, which becomes the toast text;
				// a null result means success.
				error = "OAuthMessageSignerException" ;
				e.printStackTrace();
			}
			catch ( OAuthNotAuthorizedException e) {
				error = "OAuthNotAuthorizedException" ;
				e.printStackTrace();
			}
			catch ( OAuthExpectationFailedException e) {
				error = "OAuthExpectationFailedException";
				e.printStackTrace();
			}
			catch ( OAuthCommunicationException e) {
				error = "OAuthCommunicationException";
				e.printStackTrace();
			}
			return error;
	 
		}
		
		@Override
		protected void onPostExecute(String result)
		{
			super.onPostExecute(result);
			SharedPreferences settings = getSharedPreferences(PREFS_NAME, 0);
		    SharedPreferences.Editor editor = settings.edit();
			// Only failure is handled here; success leaves the Twitter setting untouched until the
			// access token arrives.
			if(result!=null)
			{
				Toast.makeText(ScrollingNotificationActivity.this, result, Toast.LENGTH_LONG).show();
				// Twitter Error
				if(getCurrentActivity().getClass().equals(GlobalSettingsTabActivity.class))
					((GlobalSettingsTabActivity)getCurrentActivity()).chkBoxTwitter.setChecked(false);
				
				// The key is suffixed with the current bar index, e.g.
				// currentScrollingBarPreferences = 2 gives "TwitterMode2"; a missing index
				// defaults to bar 0.
				editor.putBoolean("TwitterMode"+settings.getInt("currentScrollingBarPreferences", 0), false);
			 	editor.commit();
			 	Log.d(TAG, " OAuthAuthorizedTask Failed");
			}
		}
	}
	
	class RetrieveAccessTokenTask extends AsyncTask<String, Void, String> {

		/**
		 * Retrieve the access token and persist it in the shared preferences.
		 */
		@Override
		protected String doInBackground(String... params)
		{
			String error = null;
			String oauthVerifier = params[0];
			try {
				// Uses the request token already in mConsumer plus the verifier, and replaces it
				// in mConsumer with the access token and secret.
				mProvider.retrieveAccessToken(mConsumer, oauthVerifier);
				final String token = mConsumer.getToken();
				final String tokenSecret = mConsumer.getTokenSecret();
				mConsumer.setTokenWithSecret(token, tokenSecret);
				SharedPreferences settings = getSharedPreferences(
						PREFS_NAME, 0);
				SharedPreferences.Editor editor = settings.edit();
				// Stored under keys distinct from the request-token keys, so the two never
				// overwrite each other.
				editor.putString("token", token);
				editor.putString("tokenSecret", tokenSecret);
				editor.commit();
	 
			} catch (OAuthMessageSignerException e) {
				error = "OAuthMessageSignerException";
				e.printStackTrace();
			} catch (OAuthNotAuthorizedException e) {
				error = "OAuthNotAuthorizedException";
				e.printStackTrace();
			} catch (OAuthExpectationFailedException e) {
				error = "OAuthExpectationFailedException";
				e.printStackTrace();
			} catch (OAuthCommunicationException e) {
				error = "OAuthCommunicationException";
				e.printStackTrace();
			}
			return error;
		}
		
		@Override
		protected void onPostExecute(String result)
		{
			super.onPostExecute(result);
			SharedPreferences settings = getSharedPreferences(PREFS_NAME, 0);
		    SharedPreferences.Editor editor = settings.edit();
			// On failure the current bar's TwitterMode is cleared and the checkbox unchecked; on
			// success both are set to true.
			if(result!=null)
			{
				Toast.makeText(ScrollingNotificationActivity.this, result, Toast.LENGTH_LONG).show();
				// Twitter Error
				if(getCurrentActivity().getClass().equals(GlobalSettingsTabActivity.class))
					((GlobalSettingsTabActivity)getCurrentActivity()).chkBoxTwitter.setChecked(false);
				editor.putBoolean("TwitterMode"+settings.getInt("currentScrollingBarPreferences", 0), false);
			 	editor.commit();
			}
			else
			{							
				// Twitter checkbox is checked
				if(getCurrentActivity().getClass().equals(GlobalSettingsTabActivity.class))
					((GlobalSettingsTabActivity)getCurrentActivity()).chkBoxTwitter.setChecked(true);
				editor.putBoolean("TwitterMode"+settings.getInt("currentScrollingBarPreferences", 0), true);
			 	editor.commit();
			}
		}
	}
     
    /**
     * Gestionnaire d'écoute du bouton "Appliquer". Lance le service de notifications
     * et active en cas de besoin le BroadCastReceiver dédié à la réception des nouveaux SMS/MMS
     */
    private View.OnClickListener startListener = new View.OnClickListener()
    {
    	/**
    	 * Lance le service d'affichage défilant. Active le BroatcastReceiver en fonction du mode de notification
    	 * choisi (defilant ou pop up)
    	 */
		@Override
		public void onClick(View v) {	
			
			SharedPreferences settings = getSharedPreferences(PREFS_NAME, 0);
			
			// An unset mode counts as SMS mode, so a fresh install enables the SMS receiver on
			// Apply.
			final int mode = settings.getInt("notificationMode", SMSMode);
			// Récepteur de SMS activé si mode de notification est défilant
			if(mode == SMSMode)
			{
				ComponentName receiver = new ComponentName(getApplicationContext(), ScrollingNotificationSMSReceiver.class);
				PackageManager pm = getPackageManager();
	
				// Enabling the receiver component lets incoming SMS broadcasts reach it; other
				// modes leave its enabled state as it was. DONT_KILL_APP keeps the app process
				// running after the change.
				pm.setComponentEnabledSetting(receiver,
						PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
						PackageManager.DONT_KILL_APP);
			}

			
			final Intent admin = new Intent(ScrollingNotificationActivity.this, ScrollingNotificationService.class);
				
			// Marks this start request as coming from the Apply button, distinct from the "newSMS"
			// requests sent by the receiver.
			admin.putExtra("com.ixladex.scrollingnotification.applypushed", true);

			// If the service is already running, this delivers the intent to it again rather than
			// creating a second instance.
			startService(admin);
		}
    	
    };
    
    /**
     * Gestionnaire d'écoute du bouton "Stop". Permet l'arret du service de notifications
     * et desactive le Broadcast Receiver dédié à la réception des nouveaux SMS/MMS
     */
    private View.OnClickListener stopListener = new View.OnClickListener()
    {
		@Override
		public void onClick(View v) {
			
			// Do you really quit the application? 
			AlertDialog.Builder builder = new AlertDialog.Builder(ScrollingNotificationActivity.this);
			// setCancelable(false) means the back key cannot dismiss the dialog; only the two
			// buttons close it.
			builder.setMessage(R.string.exitText)
			       .setCancelable(false)
			       .setPositiveButton(R.string.confirmExit, new DialogInterface.OnClickListener() {
			           public void onClick(DialogInterface dialog, int id) {
			        	   // Desactivate the SMS Receiver
			        	 	ComponentName receiver = new ComponentName(getApplicationContext(), ScrollingNotificationSMSReceiver.class);
			   				PackageManager pm = getPackageManager();
			   				// Disabling the receiver stops SMS broadcasts from restarting the
			   				// service after exit.
			   				pm.setComponentEnabledSetting(receiver,PackageManager.COMPONENT_ENABLED_STATE_DISABLED,PackageManager.DONT_KILL_APP);
			   				
			   				// Stop the service
							stopService(new Intent(ScrollingNotificationActivity.this, ScrollingNotificationService.class));
							// The service is stopped before the activity finishes, so no
							// notification keeps running once the user confirms.
							finish();
			           }
			       })
			       .setNegativeButton(R.string.cancelExit, new DialogInterface.OnClickListener() {
			           public void onClick(DialogInterface dialog, int id) {
			                // Cancelling only closes the dialog; the service and receiver keep
			                // their current state.
			                dialog.cancel();
			           }
			       });
			AlertDialog alert = builder.create();
			alert.show();
		}
    	
    };

    
    
    
}
