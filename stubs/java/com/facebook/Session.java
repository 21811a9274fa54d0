// Stand-in for the Facebook SDK's Session: a session with an application id opens at once with a
// new access token (valid 60 days) kept in the app's preferences, so later sessions start with it
// loaded; without an application id opening fails. Callbacks hear every state change.
package com.facebook;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;

import java.util.Date;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

public class Session {
	public interface StatusCallback {
		void call(Session session, SessionState state, Exception exception);
	}

	public static class Builder {
		private final Context context;
		private String applicationId;

		public Builder(Context context) { this.context = context; }

		public Builder setApplicationId(String applicationId) {
			this.applicationId = applicationId;
			return this;
		}

		public Session build() { return new Session(context, applicationId); }
	}

	public static class OpenRequest {
		StatusCallback callback;

		/**
		 * The activity is ignored here; the SDK's request uses it to start the login activity.
		 */
		public OpenRequest(Activity activity) {}

		public OpenRequest setCallback(StatusCallback callback) {
			this.callback = callback;
			return this;
		}
	}

	static final String PREFS = "com.facebook.Session";
	private static Session activeSession;

	private final SharedPreferences prefs;
	private final String applicationId;
	private final List<StatusCallback> callbacks = new CopyOnWriteArrayList<StatusCallback>();
	private SessionState state = SessionState.CREATED;
	private String accessToken;
	private Date expirationDate;

	Session(Context context, String applicationId) {
		this.applicationId = applicationId;
		prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
		accessToken = prefs.getString("token", null);
		if (accessToken != null) {
			expirationDate = new Date(prefs.getLong("expires", 0));
			state = SessionState.CREATED_TOKEN_LOADED;
		}
	}

	public static Session getActiveSession() { return activeSession; }

	public static void setActiveSession(Session session) { activeSession = session; }

	public static void saveSession(Session session, Bundle bundle) {
		bundle.putString("com.facebook.Session.applicationId", session.applicationId);
		bundle.putString("com.facebook.Session.state", session.state.name());
	}

	public void openForRead(OpenRequest request) {
		addCallback(request.callback);
		setState(SessionState.OPENING, null);
		if (applicationId == null || applicationId.length() == 0) {
			setState(SessionState.CLOSED_LOGIN_FAILED, new FacebookException("no application id"));
			return;
		}
		if (accessToken == null) {
			accessToken = UUID.randomUUID().toString().replace("-", "");
			expirationDate = new Date(System.currentTimeMillis() + 60L * 24 * 3600 * 1000);
			prefs.edit().putString("token", accessToken).putLong("expires", expirationDate.getTime()).apply();
		}
		setState(SessionState.OPENED, null);
	}

	public void closeAndClearTokenInformation() {
		prefs.edit().clear().apply();
		accessToken = null;
		expirationDate = null;
		setState(SessionState.CLOSED, null);
	}

	/**
	 * All arguments are ignored and this returns isOpened(), unlike the SDK, which updates the
	 * session from the login activity's result.
	 */
	public boolean onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
		return isOpened();
	}

	public void addCallback(StatusCallback callback) {
		if (callback != null && !callbacks.contains(callback))
			callbacks.add(callback);
	}

	public void removeCallback(StatusCallback callback) { callbacks.remove(callback); }

	public boolean isOpened() { return state == SessionState.OPENED; }

	public boolean isClosed() { return state == SessionState.CLOSED || state == SessionState.CLOSED_LOGIN_FAILED; }

	public SessionState getState() { return state; }

	public String getApplicationId() { return applicationId; }

	public String getAccessToken() { return accessToken; }

	public Date getExpirationDate() { return expirationDate; }

	private void setState(SessionState newState, Exception exception) {
		state = newState;
		for (StatusCallback callback : callbacks)
			callback.call(this, newState, exception);
	}
}
