/*
 * Static helpers for converting dp to pixels, creating directories and checking screen size.
 */
package it.caldatia.findthatsong;

import android.content.Context;
import android.content.res.Resources;
import android.util.DisplayMetrics;

import java.io.File;

public class Utils {
	public static float dp2px(int dip, Context context)
	{
		Resources resources = context.getResources();
		DisplayMetrics metrics = resources.getDisplayMetrics();
		// The 0.5 is added but not truncated: density 2.0 and 10 dp give 20.5.
		return metrics.density * dip + 0.5f;
	}

	public static boolean mkdirs(String path)
	{
		File f = new File(path);
		// Returns false if the directory already exists or cannot be created.
		return f.mkdirs();
	}
	
	static boolean isTablet(Context context)
	{
	    DisplayMetrics metrics = context.getResources().getDisplayMetrics();
	    // Uses raw pixels, not dp, so screen density is ignored.
	    return metrics.heightPixels >= 728 && metrics.widthPixels >= 728;
	}
}
