/*
 * Holds one key string as a shared constant.
 */
package it.caldatia.findthatsong;

public class INMOBI {
	public static final String	INMOBI_KEY = "YOUR_INMOBI_KEY";
}
