/*
 * Holds one song result's metadata and its download state, and pushes every state or progress
 * change to the WorkManager singleton and then to the owning WorkTask. fileNameAutogenerate builds
 * a file name from title, singer and mediaType. The setters use workTask, which only the public
 * constructor sets.
 */
package it.caldatia.findthatsong;

public class SongItem {
	public String title="";
	public String singer="";
	public String album;
	public String size;
	public int sizeInBytes;
	public String fileName = null;
	public String musicUrl;
	public String mediaType; // aka extension
	public String popupUrl;

	/**
	 * Starts idle; once it becomes CANCELLED, setNetStateId ignores all later changes.
	 */
	private int netStateId = R.string.NETWORK_STATUS_IDLE;
	private int netProgressMax = 0;
	private int netProgressPos = 0;
	public WorkTask workTask = null;
	public boolean downloading = false;
	public boolean downloadOk = false;

	private SongItem()
	{
		
	}
	public SongItem(WorkTask parentTask)
	{
		workTask = parentTask;
	}

	public int getNetStateId() {
		return netStateId;
	}
	public void setNetStateId(int netStateId) {
		// CANCELLED is final: any later state, including another CANCELLED, is dropped without
		// notifying anyone.
		if (this.netStateId == R.string.CANCELLED)
			return;
		this.netStateId = netStateId;

		// WorkManager is notified before the parent task.
		WorkManager.getInstance().songItemNetStateChanged(this);
		workTask.setNetStateId(netStateId);
	}
	public int getNetProgressMax() {
		return netProgressMax;
	}
	public int getNetProgressPos() {
		return netProgressPos;
	}
	public void setNetProgress(int max, int pos)
	{
		netProgressMax = max;
		netProgressPos = pos;
		
		WorkManager.getInstance().songItemNetProgressChanged(this);
		workTask.setNetProgress(max, pos);
	}

	/**
	 * Example: title "Hey: You", singer "X/Y", mediaType "mp3" gives "Hey You [XY].mp3".
	 */
	public void fileNameAutogenerate()
	{
		// make filename out of title, singer and extension
		fileName = FilenameFix(title+" ["+singer+"]"+"."+mediaType);
	}
	

	/**
	 * Each regex deletes one character: backslash, slash, question mark, double quote, apostrophe,
	 * percent, asterisk, colon, pipe, less-than or greater-than, while spaces, brackets and dots
	 * stay; "a/b?.mp3" becomes "ab.mp3".
	 */
	private static String FilenameFix(String fname)
	{
		return fname.replaceAll("\\\\","").replaceAll("/","")
		.replaceAll("\\?", "").replaceAll("\"", "")
		.replaceAll("\'","").replaceAll("%", "")
		.replaceAll("\\*", "").replaceAll(":", "")
		.replaceAll("\\|","").replaceAll("<", "")
		.replaceAll(">","");
	}
}
