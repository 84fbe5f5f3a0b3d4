/*
 * Static accessors that read and write app settings in one private SharedPreferences file. Each
 * getter and setter pair shares one key, and the numeric options take their default from the
 * caller. Every setter writes with commit, which blocks until the write finishes.
 */
package it.caldatia.findthatsong;

import android.content.Context;
import android.content.SharedPreferences;

public class Prefs {
	
	public static final String PREFERENCES_FILE = "preferences";
	
    private static SharedPreferences prefs(Context c) {
    	return c.getSharedPreferences(PREFERENCES_FILE, Context.MODE_PRIVATE);
    }
    
    /**
     * Returns the stored int, or the caller's deflt when the key was never written.
     */
    public static int getOptMaxSongsCountIdx(Context c,int deflt) {
    	return prefs(c).getInt("OptMaxSongsCountIdx", deflt);
    }

    public static void setOptMaxSongsCountIdx(int val, Context c) {
    	SharedPreferences.Editor ed = prefs(c).edit();
    	ed.putInt("OptMaxSongsCountIdx", val);
    	// commit writes synchronously before returning, and its boolean result is not checked.
    	ed.commit();
    }

    public static int getOptMinSongSizeIdx(Context c,int deflt) {
    	return prefs(c).getInt("OptMinSongSizeIdx", deflt);
    }

    public static void setOptMinSongSizeIdx(int val, Context c) {
    	SharedPreferences.Editor ed = prefs(c).edit();
    	ed.putInt("OptMinSongSizeIdx", val);
    	ed.commit();
    }

    /**
     * The stored keys lack the "Opt" of the method names ("MaxRetriesIdx", "TimeoutIdx"). Keep the
     * keys as they are.
     */
    public static int getOptMaxRetriesIdx(Context c,int deflt) {
    	return prefs(c).getInt("MaxRetriesIdx", deflt);
    }

    public static void setOptMaxRetriesIdx(int val, Context c) {
    	SharedPreferences.Editor ed = prefs(c).edit();
    	ed.putInt("MaxRetriesIdx", val);
    	ed.commit();
    }

    public static int getOptTimeoutIdx(Context c,int deflt) {
    	return prefs(c).getInt("TimeoutIdx", deflt);
    }

    public static void setOptTimeoutIdx(int val, Context c) {
    	SharedPreferences.Editor ed = prefs(c).edit();
    	ed.putInt("TimeoutIdx", val);
    	ed.commit();
    }

    /**
     * Returns the stored path string, or deflt when none was saved.
     */
    public static String getOptOutputFilePath(Context c,String deflt) {
    	return prefs(c).getString("OutputFilePath", deflt);
    }

    public static void setOptOutputFilePath(String val, Context c) {
    	SharedPreferences.Editor ed = prefs(c).edit();
    	ed.putString("OutputFilePath", val);
    	ed.commit();
    }

    private static final String PLAY_SOUNDS = "play_sounds";
    
    /**
     * Sounds are on until the user turns them off.
     */
    public static boolean getPlaySounds(Context c) {
    	return prefs(c).getBoolean(PLAY_SOUNDS, true);
    }

    public static void setPlaySounds(boolean val, Context c) {
    	SharedPreferences.Editor ed = prefs(c).edit();
    	ed.putBoolean(PLAY_SOUNDS, val);
    	ed.commit();
    }
    
    private static final String WHATS_NEW = "whats_new";
    /**
     * The key carries the version code, e.g. 12 gives "whats_new12", so each new version code
     * starts as unread.
     */
    public static boolean getWhatsNewAlreadyRead(int versionCode,Context c) {
    	return prefs(c).getBoolean(WHATS_NEW+versionCode, false);
    }

    public static void setWhatsNewAlreadyRead(int versionCode, Context c) {
    	SharedPreferences.Editor ed = prefs(c).edit();
    	ed.putBoolean(WHATS_NEW+versionCode, true);
    	ed.commit();
    }

    private static final String EULA_ACCEPTED = "eula_accepted";
    /**
     * Acceptance is stored per version code, so accepting one version does not carry over to the
     * next.
     */
    public static boolean getEulaAccepted(int versionCode,Context c) {
    	return prefs(c).getBoolean(EULA_ACCEPTED+versionCode, false);
    }

    public static void setEulaAccepted(int versionCode, Context c) {
    	SharedPreferences.Editor ed = prefs(c).edit();
    	ed.putBoolean(EULA_ACCEPTED+versionCode, true);
    	ed.commit();
    }

    private static final String SPEAK_STATUS = "speak_status";
    /**
     * Defaults to true when never set.
     */
    public static boolean getSpeakStatus(Context c) { return prefs(c).getBoolean(SPEAK_STATUS, true); }
    public static void setSpeakStatus(boolean val, Context c) {
    	SharedPreferences.Editor ed = prefs(c).edit();
    	ed.putBoolean(SPEAK_STATUS, val);
    	ed.commit();
    }

    private static final String DATE_BANNER_SHOWN = "date_banner_shown";
    /**
     * The value is kept as an opaque string; callers format and compare it themselves.
     */
    public static String getLastDateBigBannerShown(Context c) { return prefs(c).getString(DATE_BANNER_SHOWN, ""); }
    public static void setLastDateBigBannerShown(String val, Context c) {
    	SharedPreferences.Editor ed = prefs(c).edit();
    	ed.putString(DATE_BANNER_SHOWN, val);
    	ed.commit();
    }
}
