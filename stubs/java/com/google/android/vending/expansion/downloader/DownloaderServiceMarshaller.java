// Stand-in for the APK expansion downloader's DownloaderServiceMarshaller: turns IDownloaderService
// calls into messages for the service's Messenger.
package com.google.android.vending.expansion.downloader;

import android.os.Bundle;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

public class DownloaderServiceMarshaller {
	public static final int MSG_PAUSE = 1;
	public static final int MSG_CONTINUE = 2;
	public static final int MSG_FLAGS = 3;
	public static final int MSG_CLIENT = 4;
	public static final String KEY_FLAGS = "flags";

	public static IDownloaderService CreateProxy(final Messenger service) {
		return new IDownloaderService() {
			private void send(int what, Bundle data, Messenger replyTo) {
				Message m = Message.obtain(null, what);
				m.setData(data);
				m.replyTo = replyTo;
				try {
					service.send(m);
				} catch (RemoteException e) {
					e.printStackTrace();
				}
			}

			public void requestPauseDownload() {
				send(MSG_PAUSE, null, null);
			}

			public void requestContinueDownload() {
				send(MSG_CONTINUE, null, null);
			}

			public void setDownloadFlags(int flags) {
				Bundle b = new Bundle();
				b.putInt(KEY_FLAGS, flags);
				send(MSG_FLAGS, b, null);
			}

			public void onClientUpdated(Messenger clientMessenger) {
				send(MSG_CLIENT, null, clientMessenger);
			}
		};
	}
}
