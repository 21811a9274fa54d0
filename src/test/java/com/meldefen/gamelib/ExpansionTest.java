/*
 * Checks what the app does with its expansion file before the game starts. With no file
 * side-loaded it starts SampleDownloaderService and shows the downloader screen: status text, a
 * pause or resume button, a Wi-Fi settings button, a cellular approval panel and progress. With a
 * valid file the game screen appears. With a file whose trailer checksum is off by one, a
 * validation failure appears instead, and its button ends the process. No test but
 * aValidExpansionFileStartsTheGame builds the game frame, so activity.frame stays null in the
 * others.
 */
package com.meldefen.gamelib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.provider.Settings;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.google.android.vending.expansion.downloader.DownloadProgressInfo;
import com.google.android.vending.expansion.downloader.IDownloaderClient;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class ExpansionTest extends AppTestBase {
	private String text(int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	private String string(int id) {
		return activity.getString(id);
	}

	@Test
	public void withoutExpansionFileTheDownloadScreenShowsTheRefusedLicence() throws Exception {
		// Without a file the screen shows the refused-licence state with a resume button; no game
		// frame exists.
		start(null);
		assertEquals(SampleDownloaderService.class.getName(),
				shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService().getComponent().getClassName());
		assertEquals(string(com.google.android.vending.expansion.downloader.R.string.state_failed_unlicensed), text(R.id.statusText));
		Button pause = activity.findViewById(R.id.pauseButton);
		assertEquals(View.VISIBLE, pause.getVisibility());
		assertEquals(string(R.string.text_button_resume), pause.getText().toString());
		assertNull(activity.frame);

		pause.performClick(); // continue: the licence check refuses again
		AppStart.settle();
		assertEquals(string(R.string.text_button_resume), pause.getText().toString());
		// A downloading state turns the button into pause, and clicking it pauses the download by
		// request.
		activity.onDownloadStateChanged(IDownloaderClient.STATE_DOWNLOADING);
		assertEquals(string(R.string.text_button_pause), pause.getText().toString());
		pause.performClick(); // pause
		AppStart.settle();
		assertEquals(string(com.google.android.vending.expansion.downloader.R.string.state_paused_by_request), text(R.id.statusText));
		assertEquals(string(R.string.text_button_resume), pause.getText().toString());

		activity.findViewById(R.id.wifiSettingsButton).performClick();
		assertEquals(Settings.ACTION_WIFI_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());
		// The need-cellular state shows the approval panel; resuming over cellular hides it and
		// the retried download ends in the refused licence again.
		activity.onDownloadStateChanged(IDownloaderClient.STATE_PAUSED_NEED_CELLULAR_PERMISSION);
		assertEquals(View.VISIBLE, activity.findViewById(R.id.approveCellular).getVisibility());
		activity.findViewById(R.id.resumeOverCellular).performClick();
		AppStart.settle();
		assertEquals(View.GONE, activity.findViewById(R.id.approveCellular).getVisibility());
		assertEquals(string(com.google.android.vending.expansion.downloader.R.string.state_failed_unlicensed), text(R.id.statusText));
	}

	@Test
	public void downloadProgressIsShown() throws Exception {
		start(null);
		// Total 4 MiB with 1 MiB done gives 25% and "1.00MB/4.00MB"; 125000 ms remaining is 125 s,
		// shown as "2:05", and the speed 512 shows as "512.00".
		activity.onDownloadProgress(new DownloadProgressInfo(4L << 20, 1L << 20, 125000, 512f));
		assertEquals("25%", text(R.id.progressAsPercentage));
		assertEquals("1.00MB/4.00MB", text(R.id.progressAsFraction));
		assertEquals(activity.getString(R.string.kilobytes_per_second, "512.00"), text(R.id.progressAverageSpeed));
		assertEquals(activity.getString(R.string.time_remaining, "2:05"), text(R.id.progressTimeRemaining));
	}

	@Test
	public void aValidExpansionFileStartsTheGame() throws Exception {
		startGame();
		assertEquals("game", AppStart.screen(activity));
		assertTrue(AppStart.glView(activity) != null);
	}

	@Test
	public void anInvalidExpansionFileShowsTheFailureWhoseButtonQuits() throws Exception {
		// obb(false) adds one to the trailer's CRC, so validation fails and the game frame is
		// never built.
		start(obb(false));
		assertEquals(string(R.string.text_validation_failed), text(R.id.statusText));
		assertNull(activity.frame);
		// isNativeActivated is set to 1 first, so the test can show that quitting from this screen
		// sets it back to 0 and logs do_main_footer.
		engineSet("isNativeActivated", "1");
		received();
		// On this screen the pause button quits; assertExits requires System.exit(0).
		assertExits(() -> activity.findViewById(R.id.pauseButton).performClick());
		assertTrue(activity.isFinishing());
		controller.pause().stop().destroy();
		IGameActivity.onDestroyClearNative = false;
		assertEquals("0", NativeMethods.executeCommand("getGlobalVariable isNativeActivated", null));
		assertTrue(received().contains("do_main_footer"));
	}
}
