/*
 * Checks the search form's options. The four spinners in SPINNERS and the output folder are saved
 * when a task starts, restored on the next form, and returned to their defaults by the reset
 * button. The speak-status checkbox is saved at once and silences only the status voices.
 * assertChoices compares each spinner's position with the given list, in SPINNERS order.
 */
package it.caldatia.findthatsong;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.Spinner;
import android.widget.TextView;
import java.io.File;
import org.junit.Test;

public class OptionsTest extends Phone {
	/**
	 * The order here must match the position lists passed to assertChoices.
	 */
	static final int[] SPINNERS = {R.id.optLimitSongsResults, R.id.optLimitSongsSize, R.id.optMaxRetries, R.id.optTimeout};

	static ActNewSearch form(ActMainMenu menu) {
		menu.findViewById(R.id.btnNewSimpleSearch).performClick();
		return open(menu, ActNewSearch.class);
	}

	static void assertChoices(ActNewSearch form, int... positions) {
		for (int i = 0; i < SPINNERS.length; i++)
			assertEquals(positions[i], ((Spinner) form.findViewById(SPINNERS[i])).getSelectedItemPosition());
	}

	@Test
	public void choicesAndFolderAreSavedWhenATaskStartsAndResetRestoresTheDefaults() throws Exception {
		startSite();
		ActMainMenu menu = startApp();
		ActNewSearch form = form(menu);
		// Default positions on a fresh install.
		assertChoices(form, 7, 1, 2, 3);
		form.findViewById(R.id.btnOptions).performClick();
		assertEquals(View.VISIBLE, form.findViewById(R.id.optionsPanel).getVisibility());
		// Traced through the task below: position 2 gives 10 songs, position 4 gives 2 MB,
		// position 0 gives 1 retry and position 1 gives a 30000 ms timeout.
		int[] chosen = {2, 4, 0, 1};
		for (int i = 0; i < SPINNERS.length; i++)
			((Spinner) form.findViewById(SPINNERS[i])).setSelection(chosen[i]);
		File dir = new File(form.getFilesDir(), "out");
		dir.mkdirs();
		form.txtOutPath.setText(dir.getPath());
		form.findViewById(R.id.btnBrowseOutPath).performClick();
		Intent browse = shadowOf(form).peekNextStartedActivity();
		FileBrowser browser = open(form, FileBrowser.class);
		browser.findViewById(R.id.btnConfirm).performClick();
		shadowOf(form).receiveResult(browse, Activity.RESULT_OK, shadowOf(browser).getResultIntent());
		((TextView) form.findViewById(R.id.fltSimpleSearch)).setText("river");
		form.findViewById(R.id.btnStartTask).performClick();
		WorkTask task = WorkManager.getInstance().getWorkTasks().get(0);
		assertEquals(10, task.filtMaxSongsCount);
		assertEquals(2f, task.filtMinSizeMb, 0);
		assertEquals(1, task.maxRetries);
		assertEquals(30000, task.timeout);

		ActNewSearch next = form(menu);
		assertChoices(next, chosen);
		assertEquals(dir.getCanonicalPath() + "/", next.txtOutPath.getText().toString());
		// Reset also saves the defaults, since a third form opens with them.
		next.findViewById(R.id.btnResetPrefs).performClick();
		assertChoices(next, 7, 1, 2, 3);
		assertEquals(WorkTask.OPT_DEFAULT_OUTPUT_PATH, next.txtOutPath.getText().toString());
		assertChoices(form(menu), 7, 1, 2, 3);
	}

	@Test
	public void speakStatusIsSavedAndWhenOffTheStatusVoicesAreSkipped() {
		ActNewSearch form = form(startApp());
		CheckBox speak = (CheckBox) form.findViewById(R.id.chkSpeakStatus);
		assertTrue(speak.isChecked());
		speak.performClick();
		// The click saves the preference immediately, without a task start.
		assertFalse(Prefs.getSpeakStatus(form));
		Sound.playSound(R.raw.next, false, false);
		// With speaking off, the next-song voice is skipped, but the delete sound still plays.
		assertFalse(Sound.isPlaying(R.raw.next));
		Sound.playSound(R.raw.delete, false, false);
		assertTrue(Sound.isPlaying(R.raw.delete));

		speak.performClick();
		Sound.playSound(R.raw.next, false, false);
		// Checking the box again restores the skipped voice.
		assertTrue(Sound.isPlaying(R.raw.next));
	}
}
