package it.caldatia.findthatsong;

/**
 * One lyrics hit. The singer stays empty when the entry had no " - ".
 */
public class LyricsItem {
	public String singer = "";
	public String title = "";
}
