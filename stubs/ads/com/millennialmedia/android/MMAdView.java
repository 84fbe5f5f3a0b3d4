// Stand-in for the Millennial Media ad SDK's ad view: it fetches nothing and shows no ad.
package com.millennialmedia.android;

import android.app.Activity;
import android.view.View;

import java.util.Hashtable;

public class MMAdView extends View {
	public MMAdView(Activity context, String apid, String adType, boolean testMode, Hashtable<String, String> metaValues) {
		super(context);
	}

	public void fetch() {
	}

	public void setListener(BasicMMAdListener listener) {
	}

	public void display() {
	}
}
