/*
 * Stand-in for Google Mobile Ads' AdView (com.google.android.gms.ads). The ad service is not
 * rebuilt: this view shows nothing, has zero size, and its ad calls do nothing.
 */
package com.google.android.gms.ads;

import android.content.Context;
import android.util.Log;
import android.view.View;

public class AdView extends View {
	static final String TAG = "AdView";

	public AdView(Context context) {
		super(context);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		setMeasuredDimension(0, 0);
	}

	public void setAdUnitId(String adUnitId) {
		Log.i(TAG, "setAdUnitId: " + adUnitId);
	}

	public void setAdSize(AdSize adSize) {
	}

	public void loadAd(AdRequest adRequest) {
		Log.i(TAG, "loadAd: no ads in this build");
	}

	public void destroy() {
	}
}
