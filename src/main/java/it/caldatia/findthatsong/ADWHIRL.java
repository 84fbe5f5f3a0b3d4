/*
 * Adds an AdWhirl banner to an activity: start builds an AdWhirlLayout from the class key, centres
 * it horizontally and appends it at full width to the LinearLayout with id adwhirlContainer. That
 * view must already be in the activity's content, so start only works after setContentView.
 */
package it.caldatia.findthatsong;

import android.app.Activity;
import android.view.Gravity;
import android.widget.LinearLayout;

import com.adwhirl.AdWhirlLayout;

public class ADWHIRL {
	
	public static final String CALDATIA_SDK_KEY = "YOUR_ADWHIRL_SDK_KEY";
	
	public static void start(Activity act) {
		AdWhirlLayout adWhirlLayout = new AdWhirlLayout(act, CALDATIA_SDK_KEY);
		adWhirlLayout.setGravity(Gravity.CENTER_HORIZONTAL);
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
			LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		((LinearLayout) act.findViewById(R.id.adwhirlContainer))
			.addView(adWhirlLayout,params);
	}
}
