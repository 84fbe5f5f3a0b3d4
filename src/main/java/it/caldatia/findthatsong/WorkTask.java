/*
 * Runs one song search job: the public fields hold the user's filters and options, a worker thread
 * searches, filters and then downloads or queues the matching songs, and private fields hold the
 * state and progress that are reported outward. startWork starts the thread. It either searches
 * lyrics first and runs one song search per matching lyric, or runs a single song search built
 * from the plain or combined query. Results pass through filterSongList into songsList, and
 * doProcessSongs then walks them. Each state, progress and net-state setter notifies the
 * WorkManager singleton at once on the calling thread; CANCELLED is sticky in setState, and reset
 * clears it together with the lists before a rerun.
 */
package it.caldatia.findthatsong;

import android.content.Context;
import android.os.Environment;

import java.util.ArrayList;

public class WorkTask {

	Runnable threadRunnable = null;
	Thread thread = null;

	/**
	 * Choice lists for the option settings; getOptTimeoutDescription maps an index of OPT_TIMEOUT
	 * to the same index of the R.array.OPT_TIMEOUT string array, so those two must keep the same
	 * length and order.
	 */
	public static final int[] OPT_MAX_SONGS_COUNT = { 1, 5, 10, 20, 30, 60, 90, 120, 150, 180, 210 };
	public static final float[] OPT_MIN_SONG_SIZES = { 0, 0.5f, 1, 1.5f, 2, 3, 4, 5, 6 };
	public static final int[] OPT_MAX_CONNECTION_RETRIES = { 1, 2, 3, 4, 5 };
	public static final int[] OPT_TIMEOUT = { 20000, 30000, 40000, 60000, 90000, 120000, 180000, 300000 };
	public static final String OPT_DEFAULT_OUTPUT_PATH = Environment.getExternalStorageDirectory() + "/music/";

	public boolean outputToFile = false;
	public boolean playFileAfterDownload = false;
	public String outputPath = "";
	public String filtSimple = "";
	public String filtLyrics = "";
	public String filtSongTitle = "";
	public String filtAlbum = "";
	public String filtSingerName = "";
	public float filtMinSizeMb = 0.5f;
	public int filtMaxLiricsCount = 5;
	public int filtMaxSongsCount = 40;
	public int maxRetries = 3;
	public int timeout = 30000;

	private int stateId = R.string.STATUS_INITIAL;
	private String stateMsg = "";
	private int progressMax = 0;
	private int progressPos = 0;
	private int netStateId = R.string.NETWORK_STATUS_IDLE;
	private int netProgressMax = 0;
	private int netProgressPos = 0;

	/**
	 * The song doProcessSongs is working on; it is null before processing starts and after it
	 * ends.
	 */
	private SongItem currentSongItem = null;
	public ArrayList<LyricsItem> lyricsList = new ArrayList<LyricsItem>();
	/**
	 * Both add overloads stamp the song with a back-reference to this task before storing it, so
	 * code that holds only a SongItem can reach its task; other ways of inserting keep plain
	 * ArrayList behaviour.
	 */
	public ArrayList<SongItem> songsList = new ArrayList<SongItem>() {

		@Override
		public void add(int index, SongItem object) {
			object.workTask = WorkTask.this;
			super.add(index, object);
		}

		@Override
		public boolean add(SongItem object) {
			object.workTask = WorkTask.this;

			return super.add(object);
		}
	};

	public boolean expandedTheFirstTime = false;

	public void reset() {
		// A reset is the one way out of the cancelled state, so a deleted task can be retried.
		stateId = R.string.STATUS_INITIAL;
		// stateId is written directly first because setState would drop the call while cancelled;
		// setState then clears the message and notifies WorkManager.
		setState(R.string.STATUS_INITIAL, "");
		setNetStateId(R.string.NETWORK_STATUS_IDLE);
		netProgressMax = 0;
		netProgressPos = 0;
		currentSongItem = null;
		lyricsList.clear();
		songsList.clear();
	}

	/**
	 * return true if criteria is not set or sub is a substring of main
	 */
	protected boolean matchOk(String main, String sub) {
		// Both strings lose the same punctuation and spaces and have some characters mapped, then
		// are compared case-insensitively as a substring: the title "Don't Stop" and the filter
		// "dont stop" both become DONTSTOP and match.
		if (!sub.equals("")) {
			String tmpMain = main.replaceAll("-", "").replaceAll("\'", "").replaceAll("\\.", "").replaceAll(" ", "").replaceAll("&", "").replaceAll("\\$", "").replaceAll("\\\"", "").replaceAll("\ufffd", "o").replaceAll("\ufffd", "a").replaceAll("\ufffd", "e").replaceAll("\ufffd", "e")
					.replaceAll("\ufffd", "u").replaceAll("\ufffd", "i");
			String tmpSub = sub.replaceAll("-", "").replaceAll("\'", "").replaceAll("\\.", "").replaceAll(" ", "").replaceAll("&", "").replaceAll("\\$", "").replaceAll("\\\"", "").replaceAll("\ufffd", "o").replaceAll("\ufffd", "a").replaceAll("\ufffd", "e").replaceAll("\ufffd", "e")
					.replaceAll("\ufffd", "u").replaceAll("\ufffd", "i");
			return (tmpMain.toUpperCase().indexOf(tmpSub.toUpperCase()) > -1);
		} else
			return true;

	}

	/**
	 * return true if criteria is not set or size >= min Size
	 */
	protected boolean sizeOk(String size, int sizeInBytes) {
		// The size string only decides whether the check applies, and the test itself uses
		// sizeInBytes: 1572864 bytes is 1.5 MB and passes the default 0.5 MB minimum.
		if (!size.equals("")) {
			try {
				return (sizeInBytes / (1024f * 1024f) >= filtMinSizeMb);
			} catch (Exception e) {
				return true;
			}
		} else
			return true;
	}

	protected void startWork() {
		threadRunnable = new Runnable() {

			@Override
			public void run() {
				try {
					// In lyrics mode at most filtMaxLiricsCount lyric hits are taken, in list
					// order. Each hit whose title and singer pass the filters starts its own song
					// search on "title singer", and a cancel stops any further searches.
					if (!filtLyrics.equals("")) {
						lyricsList.clear();
						Cmds.searchLyrics(WorkTask.this, filtLyrics);
						for (int i = 0; i < Math.min(lyricsList.size(), filtMaxLiricsCount); i++) {
							boolean doIt = matchOk(lyricsList.get(i).title, filtSongTitle) && matchOk(lyricsList.get(i).singer, filtSingerName) && getStateId() != R.string.CANCELLED;
							if (doIt) doSearchSongs(lyricsList.get(i).title + " " + lyricsList.get(i).singer);
						}
					} else {
						// Otherwise one search runs, using filtSimple if it is set, or else title,
						// singer and album joined with spaces.
						if (!filtSimple.equals("")) {
							doSearchSongs(filtSimple);
						} else {
							doSearchSongs(filtSongTitle + " " + filtSingerName + " " + filtAlbum);
						}
					}

					// Results are processed only when the search phase was not cancelled. The
					// final sound action is posted to the WorkManager handler with a 2000 ms delay
					// instead of running on this worker thread.
					if (getStateId() != R.string.CANCELLED) {

						doProcessSongs();

						if (songsList.size() > 0) {
							setState(R.string.STATUS_WORK_COMPLETE, "");
							WorkManager.getInstance().handler.postDelayed(new Runnable() {
								public void run() {
									Sound.stopAllSounds();
								}
							}, 2000);
						} else {
							setState(R.string.STATUS_NOTHING_FOUND, "");
							WorkManager.getInstance().handler.postDelayed(new Runnable() {
								public void run() {
									Sound.playSound(R.raw.nothing_found, false, true);
								}
							}, 2000);
						}
					}
				} catch (Exception e) {
					// Any exception ends the run with STATUS_WORK_ERROR and its message; setState
					// ignores this if the task was cancelled.
					e.printStackTrace();
					setState(R.string.STATUS_WORK_ERROR, e.getMessage());
				}
			}
		};

		thread = new Thread(threadRunnable);
		thread.start();
	}

	protected void filterSongList(ArrayList<SongItem> songs) {
		boolean toBeRemoved = false;
		// The loop walks backwards so that remove(j) only shifts items already checked. A song is
		// kept when its title, singer, album (a null album counts as a match) and size all pass.
		for (int j = songs.size() - 1; j > -1; j--) {
			toBeRemoved = !(matchOk(songs.get(j).title, filtSongTitle) && matchOk(songs.get(j).singer, filtSingerName) && (songs.get(j).album == null || matchOk(songs.get(j).album, filtAlbum)) && sizeOk(songs.get(j).size, songs
					.get(j).sizeInBytes));

			if (toBeRemoved) songs.remove(j);
		}
	}

	public boolean doSearchSongs(String stSearch) {
		ArrayList<SongItem> songs;
		// In lyrics mode the song budget is split over the lyric hits: the default 40 songs over 5
		// lyrics gives 8 per search, and a quotient of 0, such as 3 over 5, is raised to 1.
		int max = filtMaxSongsCount;
		if (!filtLyrics.equals("")) {
			max = filtMaxSongsCount / filtMaxLiricsCount;
			if (max == 0) max = 1;
		}
		setState(R.string.STATUS_SEARCHING_BY_TITLE_SINGER, stSearch);
		songs = Cmds.searchSongs(this, stSearch, max, maxRetries);
		// Filtering happens after the fetch, so fewer than max songs may remain; only the first
		// max survivors are appended to songsList, and that append also sets their workTask.
		filterSongList(songs);
		if (songs.size() > 0) {
			for (int i = 0; i < Math.min(songs.size(), max); i++) {
				songsList.add(songs.get(i));
			}
			setState(R.string.STATUS_SONGS_FOUND, "");
			WorkManager.getInstance().workTaskSongItemsCountChanged(this);
			return true;
		}
		else {
			setState(R.string.STATUS_NOTHING_FOUND, "");
			return false;
		}
	}

	protected void doProcessSongs() {
		// songsList.size() is read on each pass, and progress is reported as i + 1 of that size,
		// so the second of five songs shows 2 of 5.
		for (int i = 0; i < songsList.size(); i++) {
			currentSongItem = songsList.get(i);

			try {
				setProgress(songsList.size(), i + 1);
				// A song whose own net state is CANCELLED is skipped, and one without a musicUrl
				// gets only the resolving message.
				if (currentSongItem.getNetStateId() != R.string.CANCELLED) {
					setState(R.string.STATUS_RESOLVING_MUSIC_URL, currentSongItem.title + "(" + currentSongItem.singer + ")");
					if (currentSongItem.musicUrl != null) {
						setState(R.string.STATUS_MUSIC_URL_RESOLVED, currentSongItem.title + "(" + currentSongItem.singer + ")");

						// With outputToFile the song gets a generated file name and is downloaded
						// into outputPath with up to maxRetries; it is queued for playback only
						// when the download succeeds and playFileAfterDownload is set. Otherwise
						// its musicUrl is queued at once without downloading.
						if (outputToFile) {
							currentSongItem.fileNameAutogenerate();
							setState(R.string.STATUS_DOWNLOADING_MUSIC, currentSongItem.title + "(" + currentSongItem.singer + ")");

							if (Cmds.downloadSong(currentSongItem, outputPath, maxRetries)) {
								setState(R.string.STATUS_SONG_DOWNLOADED, currentSongItem.title + "(" + currentSongItem.singer + ")");

								if (playFileAfterDownload) {
									currentSongItem.setNetStateId(R.string.STATUS_SONG_DOWNLOADED_AND_QUEUED);
									WorkManager.getInstance().getMediaplayerManager().addToQueue(currentSongItem);

								}
							}
						} else {
							currentSongItem.setNetStateId(R.string.STATUS_MUSIC_URL_RESOLVED_AND_QUEUED);
							WorkManager.getInstance().getMediaplayerManager().addToQueue(currentSongItem);
						}
					}
				}
			} catch (Exception e) {
				// The catch is per song, so one failure marks the task as errored but the loop
				// still processes the later songs.
				e.printStackTrace();
				setState(R.string.STATUS_WORK_ERROR, e.getLocalizedMessage());
			}
		}
		currentSongItem = null;
	}

	public void setState(int stateId, String stateMsg) {
		// Once the task is cancelled the state is frozen until reset: later setState calls are
		// ignored, so the CANCELLED checks in the worker keep seeing it and a late error or
		// completion cannot overwrite it.
		if (this.stateId == R.string.CANCELLED) {
			return;
		}
		this.stateId = stateId;
		this.stateMsg = stateMsg;
		WorkManager.getInstance().workTaskStateChanged(this);
	}

	public int getStateId() {
		return stateId;
	}

	public String getStateMsg() {
		return stateMsg;
	}

	public void setProgress(int progressMax, int progressPos) {
		// Both values are stored before the notification, so the listener sees a matching max and
		// position.
		this.progressMax = progressMax;
		this.progressPos = progressPos;
		WorkManager.getInstance().workTaskProgressChanged(this);
	}

	public int getProgressMax() {
		return progressMax;
	}

	public int getProgressPos() {
		return progressPos;
	}

	public void setNetStateId(int netStateId) {
		this.netStateId = netStateId;
		WorkManager.getInstance().workTaskNetStateChanged(this);
	}

	public int getNetStateId() {
		return netStateId;
	}

	public void setNetProgress(int netProgressMax, int netProgressPos) {
		this.netProgressMax = netProgressMax;
		this.netProgressPos = netProgressPos;
		WorkManager.getInstance().workTaskNetProgressChanged(this);
	}

	public int getNetProgressMax() {
		return netProgressMax;
	}

	public int getNetProgressPos() {
		return netProgressPos;
	}

	public SongItem getCurrentSongItem() {
		return currentSongItem;
	}

	public static class WorkTaskList extends ArrayList<WorkTask> {

		@Override
		public void add(int index, WorkTask object) {
			// The positional add returns nothing, so it notifies after every call that does not
			// throw; the boolean overload notifies only when super.add reports a change.
			super.add(index, object);
			WorkManager.getInstance().workTaskAdded(object);
		}

		@Override
		public boolean add(WorkTask object) {

			boolean res = super.add(object);
			if (res) WorkManager.getInstance().workTaskAdded(object);
			return res;
		}

	}

	private String cache_getOptTimeoutDescription = null;

	public String getOptTimeoutDescription(Context context) {
		// The label is looked up once and cached, and later calls return it without checking
		// timeout again. If timeout is not in OPT_TIMEOUT the result is null, and the scan runs
		// again on the next call.
		if (cache_getOptTimeoutDescription == null) {
			for (int i = 0; i < OPT_TIMEOUT.length; i++) {
				if (OPT_TIMEOUT[i] == timeout) {
					cache_getOptTimeoutDescription = context.getResources().getStringArray(R.array.OPT_TIMEOUT)[i];
					break;
				}
			}
		}
		return cache_getOptTimeoutDescription;
	}

}
