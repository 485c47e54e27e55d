// Stand-in for the ads SDK's AdListener: the real SDK is served by no registry reached here.
package com.google.android.gms.ads;

public abstract class AdListener {

	/**
	 * Only onAdLoaded here; the real AdListener also has callbacks such as onAdClosed and
	 * onAdFailedToLoad.
	 */
	public void onAdLoaded() {
	}
}
