/*
 * Stand-in for the ad service's full-screen ad (an ad service is not rebuilt here): ready once it
 * is loaded, and used up once shown.
 */
package com.google.ads;

import android.app.Activity;

public class InterstitialAd {
	private boolean ready;

	public InterstitialAd(Activity activity, String adUnitId) {
	}

	/**
	 * Ready at once here; the library waits for an ad to arrive.
	 */
	public void loadAd(AdRequest request) {
		ready = true;
	}

	public boolean isReady() {
		return ready;
	}

	public void show() {
		ready = false;
	}
}
