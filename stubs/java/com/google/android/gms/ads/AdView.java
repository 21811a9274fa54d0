// Stand-in for the AdMob SDK's AdView: no ad network; a dark grey placeholder of the ad size, and
// a load that answers later on the main looper (loaded with an ad unit id, failed without one).
package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

public class AdView extends View {
	private final Handler handler = new Handler(Looper.getMainLooper());
	private AdSize adSize = AdSize.BANNER;
	private String adUnitId;
	private AdListener listener;
	private boolean destroyed;

	public AdView(Context context) {
		super(context);
		setBackgroundColor(0xff333333);
	}

	public void setAdSize(AdSize size) {
		adSize = size;
		requestLayout();
	}

	public void setAdUnitId(String id) {
		adUnitId = id;
	}

	public void setAdListener(AdListener listener) {
		this.listener = listener;
	}

	public void loadAd(AdRequest request) {
		boolean ok = adUnitId != null && adUnitId.length() > 0;
		handler.post(() -> {
			if (destroyed || listener == null)
				return;
			if (ok)
				listener.onAdLoaded();
			else
				listener.onAdFailedToLoad(1); // invalid request
		});
	}

	public void destroy() {
		destroyed = true;
	}

	@Override
	protected void onMeasure(int widthSpec, int heightSpec) {
		float density = getResources().getDisplayMetrics().density;
		setMeasuredDimension(Math.round(adSize.getWidth() * density), Math.round(adSize.getHeight() * density));
	}
}
