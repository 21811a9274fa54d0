// Stand-in for the Flurry SDK's FlurryAgent: sends nowhere; keeps the open session's API key
// (null when no session is open), the log setting and the logged events, in order.
package com.flurry.android;

import android.content.Context;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public final class FlurryAgent {
	public static String sessionApiKey;
	public static boolean logEnabled = true;
	public static final List<String> events = new CopyOnWriteArrayList<>();

	private FlurryAgent() {
	}

	public static void onStartSession(Context context, String apiKey) {
		sessionApiKey = apiKey;
	}

	public static void onEndSession(Context context) {
		sessionApiKey = null;
	}

	public static void setLogEnabled(boolean enabled) {
		logEnabled = enabled;
	}

	public static void logEvent(String eventId) {
		events.add(eventId);
	}
}
