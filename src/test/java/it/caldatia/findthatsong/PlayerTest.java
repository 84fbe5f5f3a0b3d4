/*
 * Plays the songs of a "kite" search through the MediaplayerManager and the task-list controls.
 * The tests cover next and previous, pause and resume, repeat wrapping after songs end, a stream
 * that errors, and a stream that stalls. waitPlaying polls until the given song is both current
 * and marked playing. Streams last SONG_MS unless a test swaps the media info provider before the
 * search starts.
 */
package it.caldatia.findthatsong;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.res.Resources;
import android.media.MediaPlayer;
import android.view.View;
import android.widget.TextView;
import java.lang.reflect.Field;
import org.junit.Test;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

public class PlayerTest extends Phone {

	SongItem song(int i) {
		return player().songs.get(i);
	}

	void waitPlaying(SongItem song) throws Exception {
		waitFor(song.title, () -> player().getCurrentSong() == song && song.getNetStateId() == R.string.NETWORK_STATUS_PLAYING);
	}

	@Test
	public void buttonsMoveThroughTheQueueAndPauseResumes() throws Exception {
		startSite();
		ActWorkManager screen = streamSearch("kite");
		// The site returns three songs for this search.
		assertEquals(3, player().songs.size());
		waitPlaying(song(0));
		screen.findViewById(R.id.mmBtnNext).performClick();
		waitPlaying(song(1));
		// Moving on stops the song that was playing.
		assertEquals(R.string.NETWORK_STATUS_STOPPED, song(0).getNetStateId());
		screen.findViewById(R.id.mmBtnPrev).performClick();
		waitPlaying(song(0));

		screen.findViewById(R.id.mmBtnPause).performClick();
		assertTrue(player().isPaused());
		assertFalse(player().mediaPlayer.isPlaying());
		assertEquals(screen.getString(R.string.MMSTATE_PAUSED), ((TextView) screen.findViewById(R.id.mmTxtStatus)).getText().toString());
		screen.findViewById(R.id.mmBtnPause).performClick();
		assertTrue(player().mediaPlayer.isPlaying());
	}

	@Test
	public void finishedSongsMoveOnAndRepeatWrapsToTheFirst() throws Exception {
		startSite();
		ActWorkManager screen = streamSearch("kite");
		TextView count = (TextView) screen.findViewById(R.id.mmTxtCount);
		// Clicking the count label toggles repeat.
		count.performClick();
		assertTrue(player().isRepeat());
		idle(0);
		// The label reads the current position over the queue size.
		assertEquals("[1/3]", count.getText().toString());
		for (int i = 1; i <= 3; i++) {
			// Each stream ends after SONG_MS, and i % 3 makes the third song wrap to the first.
			idle(SONG_MS);
			assertEquals(R.string.MMSTATE_SONG_COMPLETED, song(i - 1).getNetStateId());
			waitPlaying(song(i % 3));
		}
		count.performClick();
		assertFalse(player().isRepeat());
	}

	String brokenUrl;

	@Test
	public void aFailingStreamIsMarkedBrokenAndSkipped() throws Exception {
		// Only the stream whose URL matches brokenUrl errors, 1000 ms into play. brokenUrl is set
		// after the first song already loaded, so only the second is affected.
		ShadowMediaPlayer.setMediaInfoProvider(ds -> {
			ShadowMediaPlayer.MediaInfo info = new ShadowMediaPlayer.MediaInfo(SONG_MS, 100);
			if (brokenUrl != null && ds.equals(DataSource.toDataSource(brokenUrl)))
				info.scheduleErrorAtOffset(1000, MediaPlayer.MEDIA_ERROR_SERVER_DIED, MediaPlayer.MEDIA_ERROR_IO);
			return info;
		});
		startSite();
		streamSearch("kite");
		SongItem broken = song(1);
		brokenUrl = broken.musicUrl;
		idle(SONG_MS);
		waitPlaying(broken);
		// 1500 ms is past the 1000 ms error offset, so by now the error has been handled.
		idle(1500);
		assertEquals(R.string.NETWORK_STATUS_BROKEN_LINK, broken.getNetStateId());
		waitPlaying(song(2));
	}

	@Test
	public void aStalledStreamIsSkippedAfterThreeStillChecksButAPauseFromTheControllerIsNot() throws Exception {
		// Hour-long streams, so no song ends on its own during the test.
		ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(3600000, 100));
		startSite();
		ActWorkManager screen = streamSearch("kite");
		screen.findViewById(R.id.mmBtnNext).performClick();
		waitPlaying(song(1));
		// The still check runs every third of the task timeout.
		int check = song(1).workTask.timeout / 3;

		Field gui = ActWorkManager.class.getDeclaredField("mediaplayerGui");
		gui.setAccessible(true);
		View pause = ((MediaplayerGui) gui.get(screen)).mediaController
				.findViewById(Resources.getSystem().getIdentifier("pause", "id", "android"));
		pause.performClick();
		assertTrue(player().isPaused());
		// A pause from the controller survives five check periods without a skip.
		idle(5 * check);
		assertEquals(R.string.NETWORK_STATUS_PLAYING, song(1).getNetStateId());
		pause.performClick();
		assertTrue(player().mediaPlayer.isPlaying());

		MediaPlayer stalled = player().mediaPlayer;
		// Pausing the MediaPlayer directly, not through the app, makes the stream look stalled.
		stalled.pause();
		idle(check * 29 / 10);
		assertEquals(R.string.NETWORK_STATUS_PLAYING, song(1).getNetStateId());
		idle(check * 12 / 10);
		// Still playing at 2.9 periods and timed out by 4.1, so the skip comes after the third
		// still check.
		assertEquals(R.string.MMSTATE_TIMEOUT, song(1).getNetStateId());
		// The stalled player is released before the next song starts.
		assertEquals(ShadowMediaPlayer.State.END, shadowOf(stalled).getState());
		waitPlaying(song(2));
	}
}
