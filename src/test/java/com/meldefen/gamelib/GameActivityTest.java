/*
 * Exercises the game activity and its engine bridge. Covered areas: the one-time native setup,
 * reads from a data pack at an offset inside a file, the background online check, the renderer,
 * touch and sensor input, the lifecycle, the back key, video, alerts and links, text input and the
 * rate prompt. Most tests compare the engine's log, one call per line, against exact text, so the
 * order of calls is part of what is checked. Static state outlives an activity, as do engine
 * variables, which are shared by every test in the JVM. That static state is
 * IGameActivity.bNativeInitialized, GLView.bGameInitialized and NativeMethods' check thread, and
 * the tests reset it themselves before relying on it.
 */
package com.meldefen.gamelib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.flurry.android.FlurryAgent;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Locale;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.SensorEventBuilder;

public class GameActivityTest extends AppTestBase {
	/**
	 * Reads an engine global variable straight from the engine.
	 */
	private static String get(String name) {
		return NativeMethods.executeCommand("getGlobalVariable " + name, null);
	}

	/**
	 * Builds a touch where pointer p has id p at (10+p, 20+p); with two pointers that is id 0 at
	 * (10,20) and id 1 at (11,21), the values the log lines below expect.
	 */
	private static MotionEvent touch(int action, int pointers) {
		MotionEvent.PointerProperties[] props = new MotionEvent.PointerProperties[pointers];
		MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[pointers];
		for (int p = 0; p < pointers; p++) {
			props[p] = new MotionEvent.PointerProperties();
			props[p].id = p;
			coords[p] = new MotionEvent.PointerCoords();
			coords[p].x = 10 + p;
			coords[p].y = 20 + p;
		}
		return MotionEvent.obtain(0, 0, action, pointers, props, coords, 0, 0, 1, 1, 0, 0, 0, 0);
	}

	@Test
	public void gameStartRunsTheNativeSetupOnceAndReadsTheDataPack() throws Exception {
		// Clears the once-per-process flag and the engine's activation so the native setup really
		// runs here; the German default locale makes the app set forcelocale DE, and the finally
		// block restores the locale for later tests.
		IGameActivity.bNativeInitialized = false;
		engineSet("isNativeActivated", "0");
		engineSet("iRate", "changed");
		Locale locale = Locale.getDefault();
		Locale.setDefault(Locale.GERMANY);
		try {
			startGame();
		} finally {
			Locale.setDefault(locale);
		}
		String log = received();
		assertEquals("1", get("isNativeActivated"));
		assertTrue(log.contains("setGlobalVariable deviceuid NOTRACKING"));
		assertTrue(log.contains("setGlobalVariable forcelocale DE"));
		assertTrue(log.contains("ANDROID_PACKAGE_VERSION=1 ANDROID_PACKAGE_NAME=com.meldefen.implosion"));
		assertTrue(log.contains("setGlobalVariable AppVersion 1.0"));
		assertTrue(log.contains("do_main_header " + activity.getFilesDir().getAbsolutePath() + "/"));
		// The cvar iRate reads "1" after the start although the variable was set to "changed".
		assertEquals("1", NativeMethods.executeCommand("getCVar iRate", null));
		assertTrue(shadowOf((SensorManager) activity.getSystemService(Context.SENSOR_SERVICE)).hasListener(activity));
		assertSame(activity.frame, AppStart.glView(activity).getParent());

		// A second start in the same process writes no isNativeActivated and leaves it at 1, so
		// the native setup is not repeated.
		controller.pause().stop().destroy();
		startGame();
		assertFalse(received().contains("isNativeActivated"));
		assertEquals("1", get("isNativeActivated"));
	}

	@Test
	public void dataPackCallsReadThePackInsideItsFile() throws Exception {
		// The pack is bytes 4 to 9 of the file, "ABCDEF". Whence 0 sets, 1 moves and 2 counts from
		// the pack's end: seek(0,2) gives 6, seek(2,0) then a 3-byte read gives "CDE" and position
		// 5, and seek(-4,1) gives 1.
		File file = File.createTempFile("pack", ".bin");
		Files.write(file.toPath(), "junkABCDEFtail".getBytes(StandardCharsets.US_ASCII));
		NativeMethods.dataPackChannel = new RandomAccessFile(file, "r").getChannel();
		NativeMethods.dataPackOffset = 4;
		NativeMethods.dataPackSize = 6;
		NativeMethods.fopenDataPack();
		assertEquals(0, NativeMethods.ftellDataPack());
		assertEquals(0, NativeMethods.fseekDataPack(0, 2));
		assertEquals(6, NativeMethods.ftellDataPack());
		NativeMethods.fseekDataPack(2, 0);
		assertEquals(3, NativeMethods.freadDataPack(3));
		byte[] bytes = new byte[3];
		NativeMethods.byteBuffer.get(bytes);
		assertEquals("CDE", new String(bytes, StandardCharsets.US_ASCII));
		assertEquals(5, NativeMethods.ftellDataPack());
		NativeMethods.fseekDataPack(-4, 1);
		assertEquals(1, NativeMethods.ftellDataPack());
		// Asking for 100 bytes from position 1, with only 5 left, returns 0 and leaves byteBuffer
		// null.
		assertEquals(0, NativeMethods.freadDataPack(100));
		assertNull(NativeMethods.byteBuffer);
		NativeMethods.fcloseDataPack();
		// After close, seeking fails with -1.
		assertEquals(-1, NativeMethods.fseekDataPack(0, 0));
	}

	/**
	 * Polls up to 200 times, 10 ms apart (about 2 s), for the background check to reach the wanted
	 * result, then asserts it.
	 */
	private static void awaitOnline(boolean online) throws Exception {
		for (int n = 0; n < 200 && NativeMethods.bIsDNSReccordFound != online; n++)
			Thread.sleep(10);
		assertEquals(online, NativeMethods.bIsDNSReccordFound);
	}

	/**
	 * Interrupts and joins the current check thread, so no earlier check can change
	 * bIsDNSReccordFound during a later step.
	 */
	private static void endCheck() throws Exception {
		Thread check = NativeMethods.testthread;
		if (check != null) {
			check.interrupt();
			check.join();
		}
	}

	@Test
	public void isConnectedAnswersTheLastCheckAndChecksTheEngineInTheBackground() throws Exception {
		endCheck();
		NativeMethods.bIsDNSReccordFound = false;
		engineSet("online", "1");
		startGame();
		// The first isOnline starts a background check that sees online=1; after online is set to
		// 0 the command still replies "True", the last check's result.
		command("NETSTATUS:isOnline");
		awaitOnline(true);
		engineSet("online", "0");
		assertEquals("True", command("NETSTATUS:isOnline"));
		endCheck();
		// With the old check ended, a new command starts a check that now sees 0.
		command("NETSTATUS:isOnline");
		awaitOnline(false);
		endCheck();
	}

	@Test
	public void rendererHandsTheSurfaceAndFramesToTheEngine() throws Exception {
		startGame();
		GLView view = AppStart.glView(activity);
		// With the flag cleared, only the first onSurfaceCreated logs do_main_game_init; both log
		// do_onDeviceCreated.
		GLView.bGameInitialized = false;
		received();
		view.renderer.onSurfaceCreated(null, null);
		view.renderer.onSurfaceCreated(null, null);
		view.renderer.onSurfaceChanged(null, 640, 480);
		// gl_present forces the next frame, so the first do_render gets 1 and the second 0; each
		// frame is followed by getADState and an ADS_SIZE report.
		assertEquals("True", command("gl_present"));
		AppStart.frame(activity);
		AppStart.frame(activity);
		view.surfaceDestroyed(view.getHolder());
		assertEquals("do_main_game_init\ndo_onDeviceCreated\ndo_onDeviceCreated\ndo_setWindowSize 640 480\n"
				+ "do_render 1\nexecuteCommand getADState\nexecuteCommand ADS_SIZE:420 0 320 50\n"
				+ "do_render 0\nexecuteCommand getADState\nexecuteCommand ADS_SIZE:420 0 320 50\ndo_onDeviceDeleting", received());
	}

	@Test
	public void inputAndLifecycleReachTheEngine() throws Exception {
		startGame();
		View view = AppStart.glView(activity);
		received();
		view.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, 1));
		// The pointer index is packed into the action, so pointer 1 is the one that goes down and
		// later up; ACTION_MOVE reports every pointer, and ACTION_CANCEL ends pointer 0 at
		// (10,20).
		view.dispatchTouchEvent(touch(MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 2));
		view.dispatchTouchEvent(touch(MotionEvent.ACTION_MOVE, 2));
		view.dispatchTouchEvent(touch(MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 2));
		view.dispatchTouchEvent(touch(MotionEvent.ACTION_CANCEL, 1));
		activity.onSensorChanged(SensorEventBuilder.newBuilder().setSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER))
				.setValues(new float[] { 1.5f, -2, 9 }).build());
		// The gyroscope reading leaves no log line; only the accelerometer reaches the engine.
		activity.onSensorChanged(SensorEventBuilder.newBuilder().setSensor(ShadowSensor.newInstance(Sensor.TYPE_GYROSCOPE))
				.setValues(new float[] { 1, 1, 1 }).build());
		SensorManager sensors = (SensorManager) activity.getSystemService(Context.SENSOR_SERVICE);
		// Pausing unregisters the sensor listener and logs do_onActivate 0; resuming registers it
		// again and logs do_onActivate 1.
		controller.pause();
		assertFalse(shadowOf(sensors).hasListener(activity));
		controller.resume();
		assertTrue(shadowOf(sensors).hasListener(activity));
		assertEquals("do_onTouchBegin 10 20 0\ndo_onTouchBegin 11 21 1\ndo_onTouchMoved 10 20 0\ndo_onTouchMoved 11 21 1\n"
				+ "do_onTouchEnded 11 21 1\ndo_onTouchEnded 10 20 0\ndo_onDeviceAccelerometer 1.5 -2 9\n"
				+ "do_onActivate 0\ndo_onActivate 1", received());
	}

	@Test
	public void backKeyAsksBeforeExitingOrGoesToTheEngine() throws Exception {
		// With YES the back key asks first: the negative button keeps the game running, the
		// positive one finishes and exits with status 0.
		engineSet("ANDROID:CAN_APP_EXIT_ON_BUTTONBACK", "YES");
		startGame();
		activity.onBackPressed();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(activity.getString(R.string.q_AreYouSure), shadowOf(dialog).getMessage().toString());
		dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		AppStart.settle();
		assertFalse(activity.isFinishing());
		activity.onBackPressed();
		assertExits(() -> {
			ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
			AppStart.settle();
		});
		assertTrue(activity.isFinishing());

		// With NO the back key goes to the engine as KEYS:BACK_BUTTON instead of a dialog.
		engineSet("ANDROID:CAN_APP_EXIT_ON_BUTTONBACK", "NO");
		received();
		activity.onBackPressed();
		assertTrue(received().contains("executeCommand KEYS:BACK_BUTTON"));
	}

	@Test
	public void videoPlaysOverTheGameUntilTouchedFinishedOrFailed() throws Exception {
		IGameActivity game = startGame();
		// An unknown video replies "False"; a known one plays in a layout added over the game
		// frame.
		assertEquals("False", command("playvideo nosuchvideo"));
		assertEquals("True", command("playvideo INTRO:skip"));
		assertTrue(game.videoView.isPlaying());
		assertSame(activity.frame, game.videoLayout.getParent());
		received();
		// A touch on the video removes its layout and sends video_finished.
		game.videoView.onTouchEvent(touch(MotionEvent.ACTION_DOWN, 1));
		assertNull(game.videoLayout.getParent());
		assertTrue(received().contains("executeCommand video_finished"));

		command("playvideo intro");
		// Completion and an error each also remove the layout, so exactly two video_finished lines
		// follow.
		shadowOf(game.videoView).getOnCompletionListener().onCompletion(null);
		assertNull(game.videoLayout.getParent());
		command("playvideo intro");
		shadowOf(game.videoView).getOnErrorListener().onError(null, 1, 0);
		assertNull(game.videoLayout.getParent());
		assertEquals("executeCommand video_finished\nexecuteCommand video_finished", received());
	}

	@Test
	public void alertsLinksMailAndIdleTimer() throws Exception {
		startGame();
		command("AlertNetworkStatus");
		assertEquals(activity.getString(R.string.q_NetworkNotAvailable),
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		// The space after the colon is not part of the opened address; an empty link replies
		// "False".
		assertEquals("True", command("OPENLINK: http://127.0.0.1/page"));
		Intent view = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals("http://127.0.0.1/page", view.getDataString());
		assertEquals("False", command("OPENLINK:"));
		// The mail intent arrives inside the started intent's EXTRA_INTENT, and a "null" subject
		// becomes an empty one.
		command("MAIL_TO:someone@example.com:null");
		Intent mail = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("someone@example.com", mail.getData().getSchemeSpecificPart());
		assertEquals("", mail.getStringExtra(Intent.EXTRA_SUBJECT));
		assertEquals("True", command("idleTimerDisabled"));
		assertEquals("True", command("idleTimerEnabled"));
		// An unknown command replies "False".
		assertEquals("False", command("noSuchCommand"));
	}

	@Test
	public void textInputDialogAndInplaceBoxAnswerTheEngine() throws Exception {
		startGame();
		// The character \1 separates the field's starting text from the prompt.
		command("TextInput:old\1Your name?");
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Your name?", shadowOf(dialog).getMessage().toString());
		EditText input = (EditText) shadowOf(dialog).getView();
		assertEquals("old", input.getText().toString());
		input.setText("Ann");
		received();
		// Cancel sends nothing; OK on the next dialog answers handle 7 with the text as left in
		// the field, "x".
		dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		command("TextInput:x\1y");
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		AppStart.settle();
		assertEquals("executeCommand CMDRESPONSESTR#7#TextInput:x", received());

		// The in-place box is added over the game frame and keeps only "abcd" of "abcdef"; Enter
		// sends its text on handle 7.
		assertEquals("True", command("TextInputInplace:Add:0.1,0.1,0.5,0.1 20 4 #showKeyboard"));
		EditText box = IGameActivity.editBox;
		assertSame(activity.frame, IGameActivity.m_textinplacerelativeLayout.getParent());
		command("TextInputInplace:SetText:abcdef");
		assertEquals("abcd", box.getText().toString());
		box.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
		assertTrue(received().contains("executeCommand CMDRESPONSESTR#7#TextInputInplace:abcd"));
		// Hide only makes the layout INVISIBLE, while Destroy clears editBox and detaches the
		// layout.
		command("TextInputInplace:Hide");
		assertEquals(View.INVISIBLE, IGameActivity.m_textinplacerelativeLayout.getVisibility());
		command("TextInputInplace:Destroy");
		assertNull(IGameActivity.editBox);
		assertNull(IGameActivity.m_textinplacerelativeLayout.getParent());
	}

	@Test
	public void appRaterAsksAfterTheLaunchesAndDays() throws Exception {
		// One use and 3 days keep the prompt away at start; with 0 days each launch may show it.
		engineSet("iRateUses", "1");
		engineSet("iRateDays", "3");
		startGame();
		assertNull(ShadowDialog.getLatestDialog());
		engineSet("iRateDays", "0");
		GooglePlayAppRater.appLaunched(activity);
		AppStart.settle();
		Dialog first = ShadowDialog.getLatestDialog();
		assertTrue(first.isShowing());
		// Button 2 closes the prompt so the next launch shows a new one; button 1 logs "rate" and
		// opens the store page, and after it no further prompt appears.
		rateButton(first, 2).performClick();
		assertFalse(first.isShowing());
		GooglePlayAppRater.appLaunched(activity);
		AppStart.settle();
		Dialog second = ShadowDialog.getLatestDialog();
		assertNotSame(first, second);
		FlurryAgent.events.clear();
		rateButton(second, 1).performClick();
		assertEquals("[rate]", FlurryAgent.events.toString());
		assertEquals("market://details?id=com.meldefen.implosion", shadowOf(activity).getNextStartedActivity().getDataString());
		GooglePlayAppRater.appLaunched(activity);
		AppStart.settle();
		assertSame(second, ShadowDialog.getLatestDialog());
	}

	/**
	 * The dialog's content holds a LinearLayout whose children are the prompt's parts; index 1 and
	 * 2 are the buttons the test clicks.
	 */
	private static View rateButton(Dialog dialog, int index) {
		LinearLayout layout = (LinearLayout) ((android.view.ViewGroup) dialog.findViewById(android.R.id.content)).getChildAt(0);
		return layout.getChildAt(index);
	}
}
