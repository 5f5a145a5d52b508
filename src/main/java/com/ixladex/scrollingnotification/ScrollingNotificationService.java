/*
 * Keeps a set of overlay bars that scroll incoming SMS, RSS titles, tweets and other apps'
 * notifications at the top or bottom of the screen. Each onStartCommand call carries requests in
 * its extras: rebuild the bars after the settings are applied, deliver one SMS or the
 * accessibility service's queued notifications, fetch feeds or tweets on an alarm, or check a bar.
 * Items reach the bars through dispatch, display and show. A check then runs each second for each
 * showing bar: it opens a popup on a touch, carries out the popup's choice, and repeats the bar or
 * takes it down once its text has scrolled off. The per-bar arrays share one index and are changed
 * only from main-thread callbacks: service calls, Handler runnables, view listeners and AsyncTask
 * results.
 */
package com.ixladex.scrollingnotification;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ContentValues;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.PixelFormat;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.IBinder;
import android.provider.ContactsContract;
import android.telephony.SmsManager;
import android.util.Xml;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.Toast;

import com.ixladex.scrollingnotification.util.Article;

import org.xmlpull.v1.XmlPullParser;

import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import winterwell.jtwitter.OAuthSignpostClient;
import winterwell.jtwitter.Twitter;

/**
 * Service des barres défilantes. Chaque barre est une HUDView ajoutée au WindowManager tant qu'elle a
 * quelque chose à montrer. Les SMS, flux RSS, tweets et notifications des autres applications y sont
 * envoyés selon les préférences de chaque barre.
 */
public class ScrollingNotificationService extends Service
{
	/**
	 * Name of the shared preferences file the service reads its settings from; the tests open the
	 * same file.
	 */
	public static final String PREFS_NAME = "MyPrefsFile";
	/**
	 * Prefix of every intent extra key the service reads or puts, such as EXTRA +
	 * "notificationType".
	 */
	private static final String EXTRA = "com.ixladex.scrollingnotification.";
	private static final int NB_BARS = ScrollingNotificationSMSReceiver.NB_BARS;

	// Types of notifications, as HUDView numbers them
	private static final int EXAMPLE_TYPE = -1;
	private static final int SMS_TYPE = 0;
	private static final int RSS_TYPE = 1;
	private static final int TWITTER_TYPE = 2;
	private static final int NOTIFICATION_TYPE = 3;

	/** "repeatNumber" 3 repeats endlessly */
	private static final int INFINITE_REPEAT = 3;
	/**
	 * Height of each bar window in density-independent pixels; barHeight converts it to pixels.
	 */
	private static final int BAR_HEIGHT_DP = 32;
	private static final int STATUS_NOTIFICATION_ID = 1;
	/**
	 * Request codes that keep the RSS and Twitter alarm PendingIntents apart.
	 */
	private static final int RSS_ALARM = 1;
	private static final int TWITTER_ALARM = 2;
	/**
	 * Incoming SMS ids are looked up here, and the popup's mark-as-read updates the same rows.
	 */
	private static final Uri SMS_INBOX = Uri.parse("content://sms/inbox");

	private SharedPreferences settings;
	private WindowManager windowManager;
	/**
	 * Created with the service on the main thread, so the checks and repeats it posts run there.
	 */
	private final Handler handler = new Handler();
	private final HUDView[] bars = new HUDView[NB_BARS];
	/**
	 * The open popup of each bar, or null; a bar has at most one.
	 */
	private final PopupView[] popups = new PopupView[NB_BARS];
	/** true while bar i has something to show, even when full screen only keeps it off the screen */
	private final boolean[] showing = new boolean[NB_BARS];
	/**
	 * Repeats already run since the bar last came up with a fresh item; display resets it.
	 */
	private final int[] repeatsDone = new int[NB_BARS];
	/**
	 * Kept per bar so removeCallbacks cancels exactly what was posted: a check reposts itself each
	 * second while its bar shows, and a repeat brings a bar back after its gap.
	 */
	private final Runnable[] checks = new Runnable[NB_BARS];
	private final Runnable[] repeats = new Runnable[NB_BARS];
	/**
	 * Zero-size window that only listens for system UI visibility; it exists only if full screen
	 * only mode was on when the bars were built.
	 */
	private View fullScreenDetector;
	private boolean fullScreen = false;

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		settings = getSharedPreferences(PREFS_NAME, 0);
		windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
		// The bars exist from creation on, so takeDown and removeBars in later calls find a view
		// in every slot.
		createBars();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// A sticky restart after the process was killed brings a null intent, and nothing is
		// pending then.
		if (intent == null)
			return START_STICKY;

		// The bars are rebuilt so new speed, colour and transparency settings take effect. Each
		// bar in use then shows the example text, both alarms are re-armed with the new intervals,
		// and feeds and tweets are fetched at once rather than after the first period.
		if (intent.getBooleanExtra(EXTRA + "applypushed", false)) {
			removeBars();
			createBars();
			showStatusNotification();
			for (int i = 0; i < NB_BARS; i++) {
				if (isInUse(i))
					display(i, getString(R.string.txtNotificationExample), null, EXAMPLE_TYPE, -1, "", "", null);
			}
			armAlarm(RSS_ALARM, "updateRSS", settings.getInt("rssUpdateTimeInterval", 0));
			armAlarm(TWITTER_ALARM, "updateTwitter", settings.getInt("twitterUpdateTimeInterval", 0));
			updateRSS();
			updateTwitter();
		}

		// These requests are handled after any rebuild, so their items land on the new bars.
		String type = intent.getStringExtra(EXTRA + "notificationType");
		if ("newSMS".equals(type)) {
			newSMS(intent.getStringExtra(EXTRA + "newMessageSender"), intent.getStringExtra(EXTRA + "newMessage"));
		} else if ("newNotification".equals(type)) {
			newNotifications();
		} else if ("updateRSS".equals(type)) {
			updateRSS();
		} else if ("updateTwitter".equals(type)) {
			updateTwitter();
		}

		// The extra names the bar by suffix: "checkifentirelyscrolled2" asks for an immediate
		// check of bar 2.
		for (int i = 0; i < NB_BARS; i++) {
			if (intent.getBooleanExtra(EXTRA + "checkifentirelyscrolled" + i, false))
				check(i);
		}
		return START_STICKY;
	}

	@Override
	public void onDestroy() {
		removeBars();
		// A null type still matches the armed PendingIntent, because intent matching ignores
		// extras; both the alarm and the PendingIntent itself are cancelled.
		for (int code : new int[] { RSS_ALARM, TWITTER_ALARM }) {
			PendingIntent alarm = alarmIntent(code, null);
			((AlarmManager) getSystemService(ALARM_SERVICE)).cancel(alarm);
			alarm.cancel();
		}
		((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).cancel(STATUS_NOTIFICATION_ID);
		Toast.makeText(this, R.string.local_service_stopped, Toast.LENGTH_SHORT).show();
		super.onDestroy();
	}

	private boolean isInUse(int i) {
		// Bar 0 is always in use; any other bar is in use only once its scrollingBarChecked
		// setting is on.
		return i == 0 || settings.getBoolean("scrollingBarChecked" + i, false);
	}

	/** Bar i is in use and its mode key ("SMSMode", "RSSMode", ...) is on; SMS is on by default on bar 0. */
	private boolean takes(int i, String modeKey) {
		return isInUse(i) && settings.getBoolean(modeKey + i, i == 0 && modeKey.equals("SMSMode"));
	}

	/**
	 * One HUDView per bar, with its speed, transparency and colour. The transparency setting 0..10 is a
	 * background alpha of 0..250, so the default 4 gives HUDView's own default of 100.
	 */
	private void createBars() {
		for (int i = 0; i < NB_BARS; i++) {
			final int index = i;
			bars[i] = new HUDView(this);
			bars[i].setSmsScrollSpeed(settings.getInt("scrollSpeed" + i, 1));
			bars[i].setAlpha(settings.getInt("transparency" + i, 4) * 25);
			bars[i].setBarColor(GlobalSettingsTabActivity.colorOf(settings.getInt("scrollingBarColor" + i, 6)));
			// Reposts itself each second while the bar shows; hide ends it by clearing showing and
			// removing the callback.
			checks[i] = new Runnable() {
				public void run() {
					check(index);
					if (showing[index])
						handler.postDelayed(this, 1000);
				}
			};
			repeats[i] = new Runnable() {
				public void run() {
					show(index);
				}
			};
		}
		// This setting is read here once per rebuild, so the detector follows the value stored at
		// the last apply.
		if (settings.getBoolean("fullScreenOnly", false)) {
			// The global system UI visibility tells whether the app in front is full screen
			fullScreenDetector = new View(this);
			fullScreenDetector.setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener() {
				public void onSystemUiVisibilityChange(int visibility) {
					// Each change re-evaluates every bar's window without touching its items or
					// scroll position.
					fullScreen = (visibility & View.SYSTEM_UI_FLAG_FULLSCREEN) != 0;
					for (int i = 0; i < NB_BARS; i++)
						updateWindow(i);
				}
			});
			// The window is 0 by 0, not focusable and not touchable, so it takes no input from the
			// app in front.
			windowManager.addView(fullScreenDetector, new WindowManager.LayoutParams(0, 0,
					WindowManager.LayoutParams.TYPE_SYSTEM_ALERT, WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
							| WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE, PixelFormat.TRANSLUCENT));
		}
	}

	private void removeBars() {
		for (int i = 0; i < NB_BARS; i++) {
			// Each open popup is closed with its pending intent cancelled and its slot cleared
			// before its bar comes down.
			if (popups[i] != null) {
				popups[i].cancelPendingIntent();
				windowManager.removeView(popups[i]);
				popups[i] = null;
			}
			takeDown(i);
		}
		if (fullScreenDetector != null) {
			windowManager.removeView(fullScreenDetector);
			fullScreenDetector = null;
		}
		// A new detector starts from not full screen until its first callback.
		fullScreen = false;
	}

	/**
	 * Puts an item on bar i: a bar not showing gets it as its only item and comes up, a bar showing adds it.
	 */
	private void display(int i, String text, URL url, int type, int smsId, String description,
			String contactNumber, String contactName) {
		// A showing bar keeps what it scrolls and appends the new item.
		if (showing[i]) {
			bars[i].addToNotificationToBeDisplayed(text, url, type, smsId, description, contactNumber, contactName);
		} else {
			// A bar that is down, or waiting out a repeat gap, drops the pending repeat and starts
			// over from this item with a repeat count of 0.
			handler.removeCallbacks(repeats[i]);
			bars[i].setNotificationToBeDisplayed(text, url, type, smsId, description, contactNumber, contactName);
			bars[i].resetScrollPosition();
			repeatsDone[i] = 0;
			show(i);
		}
	}

	/** Puts an item on every bar that takes that source. */
	private void dispatch(String modeKey, String text, URL url, int type, int smsId, String description,
			String contactNumber, String contactName) {
		for (int i = 0; i < NB_BARS; i++) {
			if (takes(i, modeKey))
				display(i, text, url, type, smsId, description, contactNumber, contactName);
		}
	}

	private void show(int i) {
		showing[i] = true;
		updateWindow(i);
		// Removing the check first keeps a single pending check when show is called on a bar that
		// is already showing.
		handler.removeCallbacks(checks[i]);
		handler.postDelayed(checks[i], 1000);
	}

	private void hide(int i) {
		showing[i] = false;
		updateWindow(i);
		handler.removeCallbacks(checks[i]);
	}

	/** The bar's items are cleared and the bar comes down. */
	private void takeDown(int i) {
		// The pending repeat is dropped so that the bar does not come back after its gap. Touch
		// and scrolling are reset so that the next item starts untouched and moving.
		handler.removeCallbacks(repeats[i]);
		bars[i].resetNotification();
		bars[i].resetScrollPosition();
		bars[i].setIsTouched(false);
		bars[i].setScrollingEnabled(true);
		hide(i);
	}

	/** Adds bar i to the screen or removes it, as showing and full screen only say. */
	private void updateWindow(int i) {
		HUDView bar = bars[i];
		// A bar wants a window while it shows, unless full screen only is set and the app in front
		// is not full screen.
		boolean wanted = showing[i] && (fullScreen || !settings.getBoolean("fullScreenOnly", false));
		// Adding only without a parent and removing only with one keeps repeated calls from adding
		// or removing the bar twice.
		if (wanted && bar.getParent() == null) {
			boolean top = settings.getBoolean("position" + i, true);
			// Bars on the same edge stack: take the first free slot, looking again from the first bar after each
			// taken one
			int slot = 0;
			// j = -1 becomes 0 after the increment, so bars already passed are checked again
			// against the new slot. For example, one same-edge bar holds slot 1 and a later bar
			// holds slot 0. The scan moves to slot 1 at the later bar, restarts, moves to slot 2
			// at the earlier bar and settles there. Without the restart it would stop at slot 1.
			for (int j = 0; j < NB_BARS; j++) {
				if (j != i && bars[j].getParent() != null && settings.getBoolean("position" + j, true) == top
						&& bars[j].emplacementOccupied == slot) {
					slot++;
					j = -1;
				}
			}
			// Stored on the bar so that the slot search for other bars and the popup's offset can
			// find it.
			bar.emplacementOccupied = slot;
			// FLAG_LAYOUT_IN_SCREEN lays the window out against the whole screen, ignoring
			// decorations such as the status bar.
			int flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN;
			// With touchableScrollbar off, touches pass through the bar to the window under it.
			if (!settings.getBoolean("touchableScrollbar", true))
				flags |= WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE;
			WindowManager.LayoutParams params = new WindowManager.LayoutParams(WindowManager.LayoutParams.MATCH_PARENT,
					barHeight(), WindowManager.LayoutParams.TYPE_SYSTEM_ALERT, flags, PixelFormat.TRANSLUCENT);
			params.gravity = top ? Gravity.TOP : Gravity.BOTTOM;
			// Gravity makes y an offset from the chosen edge: at density 2, slot 2 lies 2 * 64 =
			// 128 pixels in.
			params.y = slot * barHeight();
			windowManager.addView(bar, params);
		} else if (!wanted && bar.getParent() != null) {
			windowManager.removeView(bar);
			// -1 equals no slot, so a removed bar blocks none.
			bar.emplacementOccupied = -1;
		}
	}

	private int barHeight() {
		// Truncated to whole pixels: density 1.5 gives 48 and density 2.625 gives 84.
		return (int) (BAR_HEIGHT_DP * getResources().getDisplayMetrics().density);
	}

	/**
	 * The check of bar i: carries out what its popup says, opens a popup on a touched item, and repeats or
	 * takes down the bar once everything has scrolled.
	 */
	private void check(int i) {
		HUDView bar = bars[i];
		PopupView popup = popups[i];
		// While a popup is open, the check does nothing else for this bar: it opens no new popup
		// and does not repeat the bar or take it down.
		if (popup != null) {
			// The popup is acted on only once it is deleted or asked to stop the bar; until then
			// it stays open and each check looks again.
			if (popup.getDeleted() || popup.stopScrollingBar()) {
				if (popup.sendMessage()) {
					// Replies follow the touched item's type: a tweet for Twitter items, otherwise
					// an SMS to the number stored with the item.
					if (bar.getTouchedNotificationType() == TWITTER_TYPE) {
						postTweet(popup.getMessageToSend());
						Toast.makeText(this, R.string.sendingTweet, Toast.LENGTH_SHORT).show();
					} else {
						SmsManager.getDefault().sendTextMessage(bar.getContactNumber(), null, popup.getMessageToSend(),
								null, null);
						Toast.makeText(this, R.string.sendingMsg, Toast.LENGTH_SHORT).show();
					}
				}
				// The touched row is found by the id newSMS looked up when the message came in.
				if (popup.getMarkedAsRead()) {
					ContentValues values = new ContentValues();
					values.put("read", 1);
					getContentResolver().update(SMS_INBOX, values, "_id = ?",
							new String[] { String.valueOf(bar.getTextTouchedId()) });
					Toast.makeText(this, R.string.markedAsRead, Toast.LENGTH_SHORT).show();
				}
				popup.cancelPendingIntent();
				windowManager.removeView(popup);
				popups[i] = null;
				// Stop takes the bar down with all its items; a plain delete lets the bar scroll
				// on.
				if (popup.stopScrollingBar()) {
					takeDown(i);
				} else {
					bar.setIsTouched(false);
					bar.setScrollingEnabled(true);
				}
			}
		} else if (bar.isTouched()) {
			// The popup names the contact by name when one is known, otherwise by number.
			String contact = bar.getContactName() != null ? bar.getContactName() : bar.getContactNumber();
			popup = new PopupView(this, bar.getTouchedNotificationType(), bar.getTextTouchedUrl(),
					bar.getRSSDescription(), contact, i);
			popup.setBackgroundColor(0xFFDDDDDD);
			WindowManager.LayoutParams params = new WindowManager.LayoutParams(WindowManager.LayoutParams.MATCH_PARENT,
					WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.TYPE_SYSTEM_ALERT, 0,
					PixelFormat.TRANSLUCENT);
			params.gravity = settings.getBoolean("position" + i, true) ? Gravity.TOP : Gravity.BOTTOM;
			// One bar height further from the edge than the bar's own slot, so the popup opens
			// next to the bar: below a top bar, above a bottom one.
			params.y = (bar.emplacementOccupied + 1) * barHeight();
			windowManager.addView(popup, params);
			popups[i] = popup;
		} else if (bar.getCombinedTextsWidth() > 0 && bar.getScrollPosition() >= bar.getCombinedTextsWidth()) {
			// (the width is 0 until the bar's first frame is drawn)
			int repeatNumber = settings.getInt("repeatNumber" + i, 0);
			// With repeatNumber 1, the first end has repeatsDone 0 < 1, so the bar repeats and the
			// count becomes 1. At the second end 1 < 1 fails and the bar comes down, after two
			// passes in all. A repeatNumber of 0 gives one pass.
			if (repeatNumber == INFINITE_REPEAT || repeatsDone[i] < repeatNumber) {
				repeatsDone[i]++;
				bar.resetScrollPosition();
				int gap = settings.getInt("repeatTimeGapNumber" + i, 0);
				// A gap of 0 restarts at once and the check keeps running. Otherwise the bar
				// leaves the screen, and its repeat brings it back after 1 minute for setting 1,
				// or after 5 minutes (300000 ms) for any higher setting.
				if (gap > 0) {
					hide(i);
					handler.postDelayed(repeats[i], (gap == 1 ? 1 : 5) * 60 * 1000);
				}
			} else {
				takeDown(i);
			}
		}
	}

	private void showStatusNotification() {
		NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		// The ongoing notification opens the main activity when tapped; with the setting off, one
		// left from an earlier apply is removed.
		if (settings.getBoolean("notificationEnabled", true)) {
			PendingIntent open = PendingIntent.getActivity(this, 0,
					new Intent(this, ScrollingNotificationActivity.class), 0);
			Notification notification = new Notification.Builder(this)
					.setSmallIcon(R.drawable.ic_launcher)
					.setContentTitle(getText(R.string.local_service_label))
					.setContentText(getText(R.string.local_service_started))
					.setContentIntent(open)
					.setOngoing(true)
					.getNotification();
			manager.notify(STATUS_NOTIFICATION_ID, notification);
		} else {
			manager.cancel(STATUS_NOTIFICATION_ID);
		}
	}

	private PendingIntent alarmIntent(int code, String type) {
		Intent intent = new Intent(this, ScrollingNotificationService.class);
		intent.putExtra(EXTRA + "notificationType", type);
		// FLAG_UPDATE_CURRENT lets a re-arm replace the type extra on the existing PendingIntent.
		return PendingIntent.getService(this, code, intent, PendingIntent.FLAG_UPDATE_CURRENT);
	}

	/** Interval settings 0..3 are 5, 10, 15 and 20 minutes. */
	private void armAlarm(int code, String type, int interval) {
		// Setting 2 gives 3 * 5 * 60 * 1000 = 900000 ms. The first run comes one period after
		// arming, and an RTC alarm does not wake a sleeping device.
		long period = (interval + 1) * 5 * 60 * 1000L;
		((AlarmManager) getSystemService(ALARM_SERVICE)).setRepeating(AlarmManager.RTC,
				System.currentTimeMillis() + period, period, alarmIntent(code, type));
	}

	private void newSMS(String sender, String message) {
		String name = null;
		// The sender's number is looked up in the contacts. The first match's display name is
		// used, or null when there is no match or no cursor.
		Cursor contact = getContentResolver().query(
				Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(sender)),
				new String[] { ContactsContract.PhoneLookup.DISPLAY_NAME }, null, null, null);
		if (contact != null) {
			if (contact.moveToFirst())
				name = contact.getString(0);
			contact.close();
		}
		// The newest unread inbox message from that address gives the id that the popup later
		// marks as read; the id is -1 when none is found.
		int smsId = -1;
		Cursor sms = getContentResolver().query(SMS_INBOX, new String[] { "_id" }, "address = ? AND read = 0",
				new String[] { sender }, "date DESC");
		if (sms != null) {
			if (sms.moveToFirst())
				smsId = sms.getInt(0);
			sms.close();
		}
		dispatch("SMSMode", getString(R.string.txtFrom) + " " + (name != null ? name : sender) + ": " + message,
				null, SMS_TYPE, smsId, "", sender, name);
	}

	/** Takes the new entries of the accessibility service's three lists, in step. */
	private void newNotifications() {
		// These static lists are filled by the accessibility service, and the entries at one index
		// belong together, so each pass removes index 0 from all three and keeps them aligned
		// until names is empty.
		List<String> names = ScrollingNotificationAccessibilityService.applicationNames;
		List<String> packages = ScrollingNotificationAccessibilityService.applicationPackageNames;
		List<String> texts = ScrollingNotificationAccessibilityService.notificationText;
		while (names != null && !names.isEmpty()) {
			String packageName = packages.remove(0);
			// The package name is passed as both the contact number and the contact name.
			dispatch("notificationMode", names.remove(0) + ": " + texts.remove(0), null, NOTIFICATION_TYPE, -1, "",
					packageName, packageName);
		}
	}

	private boolean isModeOn(String modeKey) {
		// Lets the updates skip network work when no bar takes the source.
		for (int i = 0; i < NB_BARS; i++) {
			if (takes(i, modeKey))
				return true;
		}
		return false;
	}

	/** Count settings 0..3 are 5, 10, 15 and 20 items. */
	private int countSetting(String key) {
		// For example, setting 2 gives 15; a missing key counts as 0 and gives 5.
		return (settings.getInt(key, 0) + 1) * 5;
	}

	private void updateRSS() {
		if (!isModeOn("RSSMode"))
			return;
		// The feed addresses and the count are read on the main thread before the task starts.
		// Feeds whose isRSSActivated is off are left out.
		final List<String> feeds = new ArrayList<String>();
		for (int k = 0; k < settings.getInt("nbFluxRSS", 0); k++) {
			if (settings.getBoolean("isRSSActivated" + k, true))
				feeds.add(settings.getString("RSS" + k, ""));
		}
		final int count = countSetting("nbDisplayedRSS");
		new AsyncTask<Void, Void, List<Article>>() {
			@Override
			protected List<Article> doInBackground(Void... params) {
				List<Article> articles = new ArrayList<Article>();
				// A feed that fails adds nothing, and the other feeds still count.
				for (String feed : feeds) {
					try {
						articles.addAll(readFeed(feed));
					} catch (Exception e) {
						// A feed that cannot be read is skipped
						e.printStackTrace();
					}
				}
				// Articles from all feeds are merged before sorting, so the count applies across
				// feeds, not per feed.
				Collections.sort(articles, new ArticleDateComparator());
				return articles;
			}

			@Override
			protected void onPostExecute(List<Article> articles) {
				// Newest first
				for (int n = 0; n < count && n < articles.size(); n++) {
					// Walks back from the end of the sorted list. With 12 articles and a count of
					// 5 it takes indexes 11 down to 7; with fewer articles than the count it takes
					// them all.
					Article article = articles.get(articles.size() - 1 - n);
					URL link = null;
					try {
						link = new URL(article.getLink());
					} catch (MalformedURLException e) {
						e.printStackTrace();
					}
					dispatch("RSSMode", article.getTitle(), link, RSS_TYPE, -1, article.getDescription(), "", null);
				}
			}
		}.execute();
	}

	/** The items of an RSS 2.0 feed: title, link, description and pubDate. */
	private static List<Article> readFeed(String feed) throws Exception {
		List<Article> articles = new ArrayList<Article>();
		InputStream in = new URL(feed).openStream();
		try {
			XmlPullParser parser = Xml.newPullParser();
			parser.setInput(in, null);
			Map<String, String> item = null;
			// Tags before the first item, such as the channel's own title, are ignored because
			// item stays null until an item starts.
			for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
				String tag = parser.getName();
				// getName is null for text events, but the event test comes first, so equals is
				// reached only on tags.
				if (event == XmlPullParser.START_TAG && tag.equals("item")) {
					item = new HashMap<String, String>();
				} else if (event == XmlPullParser.START_TAG && item != null) {
					// nextText reads the element's text and moves the parser to its end tag; a tag
					// seen twice in one item keeps its last value.
					item.put(tag, parser.nextText());
				} else if (event == XmlPullParser.END_TAG && tag.equals("item")) {
					// A missing description becomes an empty string, while a missing title, link
					// or pubDate stays null.
					String description = item.get("description");
					articles.add(new Article(item.get("title"), item.get("link"), description != null ? description : "",
							item.get("pubDate")));
					item = null;
				}
			}
		} finally {
			// The stream is closed even when parsing fails, and the exception goes on to the
			// caller.
			in.close();
		}
		return articles;
	}

	private Twitter twitter() {
		String token = settings.getString("token", null);
		String tokenSecret = settings.getString("tokenSecret", null);
		// Without both stored OAuth values there is no client, so fetching and posting tweets do
		// nothing.
		if (token == null || tokenSecret == null)
			return null;
		return new Twitter(null, new OAuthSignpostClient(ScrollingNotificationActivity.CONSUMER_KEY,
				ScrollingNotificationActivity.CONSUMER_SECRET, token, tokenSecret));
	}

	private void updateTwitter() {
		final Twitter twitter = twitter();
		if (twitter == null || !isModeOn("TwitterMode"))
			return;
		// The same 5 to 20 count setting that RSS uses is handed to the client.
		twitter.setCount(countSetting("nbDisplayedTweets"));
		// The lists to fetch are read on the main thread before the task: the timeline is on by
		// default, mentions and direct messages are off.
		final boolean timeline = settings.getBoolean("twitterTimelineActivated", true);
		final boolean mentions = settings.getBoolean("twitterMentionsActivated", false);
		final boolean directMessages = settings.getBoolean("twitterDMActivated", false);
		new AsyncTask<Void, Void, List<Twitter.Status>>() {
			@Override
			protected List<Twitter.Status> doInBackground(Void... params) {
				List<Twitter.Status> tweets = new ArrayList<Twitter.Status>();
				// One try covers all three calls, so a failure keeps what was already fetched and
				// skips the rest.
				try {
					if (timeline)
						tweets.addAll(twitter.getHomeTimeline());
					if (mentions)
						tweets.addAll(twitter.getMentions());
					if (directMessages)
						tweets.addAll(twitter.getDirectMessages());
				} catch (RuntimeException e) {
					e.printStackTrace();
				}
				return tweets;
			}

			@Override
			protected void onPostExecute(List<Twitter.Status> tweets) {
				// Items are dispatched in fetch order: timeline, then mentions, then direct
				// messages.
				for (Twitter.Status tweet : tweets) {
					String author = tweet.getUser().getScreenName();
					dispatch("TwitterMode", author + ": " + tweet.getText(), null, TWITTER_TYPE, -1, "", author, author);
				}
			}
		}.execute();
	}

	private void postTweet(final String text) {
		final Twitter twitter = twitter();
		if (twitter == null)
			return;
		// The tweet is posted on a plain thread. A failure is only printed, and the sending toast
		// in check does not wait for the result.
		new Thread() {
			public void run() {
				try {
					twitter.updateStatus(text);
				} catch (RuntimeException e) {
					e.printStackTrace();
				}
			}
		}.start();
	}
}
