/*
 * Builds a small action panel for one touched notification, arranged with RelativeLayout rules
 * whose contents depend on the popup type. SMS and Twitter get a reply box, RSS gets a scrollable
 * description, type 3 gets four buttons in a row, and any other type gets only close, read and
 * stop. Apart from opening a browser or an app, clicks do not act directly: they set flags and
 * store the reply text, which the owner reads through the getters. Most clicks also call
 * resumeScrolling, which schedules a repeating alarm to ScrollingNotificationService, and
 * cancelPendingIntent cancels it.
 */
package com.ixladex.scrollingnotification;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.Color;
import android.net.Uri;
import android.text.Html;
import android.text.InputFilter;
import android.text.InputType;
import android.text.method.ScrollingMovementMethod;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.Gravity;
import android.view.Surface;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.net.URL;

class PopupView extends RelativeLayout implements View.OnClickListener {

	private Intent browserIntent;
	// For types of notifications
	private final int NO_TYPE = -1; // default
	private final int SMS_TYPE = 0;
	private final int RSS_TYPE = 1;
	private final int TWITTER_TYPE = 2;
	private final int NOTIFICATION_TYPE = 3;

	/**
	 * Request code shared by every popup's resume alarm.
	 */
	private final int ID_INTENT_POPUP_RESUME = 234324002;

	private Button btnSendOrOpen;
	private Button btnClose;
	private Button btnMarkRead;
	private Button btnStop;
	private EditText editTextSMS;
	private TextView txtViewRSS;
	/**
	 * Outcome flags set by onClick and polled by the owner; they are reset at the end of the
	 * constructor.
	 */
	private Boolean deleted = false;
	private Boolean mMarkedAsRead = false;
	private Boolean mSendMessage = false;
	private Boolean mStopScrollingBar = false;

	/**
	 * Chooses both the layout built in the constructor and the branch taken in onClick.
	 */
	private int mTypeOfPopup = -1;

	private URL mURL = null;
	private String mMessageToSend = "";
	private String mContact = "";

	private PendingIntent mPendingIntentNotification = null;
	/**
	 * Appended to the extra's key in resumeScrolling, so the service can tell which popup the
	 * alarm refers to.
	 */
	private int mIndex;

	public PopupView(Context context, int typeOfPopup, URL receivedURL,
			String RSSDescription, String contact, int index) {
		super(context);

		mTypeOfPopup = typeOfPopup;
		mContact = contact;
		mIndex = index;

		btnSendOrOpen = new Button(context);
		btnMarkRead = new Button(context);
		btnClose = new Button(context);
		btnStop = new Button(context);

		// Dynamic orientation
		Display display = ((WindowManager) this.getContext().getSystemService(
				Context.WINDOW_SERVICE)).getDefaultDisplay();
		// Used only to decide whether the text box width comes from the screen width or the
		// height.
		int mDisplayOrientation = display.getOrientation();

		LayoutParams btn1Params = new RelativeLayout.LayoutParams(
				LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		LayoutParams btn2Params = new RelativeLayout.LayoutParams(
				LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		LayoutParams btn3Params = new RelativeLayout.LayoutParams(
				LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		LayoutParams txtViewParams;
		LayoutParams btn4Params = new RelativeLayout.LayoutParams(
				LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);

		DisplayMetrics metrics = new DisplayMetrics();
		display.getMetrics(metrics);
		int densityDpi = metrics.densityDpi;

		// Every density case gives the same result: half the width in rotation 0 and half the
		// height otherwise, e.g. 720 pixels wide gives 360.
		if (mDisplayOrientation == Surface.ROTATION_0) {
			switch (densityDpi) {
			case DisplayMetrics.DENSITY_LOW:
				txtViewParams = new RelativeLayout.LayoutParams(metrics.widthPixels / 2,
						LayoutParams.WRAP_CONTENT);
				break;
			case DisplayMetrics.DENSITY_MEDIUM:
				txtViewParams = new RelativeLayout.LayoutParams(metrics.widthPixels / 2,
						LayoutParams.WRAP_CONTENT);
				break;
			case DisplayMetrics.DENSITY_HIGH:
				txtViewParams = new RelativeLayout.LayoutParams(metrics.widthPixels / 2,
						LayoutParams.WRAP_CONTENT);
				break;
			default:
				txtViewParams = new RelativeLayout.LayoutParams(metrics.widthPixels / 2,
						LayoutParams.WRAP_CONTENT);
			}
		} else {
			switch (densityDpi) {
			case DisplayMetrics.DENSITY_LOW:
				txtViewParams = new RelativeLayout.LayoutParams(metrics.heightPixels / 2,
						LayoutParams.WRAP_CONTENT);
				break;
			case DisplayMetrics.DENSITY_MEDIUM:
				txtViewParams = new RelativeLayout.LayoutParams(metrics.heightPixels / 2,
						LayoutParams.WRAP_CONTENT);
				break;
			case DisplayMetrics.DENSITY_HIGH:
				txtViewParams = new RelativeLayout.LayoutParams(metrics.heightPixels / 2,
						LayoutParams.WRAP_CONTENT);
				break;
			default:
				txtViewParams = new RelativeLayout.LayoutParams(metrics.heightPixels / 2,
						LayoutParams.WRAP_CONTENT);
			}
		}

		setLayoutParams(new LayoutParams(LayoutParams.FILL_PARENT,
				LayoutParams.WRAP_CONTENT));

		btnMarkRead.setBackgroundResource(R.drawable.read2);
		btnClose.setBackgroundResource(R.drawable.closepopup2);
		btnStop.setBackgroundResource(R.drawable.stopics2);

		if (mTypeOfPopup == SMS_TYPE || mTypeOfPopup == TWITTER_TYPE) {
			btnSendOrOpen.setBackgroundResource(R.drawable.send2);
			editTextSMS = new EditText(context);
			editTextSMS
					.setInputType(InputType.TYPE_CLASS_TEXT
							| InputType.TYPE_TEXT_FLAG_AUTO_CORRECT
							| InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
			editTextSMS.setTextColor(Color.BLACK);
			editTextSMS.setLines(3);
			editTextSMS.setHorizontallyScrolling(false);
			editTextSMS.setGravity(Gravity.TOP|Gravity.LEFT);
			
			// setFilters replaces any earlier filters, and the prefilled @contact text counts
			// toward the limit.
			if (mTypeOfPopup == TWITTER_TYPE)// Set a character limit to 160
			{
				int maxLength = 160;

				InputFilter[] FilterArray = new InputFilter[1];
				FilterArray[0] = new InputFilter.LengthFilter(maxLength);
				editTextSMS.setFilters(FilterArray);

				editTextSMS.setText("@" + mContact + " ");
				// Puts the cursor after the prefill so typing continues the reply.
				editTextSMS.setSelection(editTextSMS.getText().length());
			}

			else
				editTextSMS.setHint(context.getString(R.string.respondTo) + " "
						+ mContact);

			// Fixed small ids act as anchors for the rules below; the literal 4 in RIGHT_OF refers
			// to the text box.
			btnSendOrOpen.setId(1);
			btnMarkRead.setId(2);
			btnClose.setId(3);
			editTextSMS.setId(4);
			btnStop.setId(5);

			// Result: mark-read at top left (btn2Params has no rules), close below it, the text
			// box to their right spanning both, send to its right, and stop under send.
			btn1Params.addRule(RelativeLayout.RIGHT_OF, 4);
			btn3Params.addRule(RelativeLayout.BELOW, btnMarkRead.getId());
			txtViewParams.addRule(RelativeLayout.ALIGN_TOP, btnMarkRead.getId());
			txtViewParams.addRule(RelativeLayout.ALIGN_BOTTOM,
					btnClose.getId());
			txtViewParams.addRule(RelativeLayout.RIGHT_OF,
					btnMarkRead.getId());
			btn4Params.addRule(RelativeLayout.BELOW, btnSendOrOpen.getId());
			btn4Params.addRule(RelativeLayout.RIGHT_OF, 4);

			btnClose.setOnClickListener(this);
			btnSendOrOpen.setOnClickListener(this);
			btnMarkRead.setOnClickListener(this);
			btnStop.setOnClickListener(this);

			addView(btnMarkRead, btn2Params);
			addView(btnClose, btn3Params);
			addView(editTextSMS, txtViewParams);
			addView(btnSendOrOpen, btn1Params);
			addView(btnStop, btn4Params);

		} else if (mTypeOfPopup == RSS_TYPE) {
			btnSendOrOpen.setBackgroundResource(R.drawable.openbrowser2);
			txtViewRSS = new TextView(context);
			// The description is parsed as HTML and reduced to plain text.
			txtViewRSS.setText(replaceAcutesHTML(RSSDescription));
			txtViewRSS.setVerticalScrollBarEnabled(true);
			txtViewRSS.setMovementMethod(new ScrollingMovementMethod());
			txtViewRSS.setBackgroundResource(R.drawable.txtview);
			txtViewRSS.setTextColor(Color.WHITE);

			btnSendOrOpen.setId(1);
			btnMarkRead.setId(2);
			btnClose.setId(3);
			txtViewRSS.setId(4);
			btnStop.setId(5);

			btn1Params.addRule(RelativeLayout.RIGHT_OF, 4);
			btn3Params.addRule(RelativeLayout.BELOW, btnMarkRead.getId());
			txtViewParams.addRule(RelativeLayout.ALIGN_TOP, btnMarkRead.getId());
			txtViewParams.addRule(RelativeLayout.ALIGN_BOTTOM,
					btnClose.getId());
			txtViewParams.addRule(RelativeLayout.RIGHT_OF,
					btnMarkRead.getId());
			btn4Params.addRule(RelativeLayout.BELOW, btnSendOrOpen.getId());
			btn4Params.addRule(RelativeLayout.RIGHT_OF, 4);

			btnClose.setOnClickListener(this);
			btnSendOrOpen.setOnClickListener(this);
			btnMarkRead.setOnClickListener(this);
			btnStop.setOnClickListener(this);

			addView(btnMarkRead, btn2Params);
			addView(btnClose, btn3Params);
			addView(txtViewRSS, txtViewParams);
			addView(btnSendOrOpen, btn1Params);
			addView(btnStop, btn4Params);

		} else if (mTypeOfPopup == NOTIFICATION_TYPE) {
			btnSendOrOpen.setBackgroundResource(R.drawable.openbrowser2);

			btnSendOrOpen.setId(1);
			btnMarkRead.setId(2);
			btnClose.setId(3);
			btnStop.setId(5);

			// RIGHT_OF chain gives a single row: mark-read, close, open, stop.
			btn1Params.addRule(RelativeLayout.RIGHT_OF, btnClose.getId());
			btn3Params.addRule(RelativeLayout.RIGHT_OF, btnMarkRead.getId());
			btn4Params.addRule(RelativeLayout.RIGHT_OF, btnSendOrOpen.getId());

			btnClose.setOnClickListener(this);
			btnSendOrOpen.setOnClickListener(this);
			btnMarkRead.setOnClickListener(this);
			btnStop.setOnClickListener(this);

			addView(btnMarkRead, btn2Params);
			addView(btnClose, btn3Params);
			addView(btnSendOrOpen, btn1Params);
			addView(btnStop, btn4Params);

		} else {

			btnMarkRead.setId(2);
			btnClose.setId(3);
			btnStop.setId(5);

			// No send or open button is added here; the row is close, mark-read, stop.
			btn2Params.addRule(RelativeLayout.RIGHT_OF, btnClose.getId());
			btn4Params.addRule(RelativeLayout.RIGHT_OF, btnMarkRead.getId());

			btnClose.setOnClickListener(this);
			btnMarkRead.setOnClickListener(this);
			btnStop.setOnClickListener(this);

			addView(btnClose, btn3Params);
			addView(btnMarkRead, btn2Params);
			addView(btnStop, btn4Params);

		}
		// mURL may be null; only the RSS click path dereferences it.
		deleted = false;
		mMarkedAsRead = false;
		mSendMessage = false;
		mStopScrollingBar = false;
		mMessageToSend = "";
		mURL = receivedURL;
	}

	@Override
	protected void onDraw(Canvas canvas) {

		super.onDraw(canvas);
	}

	@Override
	public void onClick(View v) {
		// Closing only marks the popup for removal and restarts the resume alarm.
		if (v == btnClose) {
			deleted = true;
			resumeScrolling();

		} else if (v == btnSendOrOpen) {
			if (mTypeOfPopup == SMS_TYPE) {
				String msgInEditText = editTextSMS.getText().toString();// Get
																		// EditText
																		// txt
				if (msgInEditText.length() > 0) {
					mMessageToSend = msgInEditText;
					mSendMessage = true;
					deleted = true;
					resumeScrolling();

				} else
					Toast.makeText(getContext(), getContext().getString(R.string.noMsgEntered),
							Toast.LENGTH_SHORT).show();
			}

			else if (mTypeOfPopup == RSS_TYPE) {
				// Opens the feed item's URL in a browser, in its own task, since the Context is
				// not an Activity.
				browserIntent = new Intent(Intent.ACTION_VIEW,
						Uri.parse(mURL.toString()));
				browserIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				browserIntent.addFlags(Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
				getContext().startActivity(browserIntent);

				deleted = true;
				resumeScrolling();
			}

			else if (mTypeOfPopup == TWITTER_TYPE) {
				// Unlike SMS there is no empty check, and the text includes the prefilled
				// @contact.
				mMessageToSend = editTextSMS.getText().toString();
				mSendMessage = true;
				deleted = true;
				resumeScrolling();
			} else if (mTypeOfPopup == NOTIFICATION_TYPE) {
				// Starts the app whose package is mContact; it sets no flags and does not resume,
				// so the popup stays open.
				Intent LaunchIntent = getContext().getPackageManager()
						.getLaunchIntentForPackage(mContact);
				if (LaunchIntent != null)
					getContext().startActivity(LaunchIntent);
			}

		} else if (v == btnMarkRead) {
			// Only SMS records a read flag, and RSS only shows a toast, but every type is then
			// removed and resumes.
			if (mTypeOfPopup == SMS_TYPE)
				mMarkedAsRead = true;
			else if (mTypeOfPopup == RSS_TYPE) {
				Toast.makeText(getContext(),
						getContext().getString(R.string.txtNotImplemented), Toast.LENGTH_SHORT)
						.show();
			}

			deleted = true;
			resumeScrolling();
		} else if (v == btnStop) {
			// Sets the stop flag without setting deleted.
			mStopScrollingBar = true;
			resumeScrolling();
		}

	}

	public boolean getDeleted() {
		return deleted;
	}

	public boolean getMarkedAsRead() {
		return mMarkedAsRead;

	}

	public boolean sendMessage() {
		return mSendMessage;
	}

	public boolean stopScrollingBar() {
		return mStopScrollingBar;
	}

	/**
	 * Schedules a service call every 1000 ms, starting one second from now, on the RTC clock,
	 * which does not wake the device; it repeats until cancelled.
	 */
	private void resumeScrolling() {

		// Create a new PendingIntent and add it to the AlarmManager
		AlarmManager mgrAlarm = (AlarmManager) getContext().getSystemService(
				Context.ALARM_SERVICE);
		Intent resumeIntent = new Intent(getContext(),
				ScrollingNotificationService.class);
		// For index 2, the boolean extra's key ends in checkifentirelyscrolled2.
		resumeIntent
				.putExtra(
						"com.ixladex.scrollingnotification.checkifentirelyscrolled"
								+ mIndex, true);

		// Extras are not part of PendingIntent matching, and the target and request code are the
		// same for every popup, so all popups resolve to one PendingIntent.
		mPendingIntentNotification = PendingIntent.getService(getContext(),
				ID_INTENT_POPUP_RESUME, resumeIntent, 0);

		mgrAlarm.setRepeating(AlarmManager.RTC,
				System.currentTimeMillis() + 1000, 1000,
				mPendingIntentNotification);
	}

	/**
	 * Cancelling the PendingIntent stops the repeating alarm from delivering; the field is nulled
	 * so a second call does nothing.
	 */
	public void cancelPendingIntent() {
		if (mPendingIntentNotification != null) {
			mPendingIntentNotification.cancel();
			mPendingIntentNotification = null;
		}
	}

	public String getMessageToSend() {
		return mMessageToSend;
	}

	/**
	 * Html.fromHtml strips tags and decodes entities such as &eacute; into characters, and
	 * toString drops the styling spans, so "&eacute;t&eacute;" becomes "été".
	 */
	public String replaceAcutesHTML(String text) {
		return Html.fromHtml(text).toString();
	}

}
