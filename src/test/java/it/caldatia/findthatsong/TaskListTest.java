/*
 * Tests the task-manager screen's rows for whole search tasks and for single songs, covering their
 * delete, retry, play, download and ringtone buttons. The static row helper expands the list's
 * first group and waits until the adapter finds a view tagged with the given task or song, so each
 * click goes through the row the screen really shows. search drives the main menu through the
 * simple search form, optionally set to save songs to a folder. It returns the newest task from
 * WorkManager's shared singleton list once that task's thread has ended. One test checks the order
 * of that list after a retry.
 */
package it.caldatia.findthatsong;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.RadioButton;
import android.widget.TextView;
import java.io.File;
import org.junit.Test;

public class TaskListTest extends Phone {

	/** The row that the screen shows for a task or song. */
	static View row(ActWorkManager screen, Object item) throws Exception {
		ExpandableListView list = (ExpandableListView) screen.findViewById(R.id.elvWorkTask);
		list.expandGroup(0);
		// findViewByTag can give null until the expanded group's rows exist, so the helper waits
		// before the lookup it returns.
		waitFor("the row", () -> ((WorkManagerExpandableListAdapter) list.getExpandableListAdapter()).findViewByTag(list, item) != null);
		return ((WorkManagerExpandableListAdapter) list.getExpandableListAdapter()).findViewByTag(list, item);
	}

	WorkTask search(ActMainMenu menu, String text, File saveTo) throws Exception {
		menu.findViewById(R.id.btnNewSimpleSearch).performClick();
		ActNewSearch form = open(menu, ActNewSearch.class);
		((TextView) form.findViewById(R.id.fltSimpleSearch)).setText(text);
		// With a folder given, the form is switched to saving songs and its output path is set
		// with a trailing slash.
		if (saveTo != null) {
			((RadioButton) form.findViewById(R.id.optSaveSongs)).setChecked(true);
			form.txtOutPath.setText(saveTo.getPath() + "/");
		}
		form.findViewById(R.id.btnStartTask).performClick();
		// With saving chosen, starting the task opens a message dialog, and it must be accepted
		// before the search goes on.
		if (saveTo != null)
			open(form, ActMessageDialog.class).findViewById(R.id.btnAccept).performClick();
		// This pops the activity that starting the task launched, so it stays out of later reads
		// of this shadow's started activities.
		shadowOf(form).getNextStartedActivity();
		// The task just started is taken to be the last one in WorkManager's list.
		WorkTask task = WorkManager.getInstance().getWorkTasks().get(WorkManager.getInstance().getWorkTasks().size() - 1);
		// Waiting for the task's thread to end means its state and songs are final when the test
		// reads them.
		waitFor("the search", () -> !task.thread.isAlive());
		return task;
	}

	@Test
	public void deletingTheTaskCancelsItsSongsAndClosesTheList() throws Exception {
		startSite();
		ActWorkManager screen = streamSearch("river");
		WorkTask task = WorkManager.getInstance().getWorkTasks().get(0);
		row(screen, task).findViewById(R.id.btnDelete).performClick();
		idle(0);
		assertEquals(R.string.CANCELLED, task.getStateId());
		assertEquals(0, player().songs.size());
		assertTrue(screen.isFinishing());
	}

	@Test
	public void aTaskThatFailedOnTheNetworkIsRetriedAtTheEndOfTheListEvenOnceDeleted() throws Exception {
		ActMainMenu menu = startApp();
		// This search runs before startSite is called, and the assertion below expects it to end
		// with a network error.
		WorkTask failed = search(menu, "river", null);
		assertEquals(R.string.NETWORK_STATUS_ERROR, failed.getNetStateId());
		startSite();
		WorkTask second = search(menu, "rails", null);
		menu.findViewById(R.id.btnShowWorkManager).performClick();
		ActWorkManager screen = open(menu, ActWorkManager.class);
		// The failed task is deleted, yet a later lookup still finds its row, now showing a
		// visible retry button.
		row(screen, failed).findViewById(R.id.btnDelete).performClick();
		idle(0);
		View retry = row(screen, failed).findViewById(R.id.btnRetry);
		assertEquals(View.VISIBLE, retry.getVisibility());
		retry.performClick();
		// After the retry, the failed task comes after the later search: second is at index 0 and
		// failed at index 1.
		assertSame(failed, WorkManager.getInstance().getWorkTasks().get(1));
		assertSame(second, WorkManager.getInstance().getWorkTasks().get(0));
		waitFor("the retry", () -> failed.getStateId() == R.string.STATUS_WORK_COMPLETE);
		assertEquals(2, failed.songsList.size());
	}

	@Test
	public void songRowsCancelPlaySaveAndOpenTheRingtonePage() throws Exception {
		startSite();
		ActWorkManager screen = streamSearch("river");
		WorkTask task = WorkManager.getInstance().getWorkTasks().get(0);
		SongItem first = task.songsList.get(0), second = task.songsList.get(1);

		row(screen, second).findViewById(R.id.btnPlay).performClick();
		assertSame(second, player().getCurrentSong());

		row(screen, second).findViewById(R.id.btnDownload).performClick();
		waitFor("the download", () -> second.downloadOk);
		assertEquals(second.sizeInBytes, new File(task.outputPath, second.fileName).length());

		row(screen, second).findViewById(R.id.btnRingtone).performClick();
		waitFor("the ringtone page", () -> shadowOf(screen).peekNextStartedActivity() != null);
		Intent page = shadowOf(screen).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, page.getAction());
		// For a singer "The Lanterns" and a title "Golden Hour", the data string must end with
		// "&artist=The+Lanterns&song=Golden+Hour".
		assertTrue(page.getDataString(), page.getDataString().endsWith("&artist=" + second.singer.replace(' ', '+')
				+ "&song=" + second.title.replace(' ', '+')));

		// Deleting the first song must not stop the second, which is still playing: after SONG_MS
		// of idling, the second song has finished.
		row(screen, first).findViewById(R.id.btnDelete).performClick();
		assertEquals(R.string.CANCELLED, first.getNetStateId());
		assertFalse(player().songs.contains(first));
		idle(SONG_MS);
		assertEquals(R.string.MMSTATE_SONG_COMPLETED, second.getNetStateId());
	}

	@Test
	public void aFailedSaveIsRetriedFromTheSongRow() throws Exception {
		startSite();
		ActMainMenu menu = startApp();
		File dir = new File(menu.getFilesDir(), "saved");
		// This name must match the file name the app gives the first "golden" result, two spaces
		// included. Otherwise the folder would not block the save.
		File blocker = new File(dir, "Golden Hour  [The Lanterns].mp3");
		// A folder with something inside sits at the song's target path, so saving there fails and
		// the song ends in the broken-link state.
		new File(blocker, "inside").mkdirs();
		WorkTask task = search(menu, "golden", dir);
		SongItem song = task.songsList.get(0);
		assertEquals(R.string.NETWORK_STATUS_BROKEN_LINK, song.getNetStateId());
		menu.findViewById(R.id.btnShowWorkManager).performClick();
		ActWorkManager screen = open(menu, ActWorkManager.class);
		View retry = row(screen, song).findViewById(R.id.btnRetry);
		assertEquals(View.VISIBLE, retry.getVisibility());

		// Removing the inner folder leaves the blocker folder empty, and the retried save is then
		// expected to leave a file there of the song's full size.
		new File(blocker, "inside").delete();
		retry.performClick();
		waitFor("the download", () -> song.downloadOk);
		assertEquals(song.sizeInBytes, blocker.length());
	}
}
