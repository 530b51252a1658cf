// Stand-in for the Millennial Media inline (banner) ad: its requests serve no ad.
package com.millennialmedia;

import android.view.ViewGroup;

public class InlineAd {

	public static InlineAd createInstance(String placementId, ViewGroup adContainer) throws MMException {
		return new InlineAd();
	}

	public void setListener(InlineListener listener) {
	}

	/**
	 * request does nothing, so no listener callback ever runs, unlike the SDK, which reports each
	 * request's outcome.
	 */
	public void request(InlineAdMetadata metadata) {
	}

	public void abort(AbortListener listener) {
	}

	public interface AbortListener {
	}

	public interface InlineListener {
		void onRequestSucceeded(InlineAd ad);
		void onRequestFailed(InlineAd ad, InlineErrorStatus errorStatus);
		void onClicked(InlineAd ad);
		void onResize(InlineAd ad, int width, int height);
		void onResized(InlineAd ad, int width, int height, boolean toOriginalSize);
		void onAdLeftApplication(InlineAd ad);
		void onCollapsed(InlineAd ad);
		void onExpanded(InlineAd ad);
	}

	public static class InlineErrorStatus {
	}

	public static class AdSize {
		public static final AdSize FULL_BANNER = new AdSize();
	}

	public static class InlineAdMetadata {
		public InlineAdMetadata setAdSize(AdSize adSize) {
			return this;
		}
	}
}
