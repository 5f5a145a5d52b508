/*
 * Tests the Twitter source against TwitterApiServer. The app's URLs name api.twitter.com over
 * plain HTTP, so the JVM's http proxy properties point at the local server and every such request
 * reaches it. signIn walks the OAuth flow with signpost (request token, browser authorization
 * through authorize(), access token), and as() wraps the result in a jtwitter client so a test can
 * post as another user. The tests cover the app's own sign-in through its callback intent, a
 * failed sign-in, mentions and direct messages, a reply from the popup, and logout. The proxy
 * properties are cleared after each test.
 */
package com.ixladex.scrollingnotification;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.widget.EditText;

import oauth.signpost.basic.DefaultOAuthConsumer;
import oauth.signpost.basic.DefaultOAuthProvider;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import twitterapi.TwitterApiServer;
import winterwell.jtwitter.OAuthSignpostClient;
import winterwell.jtwitter.Twitter;

/** Against the stand-in Twitter API server, reached through the JVM's proxy settings as the README says. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TwitterTest extends AppTest {

	/**
	 * Plain http, so the http.proxyHost and http.proxyPort settings route these endpoints to the
	 * local server.
	 */
	private static final String OAUTH = "http://api.twitter.com/oauth/";
	private TwitterApiServer server;

	@Before
	public void startServer() throws Exception {
		// The port the server reports is handed to proxy(), so every later request goes to it.
		server = new TwitterApiServer(0);
		proxy(server.getPort());
	}

	@After
	public void stopServer() {
		server.stop();
		// Clearing the proxy keeps later tests in the same JVM from being routed to the stopped
		// server.
		System.clearProperty("http.proxyHost");
		System.clearProperty("http.proxyPort");
	}

	private static void proxy(int port) {
		System.setProperty("http.proxyHost", "localhost");
		System.setProperty("http.proxyPort", String.valueOf(port));
	}

	/** The browser's part of the sign-in: the user signs in as name, the server redirects to the callback. */
	private static String authorize(String url, String name) throws Exception {
		// Redirects are not followed, so the 302's Location header, the callback URL the app must
		// receive, can be returned to the caller.
		HttpURLConnection browser = (HttpURLConnection) new URL(url + "&screen_name=" + name).openConnection();
		browser.setInstanceFollowRedirects(false);
		assertEquals(302, browser.getResponseCode());
		return browser.getHeaderField("Location");
	}

	/** A user signed in elsewhere: token and secret. */
	private static String[] signIn(String name) throws Exception {
		DefaultOAuthConsumer consumer = new DefaultOAuthConsumer("key", "secret");
		DefaultOAuthProvider provider = new DefaultOAuthProvider(OAUTH + "request_token", OAUTH + "access_token", OAUTH + "authorize");
		// The callback URL is not used here, because this user signs in outside the app and only
		// the resulting token and secret are needed.
		authorize(provider.retrieveRequestToken(consumer, "scrolling-notification-oauth-twitter://callback"), name);
		provider.retrieveAccessToken(consumer, null);
		return new String[] { consumer.getToken(), consumer.getTokenSecret() };
	}

	private static Twitter as(String name) throws Exception {
		String[] token = signIn(name);
		return new Twitter(name, new OAuthSignpostClient("key", "secret", token[0], token[1]));
	}

	@Test
	public void signInStoresTheTokenAndTicksTwitter() throws Exception {
		final ScrollingNotificationActivity main = startMain();
		GlobalSettingsTabActivity settings = (GlobalSettingsTabActivity) main.getCurrentActivity();
		// The click starts the sign-in instead of ticking the box, which stays clear until a token
		// has been stored.
		settings.chkBoxTwitter.performClick();
		assertFalse(settings.chkBoxTwitter.isChecked());

		// The test acts as the browser: it follows the app's authorize URL and turns the redirect
		// into a VIEW intent, and the manifest must route that intent back to
		// ScrollingNotificationActivity.
		Intent browser = await(() -> shadowOf(app).getNextStartedActivity());
		assertEquals(Intent.ACTION_VIEW, browser.getAction());
		Intent callback = new Intent(Intent.ACTION_VIEW, Uri.parse(authorize(browser.getDataString(), "alice")));
		assertEquals(ScrollingNotificationActivity.class.getName(),
				app.getPackageManager().queryIntentActivities(callback, 0).get(0).activityInfo.name);

		ActivityController<ScrollingNotificationActivity> controller =
				Robolectric.buildActivity(ScrollingNotificationActivity.class, callback).setup();
		final ScrollingNotificationActivity back = controller.get();
		// The token is stored in the background, so the test waits for it before checking the box
		// and TwitterMode0.
		await(() -> prefs.getString("token", null));
		assertTrue(await(() -> ((GlobalSettingsTabActivity) back.getCurrentActivity()).chkBoxTwitter.isChecked()));
		assertTrue(prefs.getBoolean("TwitterMode0", false));

		controller.pause().resume(); // the spent request token is not sent again
		// The request token is removed once it has been exchanged; the sleep and idle give any
		// second exchange time to fail and post a toast, and none must appear.
		assertNull(prefs.getString("request_token", null));
		Thread.sleep(500);
		idle();
		assertNull(ShadowToast.getTextOfLatestToast());
		assertTrue(prefs.getBoolean("TwitterMode0", false));
	}

	@Test
	public void signInFailsWhenTwitterCannotBeReached() throws Exception {
		ServerSocket closed = new ServerSocket(0);
		// A proxy on a closed port makes every request to Twitter fail to connect.
		proxy(closed.getLocalPort());
		closed.close();
		ScrollingNotificationActivity main = startMain();
		GlobalSettingsTabActivity settings = (GlobalSettingsTabActivity) main.getCurrentActivity();
		settings.chkBoxTwitter.performClick();
		main.getTabHost().setCurrentTab(1); // the failure comes in on another tab
		// The toast shows the failing exception's simple class name, and it arrives even though
		// another tab is now current.
		assertEquals("OAuthCommunicationException", await(() -> ShadowToast.getTextOfLatestToast()));
		assertFalse(settings.chkBoxTwitter.isChecked());
		assertFalse(prefs.getBoolean("TwitterMode0", true));
	}

	/** Signs the app in as name, Twitter on bar 1 only. */
	private void signInApp(String name) throws Exception {
		// Stores the token pair the app reads, turns Twitter on in the TwitterMode0 key and SMS
		// off, so only tweets reach that bar.
		String[] token = signIn(name);
		prefs.edit().putString("token", token[0]).putString("tokenSecret", token[1]).putBoolean("TwitterMode0", true)
				.putBoolean("SMSMode0", false).commit();
	}

	private List<String> waitForTweets(final int count) throws Exception {
		return await(() -> {
			// The lambda yields the texts only when there are exactly count of them, and null
			// otherwise; with no bar it counts an empty list.
			List<String> texts = overlays(HUDView.class).isEmpty() ? new ArrayList<String>() : texts(onlyBar());
			return texts.size() == count ? texts : null;
		});
	}

	private void apply() {
		startMain().findViewById(R.id.btnApply).performClick();
		deliverToService();
	}

	@Test
	public void mentionsAndMessagesScrollAsToggled() throws Exception {
		String[] bob = signIn("bob");
		as("bob").updateStatus("Morning all");
		as("bob").updateStatus("@alice lunch?");
		// The direct message is posted over raw HTTP with an OAuth header that carries only bob's
		// token, and the server answers 200.
		HttpURLConnection message = (HttpURLConnection) new URL("http://api.twitter.com/1.1/direct_messages/new.json").openConnection();
		message.setRequestProperty("Authorization", "OAuth oauth_token=\"" + bob[0] + "\"");
		message.setDoOutput(true);
		message.getOutputStream().write("screen_name=alice&text=Secret".getBytes("UTF-8"));
		assertEquals(200, message.getResponseCode());
		signInApp("alice");
		// With the timeline off, "Morning all" stays out; the mention and the direct message are
		// shown.
		prefs.edit().putBoolean("twitterTimelineActivated", false).putBoolean("twitterMentionsActivated", true)
				.putBoolean("twitterDMActivated", true).commit();
		apply();
		assertEquals(Arrays.asList("This is how your notifications will scroll", "bob: @alice lunch?", "bob: Secret"),
				waitForTweets(3));
	}

	/** Bob's tweet has scrolled by on alice's bar, after Apply. */
	private void tweetScrolledBy() throws Exception {
		// The tweet exists before Apply, so the first fetch shows the example and the tweet, and
		// both are then scrolled off.
		as("bob").updateStatus("Anyone for tennis");
		signInApp("alice");
		apply();
		waitForTweets(2);
		scrollOff(onlyBar());
		runFor(Duration.ofSeconds(1));
	}

	@Test
	public void timelineTweetIsAnsweredFromThePopup() throws Exception {
		tweetScrolledBy();
		// The Twitter alarm repeats every five minutes; once it fires, the bar shows the tweet on
		// its own.
		assertEquals(5 * 60 * 1000, fireAlarm("updateTwitter"));
		assertEquals(Arrays.asList("bob: Anyone for tennis"), waitForTweets(1));

		PopupView popup = touchBar();
		EditText reply = (EditText) popup.findViewById(4);
		// The reply field starts as "@" plus the author and a space, so text appended to it forms
		// the reply.
		assertEquals("@bob ", reply.getText().toString());
		reply.append("me");
		popup.findViewById(1).performClick();
		runFor(Duration.ofSeconds(1));
		assertEquals("Sending tweet…", ShadowToast.getTextOfLatestToast());
		final Twitter bob = as("bob");
		// The server may take a moment, so the test waits until the newest status on bob's home
		// timeline is one by alice.
		assertEquals("@bob me", await(() -> {
			Twitter.Status last = bob.getHomeTimeline().get(0);
			return last.getUser().getScreenName().equals("alice") ? last.getText() : null;
		}));
	}

	@Test
	public void logoutStopsTheFeed() throws Exception {
		tweetScrolledBy();
		ScrollingNotificationActivity main = startMain();
		main.getTabHost().setCurrentTab(1);
		// Logout is on the second tab; the alarm is then fired to check that no fetch follows.
		main.getCurrentActivity().findViewById(R.id.buttonLogout).performClick();
		fireAlarm("updateTwitter");
		// a fetch from this server takes a few milliseconds: none comes in a second
		for (int n = 0; n < 100; n++) {
			Thread.sleep(10);
			idle();
			assertEquals(0, overlays(HUDView.class).size());
		}
	}
}
