/*
 * Stand-in for the ad service's banner (an ad service is not rebuilt here): a plain view that
 * shows it is an ad, with the ad unit id it was made for, once loaded.
 */
package com.google.ads;

import android.app.Activity;
import android.graphics.Color;
import android.widget.TextView;

public class AdView extends TextView {
	private final String adUnitId;

	public AdView(Activity activity, AdSize adSize, String adUnitId) {
		super(activity);
		this.adUnitId = adUnitId;
	}

	/**
	 * Fills at once here; the library fetches an ad over the network.
	 */
	public void loadAd(AdRequest request) {
		setBackgroundColor(Color.rgb(255, 230, 150));
		setTextColor(Color.BLACK);
		setText("Реклама " + adUnitId);
	}
}
