// Stand-in for the AdWhirl ad SDK's banner view: an empty layout that shows no ad.
package com.adwhirl;

import android.app.Activity;
import android.widget.LinearLayout;

public class AdWhirlLayout extends LinearLayout {
	public AdWhirlLayout(Activity activity, String sdkKey) {
		super(activity);
	}
}
