// Stand-in for the AdMob SDK's InterstitialAd: no ad network; a load answers later on the main
// looper (loaded with an ad unit id, failed without one); show() has nothing to show, so the ad
// opens and closes at once.
package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class InterstitialAd {
	private final Handler handler = new Handler(Looper.getMainLooper());
	private AdListener listener;
	private String adUnitId;
	private boolean loaded;

	public InterstitialAd(Context context) {
	}

	public void setAdListener(AdListener listener) {
		this.listener = listener;
	}

	public void setAdUnitId(String id) {
		adUnitId = id;
	}

	public void loadAd(AdRequest request) {
		boolean ok = adUnitId != null && adUnitId.length() > 0;
		handler.post(() -> {
			loaded = ok;
			if (listener == null)
				return;
			if (ok)
				listener.onAdLoaded();
			else
				listener.onAdFailedToLoad(1); // invalid request
		});
	}

	public boolean isLoaded() {
		return loaded;
	}

	public void show() {
		if (!loaded)
			return;
		loaded = false;
		handler.post(() -> {
			if (listener != null) {
				listener.onAdOpened();
				listener.onAdClosed();
			}
		});
	}
}
