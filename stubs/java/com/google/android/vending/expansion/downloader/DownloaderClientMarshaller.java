// Stand-in for the APK expansion downloader's DownloaderClientMarshaller: starts the download
// service and makes the client's stub, which binds to it and turns its messages into
// IDownloaderClient calls.
package com.google.android.vending.expansion.downloader;

import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager.NameNotFoundException;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;

public class DownloaderClientMarshaller {
	public static final int MSG_STATE = 10;
	public static final int MSG_PROGRESS = 11;
	public static final String KEY_STATE = "state";
	public static final String KEY_TOTAL = "total";
	public static final String KEY_PROGRESS = "progress";
	public static final String KEY_TIME = "time";
	public static final String KEY_SPEED = "speed";
	public static final String EXTRA_PENDING_INTENT = "pendingIntent";

	public static void startDownloadServiceIfRequired(Context context, PendingIntent notificationClient,
			Class<?> serviceClass) throws NameNotFoundException {
		// Always starts the service; the library first checks whether expansion files are missing
		// and returns whether a download is needed.
		context.startService(new Intent(context, serviceClass).putExtra(EXTRA_PENDING_INTENT, notificationClient));
	}

	public static IStub CreateStub(final IDownloaderClient client, final Class<?> serviceClass) {
		return new IStub() {
			private boolean mBound;
			private final Messenger mMessenger = new Messenger(new Handler(Looper.getMainLooper()) {
				@Override
				public void handleMessage(Message msg) {
					Bundle b = msg.getData();
					if (msg.what == MSG_STATE)
						client.onDownloadStateChanged(b.getInt(KEY_STATE));
					else if (msg.what == MSG_PROGRESS)
						client.onDownloadProgress(new DownloadProgressInfo(b.getLong(KEY_TOTAL),
								b.getLong(KEY_PROGRESS), b.getLong(KEY_TIME), b.getFloat(KEY_SPEED)));
				}
			});
			private final ServiceConnection mConnection = new ServiceConnection() {
				// Android connects no one to a service that binds nothing; Robolectric passes null then.
				public void onServiceConnected(ComponentName name, IBinder binder) {
					if (binder != null)
						client.onServiceConnected(new Messenger(binder));
				}

				public void onServiceDisconnected(ComponentName name) {
				}
			};

			public void connect(Context c) {
				mBound = c.bindService(new Intent(c, serviceClass), mConnection, Context.BIND_AUTO_CREATE);
			}

			// A stub made after onStart (the failed-validation screen) is never connected.
			public void disconnect(Context c) {
				if (mBound)
					c.unbindService(mConnection);
				mBound = false;
			}

			public Messenger getMessenger() {
				return mMessenger;
			}
		};
	}
}
