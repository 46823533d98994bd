// Stand-in for Google Mobile Ads' AdView: no ad is fetched (nothing goes to the network). It shows
// a plain placeholder of the banner's size in one solid colour, and loadAd tells the listener an ad
// loaded. destroy() takes it off the screen.
package com.google.android.gms.ads;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;

public class AdView extends View {
	private AdSize adSize = AdSize.BANNER;
	private AdListener adListener;

	public AdView(Context context) {
		super(context);
		setBackgroundColor(Color.rgb(255, 160, 0));
	}

	public void setAdUnitId(String adUnitId) {
	}

	public void setAdSize(AdSize adSize) {
		this.adSize = adSize;
	}

	public void setAdListener(AdListener adListener) {
		this.adListener = adListener;
	}

	public void loadAd(AdRequest request) {
		if (adListener != null)
			adListener.onAdLoaded();
	}

	public void destroy() {
		adListener = null;
		if (getParent() instanceof ViewGroup)
			((ViewGroup) getParent()).removeView(this);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		float density = getResources().getDisplayMetrics().density;
		setMeasuredDimension(Math.round(adSize.width * density), Math.round(adSize.height * density));
	}
}
