// Stand-in for the Facebook SDK's Request: the /me request. An open session answers with a user
// derived from its access token (id "1000..." and first name "Player"); any other session gets an
// error. The answer is posted to the main looper.
package com.facebook;

import android.os.Handler;
import android.os.Looper;

import com.facebook.model.GraphUser;

public class Request {
	public interface GraphUserCallback {
		void onCompleted(GraphUser user, Response response);
	}

	private final Session session;
	private final GraphUserCallback callback;

	private Request(Session session, GraphUserCallback callback) {
		this.session = session;
		this.callback = callback;
	}

	public static Request newMeRequest(Session session, GraphUserCallback callback) {
		return new Request(session, callback);
	}

	public void executeAsync() {
		final boolean open = session.isOpened();
		// Makes the user up from the token; the SDK asks the Graph API for it.
		final GraphUser user = open ? new GraphUser("1000" + (session.getAccessToken().hashCode() & 0x7fffffff), "Player") : null;
		final Response response = new Response(open ? null : new FacebookRequestError("session is not open"));
		new Handler(Looper.getMainLooper()).post(new Runnable() { public void run() { callback.onCompleted(user, response); } });
	}
}
