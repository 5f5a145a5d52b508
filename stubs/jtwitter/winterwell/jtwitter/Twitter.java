/*
 * Stand-in for the jtwitter library's Twitter class (no registry serves jtwitter): the members this app
 * calls, against the Twitter API's JSON answers.
 */
package winterwell.jtwitter;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Twitter {

	private static final String API = "http://api.twitter.com/1.1/";

	private final OAuthSignpostClient client;
	private Integer count;

	public Twitter(String name, OAuthSignpostClient client) {
		this.client = client;
	}

	/** How many items the timelines give; null leaves the API's default. */
	public void setCount(Integer count) {
		this.count = count;
	}

	public List<Status> getHomeTimeline() {
		return timeline("statuses/home_timeline.json", "user");
	}

	public List<Status> getMentions() {
		return timeline("statuses/mentions_timeline.json", "user");
	}

	/** Direct messages to the user; each one's user is its sender. */
	public List<Status> getDirectMessages() {
		return timeline("direct_messages.json", "sender");
	}

	public Status updateStatus(String text) {
		try {
			return new Status(new JSONObject(client.request(API + "statuses/update.json", "status", text)), "user");
		} catch (IOException | JSONException e) {
			throw new RuntimeException(e);
		}
	}

	private List<Status> timeline(String path, String author) {
		try {
			JSONArray items = new JSONArray(client.request(API + path + (count == null ? "" : "?count=" + count)));
			List<Status> statuses = new ArrayList<Status>();
			for (int i = 0; i < items.length(); i++) {
				statuses.add(new Status(items.getJSONObject(i), author));
			}
			return statuses;
		} catch (IOException | JSONException e) {
			throw new RuntimeException(e);
		}
	}

	public static class Status {
		private final String text;
		private final User user;

		Status(JSONObject json, String author) throws JSONException {
			text = json.getString("text");
			user = new User(json.getJSONObject(author).getString("screen_name"));
		}

		public String getText() {
			return text;
		}

		public User getUser() {
			return user;
		}
	}

	public static class User {
		private final String screenName;

		User(String screenName) {
			this.screenName = screenName;
		}

		public String getScreenName() {
			return screenName;
		}
	}
}
