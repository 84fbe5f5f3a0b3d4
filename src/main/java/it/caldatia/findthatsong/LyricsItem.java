package it.caldatia.findthatsong;

/**
 * One lyrics hit. Singer stays empty when the entry had no " - ".
 */
public class LyricsItem {
	public String Singer = "";
	public String title = "";
}
