/*
 * Drives FileBrowser as ActNewSearch opens it through the output-folder button. The fixture is a
 * folder in the app's files dir holding one subfolder and one file. The tests enter a folder, go
 * back up, confirm the choice back into the form, and click rows whose folders have since
 * vanished. row builds a fresh view for a named list entry so its click handler can be fired, and
 * shown reads the current-folder label.
 */
package it.caldatia.findthatsong;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;
import java.io.File;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

public class FileBrowserTest extends Phone {
	ActNewSearch form;
	Intent browse;
	FileBrowser browser;
	File dir;

	@Before
	public void openBrowser() throws Exception {
		ActMainMenu menu = startApp();
		menu.findViewById(R.id.btnNewSimpleSearch).performClick();
		form = open(menu, ActNewSearch.class);
		// Canonical, because the browser shows the canonical path and the asserts compare against
		// this one.
		dir = new File(form.getFilesDir(), "music").getCanonicalFile();
		new File(dir, "album").mkdirs();
		new File(dir, "song.mp3").createNewFile();
		form.txtOutPath.setText(dir.getPath());
		form.findViewById(R.id.btnBrowseOutPath).performClick();
		// The intent is only peeked so it stays available for receiveResult, while open then takes
		// it from the queue.
		browse = shadowOf(form).peekNextStartedActivity();
		browser = open(form, FileBrowser.class);
	}

	View row(String name) {
		ListView list = (ListView) browser.findViewById(R.id.lstFiles);
		// getView builds a new row, not the one on screen, but it carries the same click handling.
		for (int i = 0; i < list.getAdapter().getCount(); i++)
			if (list.getAdapter().getItem(i).equals(name))
				return list.getAdapter().getView(i, null, list);
		throw new AssertionError(name + " is not listed");
	}

	String shown() {
		return ((TextView) browser.findViewById(R.id.txtCurrentDir)).getText().toString();
	}

	@Test
	public void foldersAreEnteredAndLeftAndConfirmReturnsTheFolderToTheForm() {
		// Three entries: the up entry plus the subfolder and the file made in openBrowser.
		assertEquals(3, ((ListView) browser.findViewById(R.id.lstFiles)).getAdapter().getCount());
		row("album").performClick();
		assertEquals(dir.getPath() + "/album", shown());
		row("..").performClick();
		assertEquals(dir.getPath(), shown());

		browser.findViewById(R.id.btnConfirm).performClick();
		assertEquals(Activity.RESULT_OK, shadowOf(browser).getResultCode());
		shadowOf(form).receiveResult(browse, Activity.RESULT_OK, shadowOf(browser).getResultIntent());
		// The folder comes back to the form with a trailing slash.
		assertEquals(dir.getPath() + "/", form.txtOutPath.getText().toString());
	}

	@Test
	public void aFolderThatCannotBeOpenedShowsAMessageAndTheBrowserStays() {
		// The row is taken while the listing still holds the folder, so the click hits a folder
		// that is already gone.
		View album = row("album");
		new File(dir, "album").delete();
		album.performClick();
		assertEquals(browser.getString(R.string.MSG_ERR_INACCESSIBLE_DIRECTORY), ShadowToast.getTextOfLatestToast());
		assertEquals(dir.getPath(), shown());

		View up = row("..");
		new File(dir, "song.mp3").delete();
		// The folder can only be deleted once it is empty; after that even the up entry fails and
		// the shown path stays.
		dir.delete();
		ShadowToast.reset();
		up.performClick();
		assertEquals(browser.getString(R.string.MSG_ERR_INACCESSIBLE_DIRECTORY), ShadowToast.getTextOfLatestToast());
		assertEquals(dir.getPath(), shown());
	}
}
