// Stand-in for the Facebook SDK's WebDialog: the feed and requests dialogs. On show() the dialog
// completes (posted to the main looper): the feed dialog with a new "post_id", the requests dialog
// with the ids it went to ("to[0]", ...; none here). A session that is not open gets an error.
package com.facebook.widget;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.facebook.FacebookException;
import com.facebook.Session;

public class WebDialog {
	public interface OnCompleteListener {
		void onComplete(Bundle values, FacebookException error);
	}

	public static class Builder {
		private final Session session;
		private final boolean feed;
		private OnCompleteListener listener;

		Builder(Session session, boolean feed) {
			this.session = session;
			this.feed = feed;
		}

		public Builder setOnCompleteListener(OnCompleteListener listener) {
			this.listener = listener;
			return this;
		}

		public WebDialog build() { return new WebDialog(session, feed, listener); }
	}

	public static class FeedDialogBuilder extends Builder {
		public FeedDialogBuilder(Context context, Session session, Bundle parameters) { super(session, true); }
	}

	public static class RequestsDialogBuilder extends Builder {
		public RequestsDialogBuilder(Context context, Session session, Bundle parameters) { super(session, false); }
	}

	private static int postCount;
	private final Session session;
	private final boolean feed;
	private final OnCompleteListener listener;

	WebDialog(Session session, boolean feed, OnCompleteListener listener) {
		this.session = session;
		this.feed = feed;
		this.listener = listener;
	}

	/**
	 * Shows nothing and completes at once; the SDK's dialog waits for the user.
	 */
	public void show() {
		final Bundle values = session.isOpened() ? new Bundle() : null;
		final FacebookException error = values == null ? new FacebookException("session is not open") : null;
		if (values != null && feed)
			values.putString("post_id", "1000_" + (++postCount));
		new Handler(Looper.getMainLooper()).post(new Runnable() { public void run() { listener.onComplete(values, error); } });
	}
}
