// Stand-in for Google Analytics' Tracker: sends nowhere; keeps its id, the anonymize-IP setting and
// the hits it is sent, in order.
package com.google.android.gms.analytics;

import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public class Tracker {
	public final String trackingId;
	public boolean anonymizeIp;
	public final List<Map<String, String>> hits = new CopyOnWriteArrayList<>();

	Tracker(String trackingId) {
		this.trackingId = trackingId;
	}

	public void setAnonymizeIp(boolean anonymize) {
		anonymizeIp = anonymize;
	}

	public void send(Map<String, String> hit) {
		hits.add(hit);
	}
}
