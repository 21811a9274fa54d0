/*
 * Checks the banner ad, the interstitial ads and the two analytics services as the started game
 * drives them through engine variables and commands. Banner placement and visibility follow the
 * engine's getADState answer, read once per frame, and each frame reports the banner's size as
 * ADS_SIZE. Interstitials are tracked in IGameActivity.m_fsads by the name given as the command's
 * last field. Analytics results are read from the recorded hits of the activity's Tracker and from
 * FlurryAgent.events.
 */
package com.meldefen.gamelib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.RelativeLayout;

import com.flurry.android.FlurryAgent;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.analytics.Tracker;

import java.util.Arrays;
import java.util.Map;

import org.junit.Test;

public class AdsAnalyticsTest extends AppTestBase {
	/**
	 * Runs one frame and returns only what the engine received during it, since received() empties
	 * the log.
	 */
	private String frame() {
		AppStart.frame(activity);
		return received();
	}

	/**
	 * True when the banner's layout rules include ALIGN_PARENT_BOTTOM; getRules() holds 0 for a
	 * rule that is not set.
	 */
	private boolean bottom(AdView ad) {
		return ((RelativeLayout.LayoutParams) ad.getLayoutParams()).getRules()[RelativeLayout.ALIGN_PARENT_BOTTOM] != 0;
	}

	@Test
	public void theBannerIsLoadedPlacedReportedHiddenAndDestroyed() throws Exception {
		startGame();
		AdView ad = activity.adView;
		// The banner sits inside a container that is the frame's second child (index 1).
		assertSame(activity.frame, ad.getParent().getParent());
		assertEquals(1, activity.frame.indexOfChild((View) ad.getParent()));
		assertTrue(received().contains("executeCommand ADLoaded"));
		assertTrue(bottom(ad));
		// With getADState unset the banner stays at the bottom and the frame reports "420 0 320
		// 50".
		assertTrue(frame().contains("executeCommand ADS_SIZE:420 0 320 50"));
		engineSet("getADState", "visible");
		// The first frame applies the new "visible" state and moves the banner off the bottom; the
		// next frame's log then carries the new size "0 0 320 50".
		AppStart.frame(activity);
		assertFalse(bottom(ad));
		assertTrue(frame().contains("executeCommand ADS_SIZE:0 0 320 50"));
		// "off:b" hides the banner (GONE) and stops the size report; "visible:b" shows it again at
		// the bottom.
		engineSet("getADState", "off:b");
		assertFalse(frame().contains("ADS_SIZE"));
		assertEquals(View.GONE, ad.getVisibility());
		engineSet("getADState", "visible:b");
		AppStart.frame(activity);
		assertEquals(View.VISIBLE, ad.getVisibility());
		assertTrue(bottom(ad));
		// After destroy, a banner load that still completes must not report ADLoaded to the
		// engine.
		controller.pause().stop().destroy();
		ad.loadAd(new AdRequest.Builder().build());
		AppStart.settle();
		assertFalse(received().contains("ADLoaded"));
	}

	@Test
	public void noBannerWithoutUnitIdAndNoFirstRunEventAfterTheFirstRun() throws Exception {
		// An empty AdMob unit id leaves no banner, so the frame has a single child and sends no ad
		// commands; runIndex 3 leaves only the start event "s", with no "f" event in either
		// service.
		engineSet("InitAdMobProvider", "");
		engineSet("runIndex", "3");
		FlurryAgent.events.clear();
		startGame();
		assertNull(activity.adView);
		assertEquals(1, activity.frame.getChildCount());
		String log = frame();
		assertFalse(log.contains("ADS_SIZE") || log.contains("ADFailed") || log.contains("getADState"));
		assertEquals(1, ((IGameActivity) activity).googleAnalyticsTracker.hits.size());
		assertEquals(Arrays.asList("s"), FlurryAgent.events);
	}

	@Test
	public void interstitialsLoadShowFailAndLeave() throws Exception {
		IGameActivity game = startGame();
		received();
		// The first isLoaded goes out unsettled and the second is settled; the log then holds
		// exactly one OnRecieve for N (two pieces after the split), and the following isLoaded
		// replies "True".
		assertEquals("False", NativeMethods.executeCommandJava("FSADS:isLoaded:UNIT:N", "7"));
		assertEquals("False", command("FSADS:isLoaded:UNIT:N"));
		String log = received();
		assertEquals(2, log.split("CMDSTR#FSADS:OnRecieve:N", -1).length);
		assertEquals("True", command("FSADS:isLoaded:UNIT:N"));
		assertEquals("True", command("FSADS:Show:N"));
		log = received();
		assertTrue(log.contains("CMDSTR#FSADS:OnDidDismissScreen:N\n"));
		assertTrue(log.contains("CMDSTR#ANALYTICS_EVENT:FSADS_dis_N"));
		// Dismissal removes the entry for N, so the next isLoaded starts a new load and reports
		// OnRecieve again.
		assertFalse(game.m_fsads.containsKey("N"));
		assertEquals("False", command("FSADS:isLoaded:UNIT:N"));
		assertTrue(received().contains("CMDSTR#FSADS:OnRecieve:N"));

		// An empty unit id reports OnError and keeps no entry for E, so repeating the command
		// reports the error again.
		assertEquals("False", command("FSADS:isLoaded::E"));
		assertTrue(received().contains("CMDSTR#FSADS:OnError:E"));
		assertFalse(game.m_fsads.containsKey("E"));
		command("FSADS:isLoaded::E");
		assertTrue(received().contains("CMDSTR#FSADS:OnError:E"));

		// Without a name field the key is "" and the analytics label uses "def"; leaving the app
		// also removes that entry.
		command("FSADS:isLoaded:UNIT");
		game.m_fsads.get("").onAdLeftApplication();
		log = received();
		assertTrue(log.contains("CMDSTR#FSADS:OnWillLeaveApp:\n"));
		assertTrue(log.contains("CMDSTR#ANALYTICS_EVENT:FSADS_clk_def"));
		assertFalse(game.m_fsads.containsKey(""));
	}

	/**
	 * Builds an expected tracker hit; the label key is left out when label is null, which differs
	 * from an empty label in the map comparison.
	 */
	private static Map<String, String> hit(String category, String action, String label) {
		Map<String, String> hit = new java.util.HashMap<>();
		hit.put("category", category);
		hit.put("action", action);
		if (label != null)
			hit.put("label", label);
		return hit;
	}

	@Test
	public void analyticsStartEventsAndCommands() throws Exception {
		FlurryAgent.events.clear();
		startGame();
		String pkg = activity.getPackageName();
		Tracker tracker = ((IGameActivity) activity).googleAnalyticsTracker;
		// A start with the default engine values records "s" and "f" in both services, anonymized
		// IP included.
		assertEquals("UA-00000000-1", tracker.trackingId);
		assertTrue(tracker.anonymizeIp);
		assertEquals(Arrays.asList(hit(pkg, "s", null), hit(pkg, "f", null)), tracker.hits);
		assertEquals("FLURRYAPIKEY0000000", FlurryAgent.sessionApiKey);
		assertEquals(Arrays.asList("s", "f"), FlurryAgent.events);
		tracker.hits.clear();
		FlurryAgent.events.clear();
		// "a,b,c" gives action a, category b and label c; a single value uses the package name as
		// category and an empty label. ANALYTICS_EVENT reaches both services, FLURRYANALYTICS only
		// Flurry.
		assertEquals("True", command("GA_TRACKER:a,b,c"));
		command("GA_TRACKER:a");
		command("ANALYTICS_EVENT:x");
		assertEquals("True", command("FLURRYANALYTICS:y"));
		assertEquals(Arrays.asList(hit("b", "a", "c"), hit(pkg, "a", ""), hit(pkg, "x", "")), tracker.hits);
		assertEquals(Arrays.asList("x", "y"), FlurryAgent.events);
		// Stopping the activity ends the Flurry session, which clears its key.
		controller.pause().stop();
		assertNull(FlurryAgent.sessionApiKey);
	}
}
