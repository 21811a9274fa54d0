/*
 * Drives the Facebook plugin through the engine's command strings on a started game. Each test
 * checks two things: the immediate "True" or "False" reply, and the CMDRESPONSESTR or CMDSTR
 * answers the plugin posts to the engine afterwards. Games start with a valid expansion file
 * through AppTestBase. command() sends with response handle 7 and settles the main looper, and
 * received() returns the engine's log and empties it, so each assertion sees only what happened
 * since the previous read.
 */
package com.meldefen.facebookplugin;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.os.Bundle;

import com.facebook.Session;
import com.meldefen.gamelib.AppStart;
import com.meldefen.gamelib.AppTestBase;
import com.meldefen.gamelib.NativeMethods;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

public class FacebookPluginTest extends AppTestBase {
	/**
	 * A post command whose field values go through as written; the tests append " autologin true"
	 * to the same string to make the post log in first.
	 */
	private static final String POST = "FacebookPlugin.Post:description ZA== caption Yw== picture cA== name bg==";

	/**
	 * Builds the login answer expected for session s: "1000" followed by the token's hash, then
	 * the token, the expiry in milliseconds and a fixed last field. The mask 0x7fffffff clears the
	 * sign bit so the number has no minus sign; a hash of -5, for example, becomes 2147483643.
	 */
	private static String success(Session s) {
		String token = s.getAccessToken();
		return "FacebookPlugin.LoginSuccess:1000" + (token.hashCode() & 0x7fffffff) + ":" + token + ":" + s.getExpirationDate().getTime() + ":UGxheWVy";
	}

	/**
	 * The answer to a Login always goes back on the handle the command came with: 7 through
	 * command(), 9 when sent directly.
	 */
	@Test
	public void loginOpensTheSessionAndAnswersEachHandle() throws Exception {
		startGame();
		assertEquals("True", command("FacebookPlugin.isEnabled"));
		assertEquals("False", command("FacebookPlugin.isLogged"));
		assertEquals("True", command("FacebookPlugin.Login"));
		Session first = Session.getActiveSession();
		assertTrue(received().contains("CMDRESPONSESTR#7#" + success(first)));
		assertEquals("True", command("FacebookPlugin.isLogged"));
		// A second Login while the first session is open is answered on handle 9 with that same
		// session's data; executeCommandJava does not settle, so settle() runs the posted answer
		// before reading.
		NativeMethods.executeCommandJava("FacebookPlugin.Login", "9");
		AppStart.settle();
		assertTrue(received().contains("CMDRESPONSESTR#9#" + success(first)));
		Bundle state = new Bundle();
		// Saving the activity state also stores the open session's application id and state in the
		// bundle.
		controller.saveInstanceState(state);
		assertEquals("100000000000000", state.getString("com.facebook.Session.applicationId"));
		assertEquals("OPENED", state.getString("com.facebook.Session.state"));
		assertEquals("True", command("FacebookPlugin.Logoff"));
		assertEquals("False", command("FacebookPlugin.isLogged"));
		// After Logoff a fresh Login must create a new active Session object rather than reuse the
		// closed one.
		command("FacebookPlugin.Login");
		Session second = Session.getActiveSession();
		assertNotSame(first, second);
		assertTrue(received().contains("CMDRESPONSESTR#7#" + success(second)));
		assertEquals("True", command("FacebookPlugin.isLogged"));
	}

	@Test
	public void withoutAppIdFacebookIsDisabledAndLoginFails() throws Exception {
		// engineSet overrides AppID for this test only; tearDown puts the saved value back.
		engineSet("FacebookPlugin.AppID", "");
		startGame();
		assertEquals("False", command("FacebookPlugin.isEnabled"));
		command("FacebookPlugin.Login");
		assertTrue(received().contains("CMDRESPONSESTR#7#FacebookPlugin.LoginFailed"));
		assertEquals("False", command("FacebookPlugin.isLogged"));
	}

	@Test
	public void cacheProfilePictureDownloadsIntoTheFilesFolder() throws Exception {
		startGame();
		// Both cache requests are accepted at once; their downloads answer later from a background
		// task.
		assertEquals("True", command("FacebookPlugin.CacheProfilePicture:42:a.png:5:5:5"));
		assertEquals("True", command("FacebookPlugin.CacheProfilePicture:42:a.png:50:50"));
		String log = "";
		// Settles up to 100 times until an answer for handle 7 shows up, then once more so a
		// second late answer is also collected.
		for (int n = 0; n < 100 && !log.contains("#7#FacebookPlugin.CacheProfilePicture"); n++) {
			AppStart.settle();
			log += received();
		}
		AppStart.settle();
		log += received();
		// split with limit -1 keeps trailing empty pieces, so a length of 2 means the failure
		// answer appears in the log exactly once.
		assertEquals(2, log.split("#7#FacebookPlugin.CacheProfilePictureFailed", -1).length);
		// A local HTTP server on a free port (port 0) serves three bytes at /p, so the task's
		// success path runs without any outside network.
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/p", x -> {
			x.sendResponseHeaders(200, 3);
			x.getResponseBody().write(new byte[] {1, 2, 3});
			x.close();
		});
		server.start();
		try {
			// tokens[2] of the split command is "a.png", the file name the task writes into the
			// files folder; "7" is the handle it answers.
			ImageDownloaderTask task = new ImageDownloaderTask("FacebookPlugin.CacheProfilePicture:42:a.png:50:50".split(":"), "7");
			task.execute("http://127.0.0.1:" + server.getAddress().getPort() + "/p");
			// get() waits up to 10 seconds for the background download; onPostExecute runs on the
			// main looper, which is why settle() follows before reading the log.
			task.get(10, TimeUnit.SECONDS);
		} finally {
			server.stop(0);
		}
		AppStart.settle();
		File file = new File(activity.getFilesDir(), "a.png");
		// The file holds exactly the served bytes once the ".part" file has been renamed over it.
		assertArrayEquals(new byte[] {1, 2, 3}, Files.readAllBytes(file.toPath()));
		assertTrue(received().contains("CMDRESPONSESTR#7#FacebookPlugin.CacheProfilePictureSuccess:" + file.getAbsolutePath()));
	}

	/**
	 * Without a login, Post and InviteFriends reply "False" and post nothing; with autologin the
	 * post logs in first and later commands no longer need it.
	 */
	@Test
	public void inviteAndPostNeedALoginThatAutologinMakes() throws Exception {
		startGame();
		received();
		assertEquals("False", command("FacebookPlugin.InviteFriends:Hi:Come:1,2"));
		assertEquals("False", command(POST));
		assertFalse(received().contains("FacebookPlugin"));
		// One autologin post yields three log entries: FACEBOOK_POST_TRUE on handle 7, a Post
		// success command and the fb_post_ok analytics event.
		command(POST + " autologin true");
		String log = received();
		assertTrue(log.contains("CMDRESPONSESTR#7#FACEBOOK_POST_TRUE"));
		assertTrue(log.contains("executeCommand CMDSTR#FacebookPlugin.Post:Success:1000_"));
		assertTrue(log.contains("executeCommand CMDSTR#ANALYTICS_EVENT:fb_post_ok"));
		assertEquals("True", command("FacebookPlugin.isLogged"));
		assertEquals("True", command(POST));
		assertTrue(received().contains("CMDSTR#FacebookPlugin.Post:Success:1000_"));
		// A post whose last key has no value is still accepted and succeeds.
		assertEquals("True", command("FacebookPlugin.Post:description ZA== name"));
		assertTrue(received().contains("CMDSTR#FacebookPlugin.Post:Success:1000_"));
		assertEquals("True", command("FacebookPlugin.InviteFriends:Hi:Come:1,2"));
		assertTrue(received().contains("executeCommand CMDSTR#FacebookPlugin.Result.InviteFriends:Success:"));
	}

	@Test
	public void sessionCallbackFollowsStartAndStop() throws Exception {
		startGame();
		command("FacebookPlugin.Login");
		Session s = Session.getActiveSession();
		// While the activity is stopped, a session opening must not reach the engine; after
		// restart and resume the same session's opening is answered on handle 7.
		controller.pause().stop();
		received();
		s.openForRead(new Session.OpenRequest(activity));
		AppStart.settle();
		assertFalse(received().contains("LoginSuccess"));
		controller.restart().resume();
		s.openForRead(new Session.OpenRequest(activity));
		AppStart.settle();
		assertTrue(received().contains("CMDRESPONSESTR#7#" + success(s)));
		// The activity takes a result with request code 1 without error, and the plugin's own
		// handler returns false for that code.
		activity.onActivityResult(1, Activity.RESULT_OK, null);
		assertFalse(FacebookPlugin.plugin_instance.onActivityResult(activity, 1, Activity.RESULT_OK, null));
	}
}
