package com.ixladex.scrollingnotification;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Vibrator;
import android.telephony.SmsMessage;
import android.util.Log;

/**
 * Broadcast Receiver dédié à la réception des SMS / MMS. 
 * Intercepte les nouveaux messages entrants et transmet au service de notification déffilant une alerte
 * contenant le message et l'émetteur
 */
public class ScrollingNotificationSMSReceiver extends BroadcastReceiver
{
	/**
	 * Nombre de barres de notification maximum
	 */
	public static final int NB_BARS = 4;
	
	/**
	 * SharedPreference Name
	 */
	public static final String PREFS_NAME = "MyPrefsFile";
	
	private int SMSMode = 0;
	
	/**
	 * Méthode de traitement du message reçu 
	 * Vérifie que le mode SMS est activé sur au moins une barre, réceptionne le message et son émetteur,
	 * joue éventuellement une alerte sonore ou vibrante.
	 * L'ensemble des paramètres est ensuite mise dans une Intent et transmis au Service.  
	 */
	@Override
	public void onReceive(Context context, Intent intent)
	{
		SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, 0);
		boolean SMSMode = false ;
		for(int i=0; i<NB_BARS; i++)
		{
			boolean defaultValue = false;
			if(i==0)
				defaultValue = true;
			
			if(settings.getBoolean("SMSMode"+i, defaultValue))
				SMSMode=true;
			
		}
		if(SMSMode)
		{
			//---get the SMS message passed in---
			Bundle bundle = intent.getExtras();        

			final StringBuilder strMessage = new StringBuilder();
			SmsMessage[] msgs = null;

			if (bundle != null)
			{
				//---retrieve the SMS message received---
				Object[] pdus = (Object[]) bundle.get("pdus");
				msgs = new SmsMessage[pdus.length];
				
				final SmsMessage sms = SmsMessage.createFromPdu((byte[])pdus[0]);
        
				final String msgSender = sms.getOriginatingAddress(); 

				for (int i=0; i<pdus.length; i++)
				{
					msgs[i] = SmsMessage.createFromPdu((byte[])pdus[i]);        
			

					strMessage.append(msgs[i].getMessageBody().toString());
				}        

				// Activation of the vibreur ?
				boolean soundVibrate = settings.getBoolean("soundVibrate", false);
				if(soundVibrate)
				{
					// Get the sound mode of the mobile
					AudioManager audio = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
					switch (audio.getRingerMode()) 
					{
						case AudioManager.RINGER_MODE_SILENT:
							Log.i("MyApp","Silent mode");
							break;
						case AudioManager.RINGER_MODE_VIBRATE:
							// Alert Vibreur
							Vibrator vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
							vibrator.vibrate(500);
							break;
						case AudioManager.RINGER_MODE_NORMAL:
							// Alert Son
							Uri notification = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
							Ringtone r = RingtoneManager.getRingtone(context, notification);
							r.play();
							break;
					}
				}

				final Intent admin = new Intent(context, ScrollingNotificationService.class);
				
				admin.putExtra("com.ixladex.scrollingnotification.notificationType", "newSMS");
				admin.putExtra("com.ixladex.scrollingnotification.newMessage",strMessage.toString());
				admin.putExtra("com.ixladex.scrollingnotification.newMessageSender",msgSender);

				context.startService(admin);

			}
		}
	}
	
	
}
