// Stand-in for the Twitter helper's AsyncTwitterRunner: logout ends the session at once and
// reports onComplete.
package com.sugree.twitter;

import android.content.Context;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.MalformedURLException;

public class AsyncTwitterRunner {
	public interface RequestListener {
		void onComplete(String response);

		void onIOException(IOException e);

		void onFileNotFoundException(FileNotFoundException e);

		void onMalformedURLException(MalformedURLException e);

		void onTwitterError(TwitterError e);
	}

	private final Twitter twitter;

	public AsyncTwitterRunner(Twitter twitter) {
		this.twitter = twitter;
	}

	public void logout(Context context, RequestListener listener) {
		// Runs at once on the caller's thread with no request, unlike the library's background
		// logout.
		twitter.setOAuthAccessToken(null, null);
		listener.onComplete("");
	}
}
