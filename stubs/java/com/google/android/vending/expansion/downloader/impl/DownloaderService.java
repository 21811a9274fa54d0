// Stand-in for the APK expansion downloader's DownloaderService: a started and bound service that
// checks the licence before downloading. The licence server stand-in always refuses, so nothing is
// ever downloaded; the service keeps its state and reports it to the bound client's Messenger.
package com.google.android.vending.expansion.downloader.impl;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

import com.google.android.vending.expansion.downloader.DownloaderClientMarshaller;
import com.google.android.vending.expansion.downloader.DownloaderServiceMarshaller;
import com.google.android.vending.expansion.downloader.IDownloaderClient;
import com.google.android.vending.expansion.downloader.IDownloaderService;
import com.google.android.vending.licensing.LicenseChecker;

public abstract class DownloaderService extends Service implements IDownloaderService {
	protected int mState = IDownloaderClient.STATE_IDLE;
	protected int mFlags;
	private Messenger mClient;
	private final Messenger mMessenger = new Messenger(new Handler(Looper.getMainLooper()) {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
				case DownloaderServiceMarshaller.MSG_PAUSE:
					requestPauseDownload();
					break;
				case DownloaderServiceMarshaller.MSG_CONTINUE:
					requestContinueDownload();
					break;
				case DownloaderServiceMarshaller.MSG_FLAGS:
					setDownloadFlags(msg.getData().getInt(DownloaderServiceMarshaller.KEY_FLAGS));
					break;
				case DownloaderServiceMarshaller.MSG_CLIENT:
					onClientUpdated(msg.replyTo);
					break;
			}
		}
	});

	public abstract String getPublicKey();

	public abstract byte[] getSALT();

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// No download ever starts here: the licence stub refuses every check, so the state becomes
		// STATE_FAILED_UNLICENSED.
		checkLicense();
		return START_NOT_STICKY;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return mMessenger.getBinder();
	}

	private void checkLicense() {
		LicenseChecker.checkAccess(getPublicKey(), getSALT(), new LicenseChecker.Callback() {
			public void dontAllow() {
				setState(IDownloaderClient.STATE_FAILED_UNLICENSED);
			}
		});
	}

	private void setState(int state) {
		mState = state;
		if (mClient == null)
			return;
		Message m = Message.obtain(null, DownloaderClientMarshaller.MSG_STATE);
		m.getData().putInt(DownloaderClientMarshaller.KEY_STATE, state);
		try {
			mClient.send(m);
		} catch (RemoteException e) {
			mClient = null;
		}
	}

	public void requestPauseDownload() {
		// Only the reported state changes; nothing is running to pause.
		setState(IDownloaderClient.STATE_PAUSED_BY_REQUEST);
	}

	public void requestContinueDownload() {
		// Continuing only repeats the licence check, which fails again.
		checkLicense();
	}

	public void setDownloadFlags(int flags) {
		// Kept but never read, so allowing cellular downloads changes nothing here.
		mFlags = flags;
	}

	public void onClientUpdated(Messenger clientMessenger) {
		mClient = clientMessenger;
		setState(mState);
	}
}
