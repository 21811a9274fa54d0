/*
 * Decides on each launch whether to ask the user to rate the app, using thresholds read from
 * native CVars and counters kept in the "apprater" shared preferences. appLaunched updates the
 * launch count and first-launch time, then hands its own editor to showRateDialog when both
 * thresholds are met or debug is on. The dialog is posted to the UI thread, so appLaunched commits
 * its counters before the user answers. The button handlers later write "dontshowagain" through
 * that same editor and commit again.
 */
package com.meldefen.gamelib;

import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

public class GooglePlayAppRater {
	public static void appLaunched(final Context mContext) {

		// Unless the iRate CVar is exactly "1", the method returns before any preference is read
		// or written, so launches are not counted while prompting is off.
		String irate = NativeMethods.executeCommand("getCVar iRate", null);
		if (irate.compareTo("1") != 0)
			return;

		int DAYS_UNTIL_PROMPT;// Min number of days
		int LAUNCHES_UNTIL_PROMPT;// Min number of launches
		int debug = 0;
		String iratedebug = NativeMethods.executeCommand("getCVar iRateDebug", null);
		if(iratedebug.compareTo("1") == 0)
			debug = 1;
		
		// parseInt throws NumberFormatException on a non-numeric CVar, and that leaves the method
		// before any counter is written.
		DAYS_UNTIL_PROMPT = Integer.parseInt(NativeMethods.executeCommand("getCVar iRateDays", null));
		LAUNCHES_UNTIL_PROMPT = Integer.parseInt(NativeMethods.executeCommand("getCVar iRateUses", null));

		SharedPreferences prefs = mContext.getSharedPreferences("apprater", Context.MODE_PRIVATE);

		// Debug mode ignores an earlier "No thanks" or rate choice, so the dialog can be tested
		// repeatedly.
		if (prefs.getBoolean("dontshowagain", false) && debug==0) {
			return;
		}

		SharedPreferences.Editor editor = prefs.edit();

		// Increment launch counter
		long launch_count = prefs.getLong("launch_count", 0) + 1;
		// The count includes the current launch, so with iRateUses 5 the fifth launch is the first
		// that can prompt.
		editor.putLong("launch_count", launch_count);

		// Get date of first launch
		Long date_firstLaunch = prefs.getLong("date_firstlaunch", 0);
		// 0 means no first launch has been recorded yet, so only the first counted launch stores
		// the time.
		if (date_firstLaunch == 0) {
			date_firstLaunch = System.currentTimeMillis();
			editor.putLong("date_firstlaunch", date_firstLaunch);
		}

		// Wait at least n days before opening
		if (launch_count >= LAUNCHES_UNTIL_PROMPT || debug!=0) {
			long curMills = System.currentTimeMillis();
			// The 24L makes the product a long; with iRateDays 3 the deadline is first launch plus
			// 259,200,000 ms.
			long rangeMillisec = date_firstLaunch + (DAYS_UNTIL_PROMPT * 24L * 60 * 60 * 1000);
			if (curMills >= rangeMillisec || debug != 0) {
				// Once both thresholds pass, every later launch shows the dialog, because the
				// counters keep growing until "dontshowagain" is set.
				showRateDialog(mContext, editor);
			}
		}

		// Runs right after the dialog is queued, so the counters are saved even if the user never
		// answers.
		editor.commit();
	}

	/**
	 * Builds the dialog inside a Runnable on IGameActivity.s_activity's UI thread; all three
	 * buttons dismiss it, and only rate and "No thanks" stop future prompts.
	 */
	public static void showRateDialog(final Context mContext, final SharedPreferences.Editor editor) {
		IGameActivity.s_activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				String APP_TITLE;
				PackageManager pm = mContext.getPackageManager();
				ApplicationInfo ai;
				try {
					ai = pm.getApplicationInfo(mContext.getPackageName(), 0);
				} catch (final PackageManager.NameNotFoundException e) {
					ai = null;
				}
				// Falls back to the title "Application" when the package lookup fails.
				APP_TITLE = (String) (ai != null ? pm.getApplicationLabel(ai) : "Application");
				final String APP_PNAME = mContext.getApplicationContext().getPackageName();

				final Dialog dialog = new Dialog(mContext);
				dialog.setTitle(mContext.getResources().getString(R.string.id_rate) + " " + APP_TITLE);

				LinearLayout ll = new LinearLayout(mContext);
				ll.setOrientation(LinearLayout.VERTICAL);

				TextView tv = new TextView(mContext);
				tv.setText(mContext.getResources().getString(R.string.id_ratetext1) + " " + APP_TITLE
						+ mContext.getResources().getString(R.string.id_ratetext2));
				tv.setPadding(4, 0, 4, 10);
				tv.setGravity(Gravity.CENTER_HORIZONTAL);
				ll.addView(tv);

				Button b1 = new Button(mContext);
				b1.setText(mContext.getResources().getString(R.string.id_rate) + " " + APP_TITLE);
				b1.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						NativeMethods.executeCommandJava("ANALYTICS_EVENT:rate", "");
						try {
							// If no activity can handle the market URI, the exception is
							// swallowed, yet the dialog still closes and "dontshowagain" is still
							// saved.
							mContext.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id="
									+ APP_PNAME)));
						} catch (final ActivityNotFoundException e) {}
						dialog.dismiss();
						editor.putBoolean("dontshowagain", true);
						editor.commit();
					}
				});
				ll.addView(b1);

				Button b2 = new Button(mContext);
				b2.setText(mContext.getResources().getString(R.string.id_remindmelater));
				b2.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// Changes no preference, so the prompt comes back on the next launch that
						// passes the thresholds.
						dialog.dismiss();
					}
				});
				ll.addView(b2);

				Button b3 = new Button(mContext);
				b3.setText(mContext.getResources().getString(R.string.id_nothanks));
				b3.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						if (editor != null) {
							editor.putBoolean("dontshowagain", true);
							editor.commit();
						}
						dialog.dismiss();
					}
				});
				ll.addView(b3);

				dialog.setContentView(ll);
				try {
					// Any RuntimeException from show is swallowed, so a failed display skips this
					// prompt instead of crashing the launch.
					dialog.show();
				} catch (final RuntimeException e) {}
			}
		});
	}

}
