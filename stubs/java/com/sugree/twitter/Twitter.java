// Stand-in for the Twitter helper's Twitter: no service; authorize signs in at once with a fresh
// access token and secret, and updateStatus keeps the posted texts while a session is held.
package com.sugree.twitter;

import android.app.Activity;
import android.os.Bundle;

import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

public class Twitter {
	public interface DialogListener {
		void onComplete(Bundle values);

		void onTwitterError(TwitterError e);

		void onError(DialogError e);

		void onCancel();
	}

	public final String consumerKey;
	public final String consumerSecret;
	public String accessToken;
	public String accessSecret;
	public final List<String> posted = new CopyOnWriteArrayList<>();

	public Twitter(int icon, String consumerKey, String consumerSecret) {
		this.consumerKey = consumerKey;
		this.consumerSecret = consumerSecret;
	}

	public void setOAuthAccessToken(String token, String secret) {
		accessToken = token;
		accessSecret = secret;
	}

	public boolean isSessionValid() {
		return accessToken != null && accessToken.length() > 0;
	}

	public void authorize(Activity activity, DialogListener listener) {
		setOAuthAccessToken(UUID.randomUUID().toString(), UUID.randomUUID().toString());
		Bundle values = new Bundle();
		values.putString("access_token", accessToken);
		values.putString("secret_token", accessSecret);
		listener.onComplete(values);
	}

	public boolean updateStatus(String status) {
		if (!isSessionValid())
			return false;
		posted.add(status);
		return true;
	}
}
