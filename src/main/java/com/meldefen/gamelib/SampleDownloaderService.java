package com.meldefen.gamelib;

import com.google.android.vending.expansion.downloader.impl.DownloaderService;

/**
 * The app's expansion download service: the downloader with the app's licence public key.
 */
public class SampleDownloaderService extends DownloaderService {
	/**
	 * A fixed 20-byte salt. The same array is returned on every call.
	 */
	private static final byte[] SALT = new byte[] { 7, -33, 91, 12, -70, 45, 3, -128, 66, -9, 120, 18, -54, 31, 88, -101, 5, 77, -16, 40 };

	@Override
	public String getPublicKey() {
		return IGameActivity.expansionKey;
	}

	@Override
	public byte[] getSALT() {
		return SALT;
	}
}
