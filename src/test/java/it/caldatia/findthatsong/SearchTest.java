/*
 * Runs full searches against the started site through the new-search form: simple, complex,
 * lyrics, typing suggestions, and saving to a folder. Each test starts from a launched app with
 * the EULA accepted. start presses the start button and hands off to finish. finish opens the task
 * list the form started and waits until the first task's thread exists and has ended. titles trims
 * and sorts, so results compare without regard to order or trailing spaces.
 */
package it.caldatia.findthatsong;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.AutoCompleteTextView;
import android.widget.RadioButton;
import android.widget.TextView;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

public class SearchTest extends Phone {
	ActMainMenu menu;

	@Before
	public void openApp() throws Exception {
		startSite();
		menu = startApp();
	}

	ActNewSearch newSearch(int button) {
		menu.findViewById(button).performClick();
		return open(menu, ActNewSearch.class);
	}

	static void type(ActNewSearch form, int field, String text) {
		((TextView) form.findViewById(field)).setText(text);
	}

	/** Starts the search on the form and waits for its task to end. */
	static WorkTask start(ActNewSearch form) throws Exception {
		form.findViewById(R.id.btnStartTask).performClick();
		return finish(form);
	}

	static WorkTask finish(ActNewSearch form) throws Exception {
		open(form, ActWorkManager.class);
		WorkTask task = WorkManager.getInstance().getWorkTasks().get(0);
		// The thread is checked for null because the task may not have started yet when polling
		// begins.
		waitFor("the task", () -> task.thread != null && !task.thread.isAlive());
		return task;
	}

	static List<String> titles(List<SongItem> songs) {
		List<String> titles = new ArrayList<String>();
		for (SongItem s : songs)
			titles.add(s.title.trim());
		titles.sort(null);
		return titles;
	}

	@Test
	public void simpleSearchQueuesTheMatchingSongs() throws Exception {
		ActNewSearch form = newSearch(R.id.btnNewSimpleSearch);
		type(form, R.id.fltSimpleSearch, "river");
		WorkTask task = start(form);
		assertEquals(R.string.STATUS_WORK_COMPLETE, task.getStateId());
		// Both matching songs are found and every one is queued in the player.
		assertEquals(Arrays.asList("River Song", "River of Gold"), titles(task.songsList));
		assertEquals(task.songsList.size(), WorkManager.getInstance().getMediaplayerManager().songs.size());
		// Starting a task finishes the form.
		assertTrue(form.isFinishing());
	}

	@Test
	public void typingFillsTheSuggestions() throws Exception {
		ActNewSearch form = newSearch(R.id.btnNewSimpleSearch);
		AutoCompleteTextView field = (AutoCompleteTextView) form.findViewById(R.id.fltSimpleSearch);
		field.requestFocus();
		field.setText("ri");
		// Suggestions arrive from another thread, so this polls until the adapter holds both.
		waitFor("suggestions", () -> field.getAdapter().getCount() == 2);
		assertEquals("River Song", field.getAdapter().getItem(0));
		assertEquals("River of Gold", field.getAdapter().getItem(1));
	}

	@Test
	public void complexSearchKeepsTheSongsMatchingTitleSingerAndAlbum() throws Exception {
		ActNewSearch form = newSearch(R.id.btnNewComplexSearch);
		type(form, R.id.fltTitle, "sun");
		type(form, R.id.fltSinger, "mira");
		type(form, R.id.fltAlbum, "sunrise");
		WorkTask task = start(form);
		assertEquals(R.string.STATUS_WORK_COMPLETE, task.getStateId());
		// Only the song matching all three filters is kept.
		assertEquals(Arrays.asList("Sunrise Avenue"), titles(task.songsList));
	}

	@Test
	public void lyricsSearchGivesTheSongsOfEachHit() throws Exception {
		ActNewSearch form = newSearch(R.id.btnNewComplexSearch);
		type(form, R.id.fltLyrics, "the river");
		WorkTask task = start(form);
		assertEquals(3, task.lyricsList.size());
		// Three lyrics hits give the songs searched for each of them.
		assertEquals(Arrays.asList("Home Again", "River Song", "River of Gold"), titles(task.songsList));
	}

	@Test
	public void savingAfterThePiracyDialogWritesEachSongAndLeavingRescansOnce() throws Exception {
		ActNewSearch form = newSearch(R.id.btnNewSimpleSearch);
		type(form, R.id.fltSimpleSearch, "rails");
		((RadioButton) form.findViewById(R.id.optSaveSongs)).setChecked(true);
		type(form, R.id.txtOutPath, "");
		form.findViewById(R.id.btnStartTask).performClick();
		assertEquals(form.getString(R.string.MSG_ERR_INVALID_PATH), ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(form).getNextStartedActivity());
		// An empty output path is refused with a message; no screen opens and no task is queued.
		assertEquals(0, WorkManager.getInstance().getWorkTasks().size());

		File dir = new File(form.getFilesDir(), "saved");
		dir.mkdirs();
		type(form, R.id.txtOutPath, dir.getPath());
		form.findViewById(R.id.btnStartTask).performClick();
		// Saving songs asks first through a message dialog, and accepting continues the start.
		ActMessageDialog dialog = open(form, ActMessageDialog.class);
		assertEquals(form.getString(R.string.INFO_PIRACY), ((TextView) dialog.findViewById(R.id.txtMsg)).getText().toString());
		dialog.findViewById(R.id.btnAccept).performClick();
		WorkTask task = finish(form);
		assertEquals(Arrays.asList("Night Train", "Rain Dance"), titles(task.songsList));
		for (SongItem song : task.songsList) {
			assertTrue(song.downloadOk);
			// Every song is downloaded with its full size under its generated name.
			assertEquals(song.sizeInBytes, new File(dir, song.fileName).length());
		}
		ActivityController<ActWorkManager> list = Robolectric.buildActivity(ActWorkManager.class).setup();
		for (int i = 0; i < 2; i++) {
			list.userLeaving();
			idle(200);
		}
		int rescans = 0;
		for (Intent sent : shadowOf(form.getApplication()).getBroadcastIntents())
			if (Intent.ACTION_MEDIA_MOUNTED.equals(sent.getAction()))
				rescans++;
		// Leaving the task list twice sends only one media-mounted rescan broadcast.
		assertEquals(1, rescans);
	}
}
