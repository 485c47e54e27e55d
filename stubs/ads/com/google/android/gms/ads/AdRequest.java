// Stand-in for the ads SDK's AdRequest: the real SDK is served by no registry reached here.
package com.google.android.gms.ads;

public final class AdRequest {

	private AdRequest() {
	}

	public static final class Builder {
		public AdRequest build() {
			return new AdRequest();
		}
	}
}
