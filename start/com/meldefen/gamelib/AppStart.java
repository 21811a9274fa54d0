package com.meldefen.gamelib;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.widget.TextView;

import com.google.android.vending.expansion.downloader.Helpers;
import com.meldefen.implosion.AppActivity;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * The start: runs the app under Robolectric, which plays the device. It side-loads the expansion
 * file named by -Dobb, starts AppActivity, runs the service that the app starts and gives the game
 * view a surface; then every line of standard input goes to the app as the engine sends it.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {
	public static void main(String[] args) {
		// Runs itself through JUnit, so the Robolectric runner sets up the device; the exit code
		// is 0 only when every test passes.
		org.junit.runner.Result result = JUnitCore.runClasses(AppStart.class);
		for (Failure failure : result.getFailures())
			System.err.println(failure.getTrace());
		System.exit(result.wasSuccessful() ? 0 : 1);
	}

	/** Lets the main looper and the background work run for a while. */
	public static void settle() {
		// 25 rounds of 10 ms, about 250 ms in all; an interrupt ends the wait early.
		for (int n = 0; n < 25; n++) {
			shadowOf(Looper.getMainLooper()).idle();
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				return;
			}
		}
	}

	/** Puts the file where the app looks for its main expansion file, as side-loading does. */
	public static void sideLoad(File obb) throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		// The name of main expansion file version 1, in the folder the app reads it from.
		File dest = new File(Helpers.generateSaveFileName(app, Helpers.getExpansionAPKFileName(app, true, 1)));
		dest.getParentFile().mkdirs();
		Files.copy(obb.toPath(), dest.toPath(), StandardCopyOption.REPLACE_EXISTING);
	}

	/** Starts AppActivity as the launcher does, with the device's part around it. */
	public static ActivityController<AppActivity> launch() throws Exception {
		ActivityController<AppActivity> controller = Robolectric.buildActivity(AppActivity.class).create();
		Application app = RuntimeEnvironment.getApplication();
		// Only the first service the app started is run and bound.
		Intent started = shadowOf(app).getNextStartedService();
		if (started != null) {
			Class<? extends Service> cls = Class.forName(started.getComponent().getClassName()).asSubclass(Service.class);
			Service service = Robolectric.buildService(cls, started).create().startCommand(0, 1).get();
			// Registers the binder, so the app's bindService reaches this service.
			shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, cls), service.onBind(started));
		}
		controller.start().resume().visible();
		settle();
		GLView view = glView(controller.get());
		if (view != null) {
			DisplayMetrics metrics = app.getResources().getDisplayMetrics();
			// Robolectric has no GL thread, so the surface callbacks are called directly with no
			// GL objects.
			view.renderer.onSurfaceCreated(null, null);
			view.renderer.onSurfaceChanged(null, metrics.widthPixels, metrics.heightPixels);
			frame(controller.get());
		}
		return controller;
	}

	/** The game view, once the game is up. */
	public static GLView glView(IGameActivity activity) {
		// The game view is the frame's first child; null until the game has set its frame.
		return activity.frame == null ? null : (GLView) activity.frame.getChildAt(0);
	}

	/** One frame of the game's render loop, then what it posted. */
	public static void frame(IGameActivity activity) {
		GLView view = glView(activity);
		if (view != null)
			view.renderer.onDrawFrame(null);
		settle();
	}

	public static String screen(Activity activity) {
		TextView status = activity.findViewById(com.meldefen.gamelib.R.id.statusText);
		return status != null ? "download screen: " + status.getText() : "game";
	}

	@Test
	public void run() throws Exception {
		// An empty -Dobb, the default, skips side-loading.
		String obb = System.getProperty("obb", "");
		if (obb.length() > 0)
			sideLoad(new File(obb));
		ActivityController<AppActivity> controller = launch();
		AppActivity activity = controller.get();
		System.out.println("screen: " + screen(activity));
		BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
		// Ends when standard input closes; each line is followed by one frame.
		for (String line; (line = in.readLine()) != null; ) {
			System.out.println(line + " -> " + NativeMethods.executeCommandJava(line, ""));
			frame(activity);
		}
		// Takes the activity down through pause, stop and destroy in order, as the device would.
		controller.pause().stop().destroy();
		System.out.println("finished");
	}
}
