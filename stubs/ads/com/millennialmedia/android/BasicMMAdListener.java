// Stand-in for the Millennial Media ad SDK's listener, with the callbacks the app overrides.
package com.millennialmedia.android;

public class BasicMMAdListener {
	public void MMAdCachingCompleted(MMAdView adview, boolean success) {
	}

	public void MMAdFailed(MMAdView adview) {
	}

	public void MMAdRequestIsCaching(MMAdView adview) {
	}
}
