// Stand-in for the Millennial Media interstitial: it never loads, so it is never shown.
package com.millennialmedia;

import android.content.Context;

public class InterstitialAd {

	public static InterstitialAd createInstance(String placementId) throws MMException {
		return new InterstitialAd();
	}

	/**
	 * The listener is dropped, so none of its eight callbacks ever runs, unlike the SDK, which
	 * reports load and show events.
	 */
	public void setListener(InterstitialListener listener) {
	}

	public void load(Context context, InterstitialAdMetadata metadata) {
	}

	public void show(Context context) throws MMException {
	}

	public static class InterstitialAdMetadata {
	}

	public static class InterstitialErrorStatus {
	}

	public interface InterstitialListener {
		void onLoaded(InterstitialAd interstitialAd);
		void onLoadFailed(InterstitialAd interstitialAd, InterstitialErrorStatus errorStatus);
		void onShown(InterstitialAd interstitialAd);
		void onShowFailed(InterstitialAd interstitialAd, InterstitialErrorStatus errorStatus);
		void onClosed(InterstitialAd interstitialAd);
		void onClicked(InterstitialAd interstitialAd);
		void onAdLeftApplication(InterstitialAd interstitialAd);
		void onExpired(InterstitialAd interstitialAd);
	}
}
