/*
 * Tests the Google Play Games plugin through game commands and the activity lifecycle. They check
 * that login connects and that a stop disconnects, with commands doing nothing while disconnected.
 * They check that a connection failure starts its resolution once, carries the resolving flag
 * across saved state, and reconnects or stays off by the activity result. The static maps of the
 * Games classes hold reported scores and steps across tests, which is why they are cleared first.
 */
package com.meldefen.googleplayservicesplugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.Bundle;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.games.Games;
import com.meldefen.gamelib.AppStart;
import com.meldefen.gamelib.AppTestBase;
import com.meldefen.gamelib.IGameActivity;
import com.meldefen.implosion.AppActivity;

import java.lang.reflect.Field;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

public class GooglePlayServicesPluginTest extends AppTestBase {
	/**
	 * Reads IGameActivity's private m_plugins list by reflection and returns its first
	 * GooglePlayServicesPlugin, or null if there is none.
	 */
	private GooglePlayServicesPlugin plugin() throws Exception {
		Field f = IGameActivity.class.getDeclaredField("m_plugins");
		f.setAccessible(true);
		for (Object p : (List<?>) f.get(activity))
			if (p instanceof GooglePlayServicesPlugin)
				return (GooglePlayServicesPlugin) p;
		return null;
	}

	@Test
	public void loginConnectsAndConnectedItReports() throws Exception {
		Games.Leaderboards.scores.clear();
		Games.Achievements.steps.clear();
		startGame();
		assertEquals("True", command("GPS:isEnabled"));
		command("GPS:Login");
		assertEquals("True", command("GPS:IsLogged"));
		command("GPS:ShowDashboard");
		IntentForResult shown = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals(Games.Leaderboards.ACTION_SHOW_LEADERBOARDS, shown.intent.getAction());
		// 20001 is the request code the plugin uses for the dashboard.
		assertEquals(20001, shown.requestCode);
		command("GPS:reportScoreboard:LB1:42");
		command("GPS:reportAchievement:AC1:3.7");
		assertEquals(Long.valueOf(42), Games.Leaderboards.scores.get("LB1"));
		// 3.7 is stored as 3 steps, so the fraction is dropped.
		assertEquals(Integer.valueOf(3), Games.Achievements.steps.get("AC1"));

		// While stopped, the plugin reports not logged in, starts no dashboard and records no
		// score.
		controller.pause().stop();
		assertEquals("False", command("GPS:IsLogged"));
		command("GPS:ShowDashboard");
		command("GPS:reportScoreboard:LB2:1");
		assertNull(shadowOf(activity).getNextStartedActivityForResult());
		assertNull(Games.Leaderboards.scores.get("LB2"));
		controller.start();
		// Reconnection after start() completes asynchronously, so the looper must run before
		// checking.
		AppStart.settle();
		assertEquals("True", command("GPS:IsLogged"));
		controller.resume();
	}

	@Test
	public void disabledEveryCommandAnswersFalse() throws Exception {
		// Set before startGame() so the plugin reads it at start-up.
		engineSet("GPSEnabled", "0");
		startGame();
		for (String c : new String[] {"GPS:isEnabled", "GPS:Login", "GPS:IsLogged"})
			assertEquals(c, "False", command(c));
	}

	@Test
	public void aFailureIsResolvedOnceAndItsResultReconnects() throws Exception {
		startGame();
		GooglePlayServicesPlugin gps = plugin();
		controller.pause().stop();
		PendingIntent pi = PendingIntent.getActivity(activity, 0, new Intent("resolve"), PendingIntent.FLAG_IMMUTABLE);
		// A failure that carries a PendingIntent is resolved by starting it for result with
		// request code 1001.
		gps.onConnectionFailed(new ConnectionResult(4, pi));
		assertEquals(1001, shadowOf(activity).getNextStartedActivityForResult().requestCode);
		// A second failure while the first is still being resolved starts nothing more.
		gps.onConnectionFailed(new ConnectionResult(4, pi));
		assertNull(shadowOf(activity).getNextStartedActivityForResult());
		// Returning RESULT_OK for request 1001 makes the plugin connect again.
		activity.onActivityResult(1001, Activity.RESULT_OK, null);
		AppStart.settle();
		assertEquals("True", command("GPS:IsLogged"));
		controller.start().resume();
	}

	@Test
	public void withoutResolutionItStaysResolvingAcrossSavedState() throws Exception {
		startGame();
		controller.pause().stop();
		// With no resolution nothing is started, yet the plugin stays in its resolving state, so
		// Login is ignored.
		plugin().onConnectionFailed(new ConnectionResult(4, null));
		command("GPS:Login");
		assertEquals("False", command("GPS:IsLogged"));
		Bundle state = new Bundle();
		controller.saveInstanceState(state);
		assertTrue(state.getBoolean("resolving_error"));
		controller.destroy();
		// Rebuilding from the saved Bundle restores the resolving flag, so Login is still ignored
		// after recreation.
		controller = Robolectric.buildActivity(AppActivity.class).setup(state);
		activity = controller.get();
		AppStart.settle();
		command("GPS:Login");
		assertEquals("False", command("GPS:IsLogged"));
		// A canceled result ends resolving without connecting, so only the next Login connects.
		activity.onActivityResult(1001, Activity.RESULT_CANCELED, null);
		AppStart.settle();
		assertEquals("False", command("GPS:IsLogged"));
		command("GPS:Login");
		assertEquals("True", command("GPS:IsLogged"));
	}
}
