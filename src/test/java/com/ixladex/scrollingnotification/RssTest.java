/*
 * Checks that the RSS source reads feeds from a loopback JDK HttpServer and scrolls their items
 * newest first, merged across every activated feed. startFeeds serves three feeds and stores four
 * URLs on bar 0: feed a, feed b marked deactivated, a port with nothing listening, and feed c.
 * Each item's title names its feed and day, so the assertions show both which feeds were read and
 * the order the items were merged in. The default locale is switched for each test and restored
 * afterwards.
 */
package com.ixladex.scrollingnotification;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class RssTest extends AppTest {

	private HttpServer feeds;

	/** An RSS 2.0 feed whose item "name-day" is dated that day of December 2026, or undated for day 0. */
	private void serve(final String name, final int... days) {
		// The body is rebuilt on every request, with items in the order the days are given: each
		// titled name-day, linked under news.example and carrying an HTML description inside
		// CDATA.
		feeds.createContext("/" + name, exchange -> {
			StringBuilder xml = new StringBuilder("<?xml version=\"1.0\"?><rss version=\"2.0\"><channel><title>" + name + "</title>");
			for (int day : days) {
				// The formatter is given Locale.US explicitly because startFeeds sets the default
				// locale to France; day 0 gets no pubDate element at all.
				String date = day == 0 ? "" : "<pubDate>" + ZonedDateTime.of(2026, 12, day, 10, 0, 0, 0, ZoneOffset.UTC)
						.format(DateTimeFormatter.ofPattern("EEE, dd MMM yyyy HH:mm:ss 'GMT'", Locale.US)) + "</pubDate>";
				xml.append("<item><title>" + name + "-" + day + "</title><link>http://news.example/" + name + "/" + day
						+ "</link><description><![CDATA[<b>Story</b> of day " + day + "]]></description>"
						+ date + "</item>");
			}
			// The content length must be the UTF-8 byte count, which sendResponseHeaders needs
			// before the body is written.
			byte[] body = xml.append("</channel></rss>").toString().getBytes(StandardCharsets.UTF_8);
			exchange.sendResponseHeaders(200, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
	}

	@Before
	public void startFeeds() throws Exception {
		// Port 0 lets the system choose a free port, which is read back through getAddress when
		// the URLs are built.
		feeds = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		serve("a", 10, 12, 14, 16);
		serve("b", 17);
		serve("c", 11, 0, 13, 15);
		Locale.setDefault(Locale.FRANCE); // feeds date in English whatever the phone's language
		feeds.start();
		// A socket opened and closed at once yields a port with nothing listening, so fetching
		// RSS2 fails to connect while the other feeds still load.
		ServerSocket closed = new ServerSocket(0);
		String unreachable = "http://localhost:" + closed.getLocalPort() + "/gone";
		closed.close();
		String base = "http://localhost:" + feeds.getAddress().getPort() + "/";
		// With nbFluxRSS at 4, feeds RSS0 to RSS3 are read; only feed 1 (b) is turned off, and the
		// others have no activation key yet still appear in the results.
		prefs.edit().putBoolean("RSSMode0", true).putInt("nbFluxRSS", 4).putString("RSS0", base + "a")
				.putString("RSS1", base + "b").putBoolean("isRSSActivated1", false).putString("RSS2", unreachable)
				.putString("RSS3", base + "c").commit();
	}

	@After
	public void stopFeeds() {
		feeds.stop(0);
		Locale.setDefault(Locale.US);
	}

	private List<String> waitForItems(final int count) throws Exception {
		// The lambda yields null until a bar exists and shows at least count texts, and the bar's
		// texts after that.
		return await(() -> overlays(HUDView.class).isEmpty() || texts(onlyBar()).size() < count ? null : texts(onlyBar()));
	}

	@Test
	public void applyShowsTheNewestItemsOfTheActivatedFeeds() throws Exception {
		startMain().findViewById(R.id.btnApply).performClick();
		deliverToService();
		// Items from a and c interleave by date (16, 15, 14, 13, 12); b-17, the newest of all, is
		// absent because feed b is deactivated.
		assertEquals(Arrays.asList("This is how your notifications will scroll", "a-16", "c-15", "a-14", "c-13", "a-12"),
				waitForItems(6));
	}

	@Test
	public void feedsAreReadAgainOnTheIntervalAndOpenInTheBrowser() throws Exception {
		// Both settings are written before Apply, so the service starts with them.
		prefs.edit().putInt("nbDisplayedRSS", 1).putInt("rssUpdateTimeInterval", 2).commit();
		startMain().findViewById(R.id.btnApply).performClick();
		deliverToService();
		// The first pass is waited out and scrolled off, so the alarm's refresh starts from an
		// empty bar.
		waitForItems(9);
		scrollOff(onlyBar());
		runFor(Duration.ofSeconds(1));

		// the RSS alarm, every 15 minutes
		assertEquals(15 * 60 * 1000, fireAlarm("updateRSS"));
		// the undated item counts as the oldest
		assertEquals(Arrays.asList("a-16", "c-15", "a-14", "c-13", "a-12", "c-11", "a-10", "c-0"), waitForItems(8));

		// Touching the bar opens the first item, a-16. View 4 shows its description with the HTML
		// tags removed, and view 1 opens its link.
		PopupView popup = touchBar();
		assertEquals("Story of day 16", ((TextView) popup.findViewById(4)).getText().toString());
		popup.findViewById(1).performClick();
		Intent browser = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, browser.getAction());
		assertEquals("http://news.example/a/16", browser.getDataString());
	}
}
