package com.meldefen.gamelib;

import com.meldefen.implosion.AppActivity;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.Permission;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.zip.CRC32;

import org.junit.After;
import org.junit.Assert;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** Starts the app the way the start does; the engine's table is shared by every test in the JVM. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
	protected ActivityController<AppActivity> controller;
	protected AppActivity activity;
	private final Map<String, String> saved = new LinkedHashMap<>();

	/** Starts the app with the expansion file obb side-loaded first (null: none). */
	protected AppActivity start(File obb) throws Exception {
		if (obb != null)
			AppStart.sideLoad(obb);
		// Drops earlier log entries so the test sees only what this start caused.
		received();
		controller = AppStart.launch();
		return activity = controller.get();
	}

	protected AppActivity startGame() throws Exception {
		return start(obb(true));
	}

	/** An expansion file whose 12-byte trailer (XOR 0xaa, CRC32 of bytes 0..7) is valid or not. */
	protected static File obb(boolean valid) throws IOException {
		// Bytes 0..7 hold the ASCII marker and bytes 8..11 the CRC, low byte first. Every byte is
		// XORed with 0xaa, so the marker's 'E' (0x45) is stored as 0xef.
		byte[] trailer = new byte[12];
		System.arraycopy("EXPANSIO".getBytes(StandardCharsets.US_ASCII), 0, trailer, 0, 8);
		CRC32 crc = new CRC32();
		crc.update(trailer, 0, 8);
		// Adding 1 always changes the low 32 bits, so an invalid trailer never matches its CRC.
		long value = crc.getValue() + (valid ? 0 : 1);
		for (int n = 0; n < 12; n++)
			trailer[n] = (byte) ((n < 8 ? trailer[n] : value >> (8 * (n - 8))) ^ 0xaa);
		File file = File.createTempFile("main", ".obb");
		Files.write(file.toPath(), ("game data".getBytes(StandardCharsets.US_ASCII)));
		Files.write(file.toPath(), trailer, java.nio.file.StandardOpenOption.APPEND);
		return file;
	}

	/** What the engine received since the last call. */
	protected static String received() {
		String log = NativeMethods.executeCommand("getGlobalVariable received", null);
		// Clears the log so each call returns only newer entries.
		NativeMethods.executeCommand("setGlobalVariable received ", null);
		return log;
	}

	/** Sets an engine variable for this test only. */
	protected void engineSet(String name, String value) {
		// Only the first value is saved, so tearDown restores what held before the test.
		if (!saved.containsKey(name))
			saved.put(name, NativeMethods.executeCommand("getGlobalVariable " + name, null));
		NativeMethods.executeCommand("setGlobalVariable " + name + " " + value, null);
	}

	/** A command as the engine sends it, then what it posted. */
	protected static String command(String command) {
		// 7 is the response handle that the test's replies carry.
		String reply = NativeMethods.executeCommandJava(command, "7");
		AppStart.settle();
		return reply;
	}

	/** Runs action, which must end the process with System.exit(0). */
	protected static void assertExits(Runnable action) {
		SecurityManager manager = System.getSecurityManager();
		System.setSecurityManager(new SecurityManager() {
			@Override
			public void checkPermission(Permission perm) {
			}

			@Override
			public void checkExit(int status) {
				throw new SecurityException("exit " + status);
			}
		});
		try {
			action.run();
			Assert.fail("the process goes on");
		} catch (SecurityException expected) {
			Assert.assertEquals("exit 0", expected.getMessage());
		} finally {
			System.setSecurityManager(manager);
		}
	}

	@After
	public void tearDown() {
		// Tests that already destroyed the activity are skipped here.
		if (controller != null && !controller.get().isDestroyed())
			controller.pause().stop().destroy();
		for (Map.Entry<String, String> entry : saved.entrySet())
			NativeMethods.executeCommand("setGlobalVariable " + entry.getKey() + " " + entry.getValue(), null);
	}
}
