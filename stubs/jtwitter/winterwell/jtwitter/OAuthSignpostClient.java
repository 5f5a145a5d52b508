/*
 * Stand-in for the jtwitter library's OAuthSignpostClient (no registry serves jtwitter): the members this
 * app calls. It signs each request with OAuth through signpost and sends it over HttpURLConnection.
 */
package winterwell.jtwitter;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import oauth.signpost.OAuth;
import oauth.signpost.OAuthConsumer;
import oauth.signpost.basic.DefaultOAuthConsumer;
import oauth.signpost.http.HttpParameters;

public class OAuthSignpostClient {

	private final OAuthConsumer consumer;

	public OAuthSignpostClient(String consumerKey, String consumerSecret, String accessToken, String accessTokenSecret) {
		consumer = new DefaultOAuthConsumer(consumerKey, consumerSecret);
		consumer.setTokenWithSecret(accessToken, accessTokenSecret);
	}

	/** Sends a signed request; with a form (name, value, ...) it is a POST. Returns the answer's body. */
	String request(String url, String... form) throws IOException {
		HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
		try {
			// The form takes part in the signature; signpost can't read it from the connection
			StringBuilder body = new StringBuilder();
			HttpParameters formParameters = new HttpParameters();
			for (int i = 0; i < form.length; i += 2) {
				body.append(i == 0 ? "" : "&").append(form[i]).append('=').append(OAuth.percentEncode(form[i + 1]));
				formParameters.put(form[i], OAuth.percentEncode(form[i + 1]));
			}
			consumer.setAdditionalParameters(formParameters);
			if (form.length > 0) {
				connection.setRequestMethod("POST");
				connection.setDoOutput(true);
			}
			consumer.sign(connection);
			if (form.length > 0) {
				connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
				OutputStream out = connection.getOutputStream();
				out.write(body.toString().getBytes("UTF-8"));
				out.close();
			}
			if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
				throw new IOException(url + ": HTTP " + connection.getResponseCode());
			}
			InputStream in = connection.getInputStream();
			ByteArrayOutputStream answer = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			for (int n; (n = in.read(buffer)) > 0;) {
				answer.write(buffer, 0, n);
			}
			in.close();
			return answer.toString("UTF-8");
		} catch (oauth.signpost.exception.OAuthException e) {
			throw new IOException(e);
		} finally {
			connection.disconnect();
		}
	}
}
