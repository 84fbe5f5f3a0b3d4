/*
 * Holds three identifier strings, for interstitial, banner and rectangle slots, as shared
 * constants.
 */
package it.caldatia.findthatsong;

public class MILLENNIALMEDIA {
	public static final String	CALDATIA_ID_INTERSTITIAL = "YOUR_MM_INTERSTITIAL_ID";	// Interstitial
	public static final String	CALDATIA_ID_BANNER = "YOUR_MM_BANNER_ID";		// Banner
	public static final String	CALDATIA_ID_RECTANGLE = "YOUR_MM_RECTANGLE_ID";		// Rectangle
}
