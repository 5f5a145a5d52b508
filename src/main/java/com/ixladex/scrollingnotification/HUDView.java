/*
 * Draws a translucent bar and scrolls a horizontal row of single-line TextViews across it, one per
 * queued notification. Seven parallel lists (url, id, type, description, contact number, contact
 * name, width) stay aligned by index with the row's children. setNotificationToBeDisplayed clears
 * everything and starts a new batch, and addToNotificationToBeDisplayed appends to it. Each onDraw
 * lays out the row, shifts it and invalidates itself, so redrawing continues until scrolling is
 * disabled. A touch-up maps the tap to a child index, freezes scrolling and copies that entry into
 * the touched fields, which callers read through the getters and clear with setIsTouched.
 */
package com.ixladex.scrollingnotification;

import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ResolveInfo;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.net.URL;
import java.util.ArrayList;
import java.util.List;

/**
 * HUDView is a custom View that will handle the scrolling of the text.
 * 
 */
class HUDView extends View {
	// Scrolling variables
	private int smsScrollSpeed = 1; // pixels
	private String displayedNotification = "";
	/**
	 * Alpha applied to the background paint at the start of every draw, in Paint's 0 to 255 range;
	 * text alpha is not affected.
	 */
	private int alphaValue = 100;
	/**
	 * When false, onDraw neither scrolls nor requests another frame, and onTouchEvent ignores
	 * taps.
	 */
	private boolean scrollingEnabled = true;

	// OnTouch variables
	private boolean isTouched = false;
	/**
	 * The touched fields below are copied from the tapped entry in onTouchEvent and keep their
	 * values until the next tap.
	 */
	private URL textTouchedUrl = null; // Url
	private int textTouchedId = -1; // SMS id
	// Used for multiple notifications Type
	private int mNotificationType = -1;

	private int mCombinedTextSize = 0;

	private String mRSSDescription = "";

	private String mContactNumber = "";
	private String mContactName = "";

	// For types of notifications
	private final int INFINITE_SCROLLING = 3;
	private final int NO_TYPE = -1; // default
	private final int SMS_TYPE = 0;
	private final int RSS_TYPE = 1;
	private final int TWITTER_TYPE = 2;
	/**
	 * Shares the value 3 with INFINITE_SCROLLING.
	 */
	private final int NOTIFICATION_TYPE = 3;

	/**
	 * Left and right margin, in raw pixels, of every TextView; the touch hit-test adds it twice
	 * per child, so both places must agree.
	 */
	private int txtViewMargins = 35;

	/**
	 * Outer container that is never attached to a window, so onDraw measures, lays out and draws
	 * it by hand; txtlayout is the row that actually scrolls.
	 */
	private LinearLayout layout;
	private LinearLayout txtlayout;

	/**
	 * Paints only the background rectangle; setBarColor sets its color, and onDraw then overrides
	 * its alpha.
	 */
	private Paint mLoadPaint;

	/**
	 * Index i in each of these lists describes child i of txtlayout.
	 */
	private List<URL> notificationUrl;
	private List<Float> notificationWidth;
	private List<Integer> notificationId;
	private List<Integer> notificationType;
	private List<String> notificationDescription;
	private List<String> notificationContactNumber;
	private List<String> notificationContactName;
	// Scaled density
	private float scaledDensity;
	/**
	 * Screen width in pixels, added to the first child's left margin so the text starts one full
	 * screen to the right and scrolls in.
	 */
	private int firstNotifMargin;
	// User's preferences
	public static final String PREFS_NAME = "MyPrefsFile";
	private int smsTextColor;
	private int rssTextColor;
	private int twitterTextColor;
	private int notificationTextColor;
	public int emplacementOccupied = -1;
	

	/**
	 * Reads density, screen width and the per-type colors once, so later preference changes do not
	 * reach an existing instance.
	 */
	public HUDView(Context context) {
		super(context);

		mLoadPaint = new Paint();
		mLoadPaint.setAntiAlias(true);
		mLoadPaint.setTextSize(10);
		mLoadPaint.setARGB(255, 0, 0, 0);

		layout = new LinearLayout(context);
		txtlayout = new LinearLayout(context);
		LinearLayout.LayoutParams scollLayoutParams = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.WRAP_CONTENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);

		scollLayoutParams.gravity = Gravity.CENTER_HORIZONTAL
				| Gravity.CENTER_VERTICAL;

		layout.addView(txtlayout, scollLayoutParams);

		notificationUrl = new ArrayList<URL>();
		notificationWidth = new ArrayList<Float>();
		notificationId = new ArrayList<Integer>();
		notificationType = new ArrayList<Integer>();
		notificationDescription = new ArrayList<String>();
		notificationContactNumber = new ArrayList<String>();
		notificationContactName = new ArrayList<String>();

		// get scaled density
		DisplayMetrics metrics = context.getResources().getDisplayMetrics();

		scaledDensity = metrics.scaledDensity;
		// Example: on a 1080-pixel-wide screen, the first text starts 1080 + 35 = 1115 pixels from
		// the row's left edge.
		firstNotifMargin = metrics.widthPixels;

		// Restore preferences
		SharedPreferences settings = context.getSharedPreferences(PREFS_NAME,
				0);

		smsTextColor = settings.getInt("smsTextColor", 0xFFFFFFFF);
		rssTextColor = settings.getInt("rssTextColor", 0xFF33B5E5);
		twitterTextColor = settings.getInt("twitterTextColor", 0xFFFFBB33);
		notificationTextColor = settings.getInt("notificationTextColor",
				0xFFFFFFFF);
	}

	/**
	 * Left empty because this View has no children of its own; the detached layout is positioned
	 * in onDraw instead.
	 */
	@Override
	protected void onLayout(boolean changed, int left, int top, int right,
			int bottom) {
	}

	@Override
	protected void onDraw(Canvas canvas) {

		super.onDraw(canvas);

		// Paint background
		mLoadPaint.setAlpha(alphaValue);
		canvas.drawRect(0, 0, canvas.getWidth(), canvas.getHeight(), mLoadPaint);

		// Measuring and laying out every frame keeps getCombinedTextsWidth current after children
		// are added.
		layout.measure(canvas.getWidth(), canvas.getHeight());
		layout.layout(0, 0, canvas.getWidth(), canvas.getHeight());
		layout.draw(canvas);
		
		if (scrollingEnabled == true) {
			// Moves the content left by smsScrollSpeed pixels per frame, and invalidate schedules
			// the next frame, which makes this an animation loop; for example, a speed of 2 at 60
			// frames per second covers 120 pixels per second.
			txtlayout.scrollBy(smsScrollSpeed, 0);
			invalidate();
		} 
		
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Touches are ignored while scrolling is disabled

		if (scrollingEnabled == true) {
			if ((event.getAction() == MotionEvent.ACTION_UP)) {
				// Touch position within the whole scrolled content
				int xInWholeNotification = (int) event.getX() + txtlayout.getScrollX();

				// Expects at least one child in the row; the loop stops at the first child whose
				// cumulative right edge reaches the tap, or at the last child.
				float sizeOfAddedNotifs = 0;
				int i = -1;
				int notifsize = notificationWidth.size();

				// Find the notification under the touch position
				do {
					i++;
					if (i == 0) {
						// Example: screen 1080, margins 35, child widths 300 and 400. Child 0 ends
						// at 300+70+1080=1450, which is below 1700, so child 1 adds 470 to reach
						// 1920 and i stays 1.
						sizeOfAddedNotifs += (txtlayout.getChildAt(i).getWidth()
								+ txtViewMargins*2 + firstNotifMargin);
					} else {
						sizeOfAddedNotifs += txtlayout.getChildAt(i)
								.getWidth() + txtViewMargins*2;
					}
				} while (!(sizeOfAddedNotifs >= xInWholeNotification)
						&& i < (notifsize - 1));

				// Freezes the bar so the touched entry stays put; further taps are ignored until
				// setScrollingEnabled(true).
				scrollingEnabled = false;
				textTouchedUrl = notificationUrl.get(i);// Holds url
				textTouchedId = notificationId.get(i);// Holds message id
				mRSSDescription = notificationDescription.get(i);
				mContactNumber = notificationContactNumber.get(i);
				mNotificationType = notificationType.get(i);
				mContactName = notificationContactName.get(i);
				// Raised last, after all touched fields are filled, so a caller polling isTouched
				// sees complete data.
				isTouched = true;
			}

		}
		Log.d("TouchTest", "" + event.getAction());

		// Consuming every event keeps the gesture coming to this view, which is how ACTION_UP
		// arrives.
		return true;

	}

	/**
	 * Pixels per frame; a negative value scrolls the row backwards.
	 */
	public void setSmsScrollSpeed(int scrollSpeed) {

		smsScrollSpeed = scrollSpeed;
	}

	/**
	 * Replaces the whole batch with this one entry; the scroll offset is kept, and
	 * resetScrollPosition must be called separately.
	 */
	public void setNotificationToBeDisplayed(String notification, URL url,
			int notifType, int smsId, String RSSDescription,
			String contactNumber, String contactName) {

		resetNotification();

		notificationUrl.add(url);
		notificationId.add(smsId);
		notificationDescription.add(RSSDescription);
		notificationContactNumber.add(contactNumber);
		notificationType.add(notifType);

		// Keep the contact name only when it differs from the number
		if (contactName == null
				|| (contactName != null && contactName.equals(contactNumber))) {
			// getContactName then yields null for entries that have only a number.
			notificationContactName.add(null);
		} else {
			notificationContactName.add(contactName);
		}

		TextView tmpTextView = new TextView(getContext());
		tmpTextView.setText(notification);
		tmpTextView.setSingleLine(true);

		// Unknown types, including NO_TYPE, fall through to opaque white.
		if (notifType == SMS_TYPE)
			tmpTextView.setTextColor(smsTextColor);
		else if (notifType == TWITTER_TYPE)
			tmpTextView.setTextColor(twitterTextColor);
		else if (notifType == RSS_TYPE)
			tmpTextView.setTextColor(rssTextColor);
		else if (notifType == NOTIFICATION_TYPE)
			tmpTextView.setTextColor(notificationTextColor);
		else
			tmpTextView.setTextColor(0xFFFFFFFF);

		LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.WRAP_CONTENT,
				LinearLayout.LayoutParams.FILL_PARENT);

		// Accounts for the start and stop margins only when we add the first
		// notification

		if (txtlayout.getChildCount() == 0) {
			// Only the first child gets the extra screen-width lead-in; onTouchEvent mirrors this
			// by adding firstNotifMargin for index 0 only.
			layoutParams.setMargins(txtViewMargins + firstNotifMargin, 0,
					txtViewMargins, 0);
		} else {
			layoutParams.setMargins(txtViewMargins, 0, txtViewMargins, 0);
		}
		txtlayout.addView(tmpTextView, layoutParams);

		// Measure text size including margins
		Rect bounds = new Rect();
		Paint textPaint = tmpTextView.getPaint();
		textPaint.getTextBounds(notification, 0, notification.length(), bounds);
		// Stored width is the text bounds plus 70 times scaledDensity, e.g. 250 + 70*2 = 390; the
		// hit-test uses only the list's size, not these values.
		notificationWidth.add(bounds.width() + 70 * scaledDensity);
	}

	/**
	 * Appends without clearing. If the row is empty, the child-count check still gives this entry
	 * the first-child lead-in margin.
	 */
	public void addToNotificationToBeDisplayed(String notification, URL url,
			int notifType, int smsId, String RSSDescription,
			String contactNumber, String contactName) {

		notificationUrl.add(url);
		notificationId.add(smsId);
		notificationDescription.add(RSSDescription);
		notificationContactNumber.add(contactNumber);
		notificationType.add(notifType);

		// Keep the contact name only when it differs from the number
		if (contactName == null
				|| (contactName != null && contactName.equals(contactNumber))) {
			notificationContactName.add(null);
		} else {
			notificationContactName.add(contactName);
		}

		TextView tmpTextView = new TextView(this.getContext());
		tmpTextView.setText(notification);
		tmpTextView.setSingleLine(true);

		if (notifType == SMS_TYPE)
			tmpTextView.setTextColor(smsTextColor);
		else if (notifType == TWITTER_TYPE)
			tmpTextView.setTextColor(twitterTextColor);
		else if (notifType == RSS_TYPE)
			tmpTextView.setTextColor(rssTextColor);
		else if (notifType == NOTIFICATION_TYPE)
			tmpTextView.setTextColor(notificationTextColor);
		else
			tmpTextView.setTextColor(0xFFFFFFFF);

		LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.WRAP_CONTENT,
				LinearLayout.LayoutParams.FILL_PARENT);

		// Accounts for the start and stop margins only when we add the first
		// notification
		if (txtlayout.getChildCount() == 0) {
			layoutParams.setMargins(txtViewMargins + firstNotifMargin, 0,
					txtViewMargins, 0);
		} else {
			layoutParams.setMargins(txtViewMargins, 0, txtViewMargins, 0);
		}

		txtlayout.addView(tmpTextView, layoutParams);

		// Measure text size including margins
		Rect bounds = new Rect();
		Paint textPaint = tmpTextView.getPaint();
		textPaint.getTextBounds(notification, 0, notification.length(), bounds);
		notificationWidth.add(bounds.width() + 70 * scaledDensity);

	}

	/**
	 * Empties all seven lists and the row together so the indexes stay aligned; the scroll offset
	 * and the touched fields are left alone.
	 */
	public void resetNotification() {
		notificationWidth.clear();
		notificationUrl.clear();
		notificationId.clear();
		notificationDescription.clear();
		notificationContactNumber.clear();
		notificationType.clear();
		notificationContactName.clear();
		notificationWidth.clear();

		txtlayout.removeAllViews();
	}

	/**
	 * Takes an int and only stores it, so it changes the background paint alone and not View's own
	 * alpha.
	 */
	public void setAlpha(int value) {
		alphaValue = value;
	}

	/**
	 * The color's alpha is replaced by alphaValue on the next draw.
	 */
	public void setBarColor(int color) {
		mLoadPaint.setColor(color);
	}

	/**
	 * Width measured during the last onDraw; it is 0 before the first frame.
	 */
	public int getCombinedTextsWidth() {

		return txtlayout.getMeasuredWidth();
	}

	/**
	 * Grows by smsScrollSpeed on every frame while scrolling is enabled.
	 */
	public int getScrollPosition() {
		return txtlayout.getScrollX();
	}

	/**
	 * Returns the row to its start, so the first text sits one screen width to the right again.
	 */
	public void resetScrollPosition() {
		txtlayout.scrollTo(0, 0);
	}

	public void setScrollingEnabled(boolean enabled) {

		scrollingEnabled = enabled;
	}

	public boolean isScrollingEnabled() {
		return scrollingEnabled;
	}

	public void setIsTouched(boolean enabled) {

		isTouched = enabled;
	}

	public boolean isTouched() {
		return isTouched;
	}

	public URL getTextTouchedUrl() {
		return textTouchedUrl;
	}

	public int getTextTouchedId() {
		return textTouchedId;
	}

	public String getRSSDescription() {
		return mRSSDescription;
	}

	public int getTouchedNotificationType() {
		return mNotificationType;
	}

	/**
	 * True only if every queued entry has the given type, and true for an empty batch; for
	 * example, types [0,0,1] checked against 0 stop at index 2 with false. Integer != int unboxes,
	 * so values are compared.
	 */
	public boolean isNotificationType(int specifiedType) {

		boolean isSpecifiedType = true;
		int i = 0;

		while (isSpecifiedType && (i < notificationType.size())) {

			if (notificationType.get(i) != specifiedType) {
				isSpecifiedType = false;
			}
			i++;
		}
		return isSpecifiedType;

	}

	public String getContactNumber() {
		return mContactNumber;
	}

	public String getContactName() {
		return mContactName;
	}

	/**
	 * Scans launcher activities for the package name, ignoring case, and starts the first match.
	 * If nothing matches, nothing happens and no toast is shown; the toast appears only when
	 * starting the activity throws.
	 */
	public void openInbox() {

		String application_name = "com.android.mms";

		try {
			Intent intent = new Intent(Intent.ACTION_MAIN);
			intent.addCategory(Intent.CATEGORY_LAUNCHER);
			intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
			List<ResolveInfo> resolveinfo_list = this.getContext()
					.getPackageManager().queryIntentActivities(intent, 0);
			for (ResolveInfo info : resolveinfo_list) {
				if (info.activityInfo.packageName
						.equalsIgnoreCase(application_name)) {
					launchComponent(info.activityInfo.packageName,
							info.activityInfo.name);
					break;
				}
			}
		} catch (ActivityNotFoundException e) {
			Toast.makeText(
					getContext().getApplicationContext(),
					"There was a problem loading the application: "
							+ application_name, Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * NEW_TASK is required to start an activity from a Context that is not an Activity, such as
	 * this view's.
	 */
	private void launchComponent(String packageName, String name) {
		Intent launch_intent = new Intent(Intent.ACTION_MAIN);
		launch_intent.addCategory(Intent.CATEGORY_LAUNCHER);
		launch_intent.setComponent(new ComponentName(packageName, name));
		launch_intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		this.getContext().startActivity(launch_intent);
	}
}
