/*
 * Tests the parsing and filtering rules directly, without screens. record builds one song-page
 * entry with an info block, a bold name and a link, in the markup the song parser reads. find
 * picks a parsed song by its exact URL. The last two tests need the site and a WorkManager
 * service: one drives the task queue through cancel, purge and retry, and the other calls
 * Cmds.downloadSong with good, escaping and unsized names.
 */
package it.caldatia.findthatsong;

import static org.junit.Assert.*;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import org.junit.Test;
import org.robolectric.Robolectric;

/** The rules that the jobs rest on: the site parsers, the filters, the task queue and downloads. */
public class RulesTest extends Phone {

	static String record(String info, String name, String url) {
		return "<!-- info mp3 here -->" + info + "</div><div style=\"font-size:15px;\"><b>" + name
				+ "</b></div><div style=\"float:left;\"><a href=\"" + url + "\" rel=\"x\">";
	}

	static SongItem find(ArrayList<SongItem> songs, String url) {
		for (SongItem s : songs)
			if (s.musicUrl.equals(url))
				return s;
		throw new AssertionError(url);
	}

	@Test
	public void songPagesGiveSizesNamesAndUniqueLinks() {
		ArrayList<SongItem> songs = new ArrayList<SongItem>();
		// A page with no records gives false.
		assertFalse(HTTPStuff.getHttpSongItems(null, "<html></html>", songs));
		String body = record("128 kbps<br />3.50 mb<br />", "Singer A - Title A mp3", "http://x/a.mp3")
				+ record("3.50 mb", "Copy - Of A", "HTTP://X/A.MP3")
				+ record("no size<br />", "Solo", "http://x/b.mp3")
				+ record("1 mb", "B - C - B", "http://x/c.mp3");
		assertTrue(HTTPStuff.getHttpSongItems(null, body, songs));
		// Four records give three songs: the second differs from the first only by case in its URL
		// and is dropped, and the first one is kept.
		assertEquals(3, songs.size());
		SongItem a = find(songs, "http://x/a.mp3");
		// 3.50 mb is 3.5 × 1048576 = 3670016 bytes.
		assertEquals(3670016, a.sizeInBytes);
		assertEquals("Singer A", a.singer);
		// The name splits at " - "; the trailing mp3 word is cut from the title, but the space
		// before it stays.
		assertEquals("Title A ", a.title);
		SongItem b = find(songs, "http://x/b.mp3");
		assertEquals("1", b.size);
		// A name without a dash has an empty singer, and the whole name becomes the title.
		assertEquals("", b.singer);
		assertEquals("Solo", b.title);
		assertEquals("C ", find(songs, "http://x/c.mp3").title);
		// The list does not keep input order; b, then c, then a.
		assertEquals(Arrays.asList(b, find(songs, "http://x/c.mp3"), a), songs);
	}

	@Test
	public void lyricsRowsAreSplitIntoSingerAndTitle() {
		ArrayList<LyricsItem> hits = new ArrayList<LyricsItem>();
		assertFalse(HTTPStuff.getHttpLyricsResults("<table></table>", hits));
		String body = "<tr><td align=left><b>1.</b><a><b>A - B LYRICS</b></a>"
				+ "<tr><td align=left><b>2.</b><a><b>C - D - live</b></a>"
				+ "<tr><td align=left><b>4.</b><a><b>Lonely</b></a>"
				+ "<tr><td align=left><b>5.</b><a><b>A - B LYRICS</b></a>";
		assertTrue(HTTPStuff.getHttpLyricsResults(body, hits));
		// The fifth row repeats the first and is dropped, so four rows give three hits.
		assertEquals(3, hits.size());
		assertEquals("A", hits.get(0).singer);
		// The trailing LYRICS word is cut and the space before it stays; in the second row a
		// trailing "- live" part is dropped.
		assertEquals("B ", hits.get(0).title);
		assertEquals("C", hits.get(1).singer);
		assertEquals("D", hits.get(1).title);
		assertEquals("", hits.get(2).singer);
		assertEquals("Lonely", hits.get(2).title);
		// Gives the index of each separator: "a-b-c" has dashes at 1 and 3.
		assertEquals(Arrays.asList(1, 3), HTTPStuff.getOccurrencesPos("a-b-c", "-"));
	}

	@Test
	public void htmlTextIsUnescapedStrippedAndAddressesEscaped() {
		// A single pass: &amp;lt; becomes &lt; and not <, and an unknown entity is left as it is.
		assertEquals("a &lt; b &foo; c", HTMLUtils.unescapeHTML("a &amp;lt; b &foo; c"));
		assertEquals("x & y", HTMLUtils.unescapeHTML("x & y"));
		// Tags are removed, text is lowercased and &nbsp; becomes a space.
		assertEquals("hi a b", HTMLUtils.removeTags("<td class=x>Hi</td> a&nbsp;b"));
		// /, & and % are percent-encoded while the space is kept.
		assertEquals("AC%2FDC %26 50%25", HTMLUtils.URLFix("AC/DC & 50%"));
	}

	@Test
	public void filtersMatchLooselyAndKeepSongsWithoutAnAlbum() {
		WorkTask task = new WorkTask();
		// Matching ignores case and punctuation, and an empty filter matches anything; "rivers" is
		// not found in "River".
		assertTrue(task.matchOk("It's A-Ha.", "its aha"));
		assertTrue(task.matchOk("anything", ""));
		assertFalse(task.matchOk("River", "rivers"));
		task.filtMinSizeMb = 1;
		assertTrue(task.sizeOk("1 mb", 1048576));
		// With a 1 MB minimum, 1048576 bytes pass and one byte less fails; a song with no size and
		// 0 bytes passes.
		assertFalse(task.sizeOk("1 mb", 1048575));
		assertTrue(task.sizeOk("", 0));

		task.filtSongTitle = "river";
		task.filtAlbum = "tides";
		ArrayList<SongItem> songs = new ArrayList<SongItem>();
		for (String[] s : new String[][] {{"River Song", null}, {"River Song", "Rails"}, {"Night Train", null}, {"River Deep", "Tides"}}) {
			SongItem song = new SongItem(task);
			song.title = s[0];
			song.album = s[1];
			song.size = "2 mb";
			song.sizeInBytes = 2097152;
			songs.add(song);
		}
		songs.get(3).sizeInBytes = 1000;
		// Only the first song survives: the second has the wrong album, the third the wrong title,
		// and the fourth is under 1 MB. A missing album counts as a match.
		task.filterSongList(songs);
		assertEquals(1, songs.size());
		assertNull(songs.get(0).album);

		SongItem named = new SongItem(task);
		named.title = "Hey: You?";
		named.singer = "X/Y";
		named.mediaType = "mp3";
		named.fileNameAutogenerate();
		// Characters such as : ? / are dropped, and the singer goes in brackets.
		assertEquals("Hey You [XY].mp3", named.fileName);
	}

	@Test
	public void theQueueRunsOneTaskAtATimeAndSkipsAndPurgesCancelledOnes() throws Exception {
		startSite();
		service = Robolectric.buildService(WorkManager.class).create();
		WorkManager manager = WorkManager.getInstance();
		WorkTask cancelled = new WorkTask();
		// A task cancelled before it is added never gets a thread.
		manager.cancelWorkTask(cancelled);
		manager.getWorkTasks().add(cancelled);
		assertNull(cancelled.thread);
		WorkTask next = new WorkTask();
		next.filtSimple = "rails";
		manager.getWorkTasks().add(next);
		assertSame(next, manager.getCurrentWorkTask());
		waitFor("the task", () -> !next.thread.isAlive());
		WorkTask last = new WorkTask();
		last.filtSimple = "kite";
		manager.getWorkTasks().add(last);
		assertSame(last, manager.getCurrentWorkTask());
		manager.purgeCancelledTasks();
		// Purging removes the cancelled task and keeps the others in order.
		assertEquals(Arrays.asList(next, last), manager.getWorkTasks());

		waitFor("the task", () -> !last.thread.isAlive());
		// With startWork doing nothing, this task stays current and holds the queue.
		WorkTask busy = new WorkTask() {
			@Override
			protected void startWork() {
			}
		};
		manager.getWorkTasks().add(busy);
		WorkTask dropped = new WorkTask();
		manager.getWorkTasks().add(dropped);
		manager.cancelWorkTask(dropped);
		WorkTask waiting = new WorkTask();
		waiting.filtSimple = "kite";
		manager.getWorkTasks().add(waiting);
		assertNull(waiting.thread);
		manager.cancelWorkTask(busy);
		// Cancelling the blocking task skips the cancelled one behind it and starts the next live
		// task.
		assertSame(waiting, manager.getCurrentWorkTask());
		waitFor("the task", () -> !waiting.thread.isAlive());

		manager.cancelWorkTask(waiting);
		manager.purgeCancelledTasks();
		WorkTask again = new WorkTask();
		again.filtSimple = "rails";
		manager.getWorkTasks().add(again);
		assertSame(again, manager.getCurrentWorkTask());
		waitFor("the task", () -> !again.thread.isAlive());
		Thread first = again.thread;
		manager.retryWorkTask(again);
		// A retry runs on a new thread and completes again.
		assertNotSame(first, again.thread);
		waitFor("the retry", () -> again.getStateId() == R.string.STATUS_WORK_COMPLETE);
	}

	@Test
	public void downloadsRetryAndRefuseNamesOutsideTheFolder() throws Exception {
		startSite();
		service = Robolectric.buildService(WorkManager.class).create();
		File dir = new File(service.get().getFilesDir(), "dl");
		File target = new File(dir, "home.mp3");
		target.mkdirs();
		SongItem song = new SongItem(new WorkTask());
		song.musicUrl = "http://songs.example/song/10.mp3";
		song.sizeInBytes = 629146;
		song.fileName = "home.mp3";
		assertTrue(Cmds.downloadSong(song, dir + "/", 1));
		// The whole file is written, 629146 bytes, under the chosen folder.
		assertEquals(629146, target.length());

		song.fileName = "../outside.mp3";
		assertFalse(Cmds.downloadSong(song, dir + "/", 2));
		// A name that climbs out of the folder is refused, nothing is written outside, and the
		// song is marked as a broken link.
		assertFalse(new File(dir.getParentFile(), "outside.mp3").exists());
		assertEquals(R.string.NETWORK_STATUS_BROKEN_LINK, song.getNetStateId());

		song.fileName = "unknown.mp3";
		song.sizeInBytes = 0;
		// Run on its own thread with a 10 s join, so a hang fails the test instead of blocking it.
		Thread unknown = new Thread(() -> Cmds.downloadSong(song, dir + "/", 1));
		unknown.start();
		unknown.join(10000);
		assertFalse("the download of a song of unknown size never ends", unknown.isAlive());
		assertEquals(R.string.NETWORK_STATUS_ERROR, song.getNetStateId());
	}
}
