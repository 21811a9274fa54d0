// Stand-in for the APK expansion downloader's Helpers: expansion file names and places, and the
// texts the download screen shows.
package com.google.android.vending.expansion.downloader;

import android.content.Context;
import android.os.Environment;

import java.io.File;

public class Helpers {
	// Indexed by IDownloaderClient.STATE_* - 1.
	private static final int[] STATE_TEXTS = {
		R.string.state_idle, R.string.state_connecting, R.string.state_fetching_url,
		R.string.state_downloading, R.string.state_completed,
		R.string.state_paused_need_cellular_permission,
		R.string.state_paused_wifi_disabled_need_cellular_permission,
		R.string.state_paused_by_request, R.string.state_paused_roaming,
		R.string.state_paused_sdcard_unavailable, R.string.state_failed_unlicensed,
		R.string.state_failed_fetching_url, R.string.state_failed_canceled, R.string.state_failed
	};

	// main.VERSION.PACKAGE.obb, or patch.VERSION.PACKAGE.obb
	public static String getExpansionAPKFileName(Context c, boolean mainFile, int versionCode) {
		return (mainFile ? "main." : "patch.") + versionCode + "." + c.getPackageName() + ".obb";
	}

	public static String generateSaveFileName(Context c, String fileName) {
		return Environment.getExternalStorageDirectory() + "/Android/obb/" + c.getPackageName()
				+ File.separator + fileName;
	}

	// kilobytes per second with two decimals
	public static String getSpeedString(float kilobytesPerSecond) {
		return String.format("%.2f", kilobytesPerSecond);
	}

	// h:mm from an hour up, m:ss below
	public static String getTimeRemaining(long millis) {
		long s = millis / 1000;
		if (s >= 3600)
			return String.format("%d:%02d", s / 3600, s / 60 % 60);
		return String.format("%d:%02d", s / 60, s % 60);
	}

	public static String getDownloadProgressString(long overallProgress, long overallTotal) {
		return String.format("%.2fMB/%.2fMB", overallProgress / 1048576f, overallTotal / 1048576f);
	}

	public static int getDownloaderStringResourceIDFromState(int state) {
		// A state outside 1 to 14 throws here; the library falls back to an unknown-state text.
		return STATE_TEXTS[state - 1];
	}
}
