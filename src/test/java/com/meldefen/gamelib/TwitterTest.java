/*
 * Drives the game's Twitter commands end to end. One test starts with tokens already stored and
 * checks posting and logout. The other logs in from scratch, first with the network check failing
 * and then passing, and checks that the tokens get saved. Both share the preferences file that the
 * game reads at start. Commands go through command(), and received() is used as the output the
 * game sent since its previous call.
 */
package com.meldefen.gamelib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.SharedPreferences;

import com.sugree.twitter.Twitter;

import java.util.Arrays;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

public class TwitterTest extends AppTestBase {
	/**
	 * Mode 0 is Context.MODE_PRIVATE, for the same preferences file the game reads its Twitter
	 * tokens from.
	 */
	private static SharedPreferences prefs() {
		return RuntimeEnvironment.getApplication().getSharedPreferences("AppActivity", 0);
	}

	@Test
	public void aStoredTokenRestoresTheSessionThatPostsUntilLogout() throws Exception {
		// commit() writes synchronously, so the tokens are on disk before startGame() builds the
		// session from them.
		prefs().edit().putString("tw_access_token", "tok").putString("tw_access_secret", "sec").commit();
		Twitter twitter = ((IGameActivity) startGame()).twitter;
		assertEquals("TWITTERAPPKEY", twitter.consumerKey);
		assertEquals("TWITTERAPPSECRET", twitter.consumerSecret);
		assertEquals("sec", twitter.accessSecret);
		assertEquals("True", command("TWITTER:isLogged"));
		// Drains earlier output so the count below sees only the two posts.
		received();
		assertEquals("True", command("TWITTER:post|Hi|http://u|X|#tag"));
		// A "#" link and a "#" hashtag are left out of the text, so this post is just "Yo".
		command("TWITTER:post|Yo|#|X|#");
		assertEquals(Arrays.asList("Hi http://u #tag", "Yo"), twitter.posted);
		// With limit -1 split keeps trailing pieces, so two occurrences give three pieces, minus
		// one.
		assertEquals(2, received().split("executeCommand TWITTER_POST_TRUE", -1).length - 1);
		command("TWITTER:logout");
		assertEquals("False", command("TWITTER:isLogged"));
		command("TWITTER:post|Hi|#|X|#");
		assertEquals(2, twitter.posted.size());
		assertTrue(received().contains("executeCommand TWITTER_POST_FALSE"));
	}

	@Test
	public void loginNeedsTheNetworkThenStoresTheTokens() throws Exception {
		Twitter twitter = ((IGameActivity) startGame()).twitter;
		assertEquals("False", command("TWITTER:isLogged"));
		// These statics are shared by the whole test run, so they are saved here and restored in
		// finally.
		boolean found = NativeMethods.bIsDNSReccordFound;
		Thread thread = NativeMethods.testthread;
		NativeMethods.testthread = new Thread();
		try {
			NativeMethods.bIsDNSReccordFound = false;
			received();
			command("TWITTER:login");
			AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
			assertTrue(dialog.isShowing());
			assertEquals(activity.getString(R.string.q_NetworkNotAvailable), shadowOf(dialog).getMessage().toString());
			assertEquals("False", command("TWITTER:isLogged"));
			NativeMethods.bIsDNSReccordFound = true;
			command("TWITTER:login");
			// The same dialog as before means a login with the network up shows no new dialog.
			assertSame(dialog, ShadowAlertDialog.getLatestAlertDialog());
		} finally {
			NativeMethods.bIsDNSReccordFound = found;
			NativeMethods.testthread = thread;
		}
		assertEquals("True", command("TWITTER:isLogged"));
		assertEquals(twitter.accessToken, prefs().getString("tw_access_token", null));
		assertEquals(twitter.accessSecret, prefs().getString("tw_access_secret", null));
		assertTrue(received().contains("executeCommand TWITTER:OnLogged"));
	}
}
