/*
 * Exercises ActMainMenu. The EULA prompt is tested on a first run and once accepted. Leaving the
 * menu with tasks queued posts the notification after a delay. Every screen the menu reaches opens
 * with its layout. The task-list button waits for the WorkManager service, and a stop button
 * cancels every queued task. Each test builds its menus through Robolectric and relies on Phone
 * for the service and for opening started screens.
 */
package it.caldatia.findthatsong;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import java.io.File;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

public class MainMenuTest extends Phone {

	@Test
	public void eulaIsAskedUntilAcceptedAndDeclineClosesTheMenu() {
		// On a first run the menu starts ActEula before anything else.
		ActivityController<ActMainMenu> first = Robolectric.buildActivity(ActMainMenu.class).setup();
		open(first.get(), ActEula.class).findViewById(R.id.btnDecline).performClick();
		// Declining the first prompt finishes the menu itself.
		assertTrue(first.get().isFinishing());

		ActMainMenu menu = startApp();
		assertTrue(Prefs.getEulaAccepted(2, menu));
		ActMainMenu again = Robolectric.buildActivity(ActMainMenu.class).setup().get();
		// With the EULA accepted, a new menu starts no screen.
		assertNull(shadowOf(again).getNextStartedActivity());

		again.findViewById(R.id.imgInfo).performClick();
		open(again, ActEula.class).findViewById(R.id.btnDecline).performClick();
		// Declining after opening the EULA from the info icon leaves the menu open.
		assertFalse(again.isFinishing());
	}

	@Test
	public void leavingWithTasksPostsTheNotificationAndStartingAScreenRemovesIt() throws Exception {
		startSite();
		ActivityController<ActMainMenu> menu = Robolectric.buildActivity(ActMainMenu.class).setup();
		startApp();
		WorkTask task = new WorkTask();
		task.filtSimple = "river";
		WorkManager.getInstance().getWorkTasks().add(task);
		NotificationManager nm = (NotificationManager) menu.get().getSystemService(Context.NOTIFICATION_SERVICE);

		menu.userLeaving();
		idle(150);
		// Nothing is posted 150 ms after leaving, but the notification is there by 250 ms.
		assertEquals(0, shadowOf(nm).size());
		idle(100);
		assertEquals(1, shadowOf(nm).size());
		// The notification's tap intent targets ActMainMenu.
		Intent tap = shadowOf(shadowOf(nm).getAllNotifications().get(0).contentIntent).getSavedIntent();
		assertEquals(ActMainMenu.class.getName(), tap.getComponent().getClassName());

		Robolectric.buildActivity(ActNewSearch.class).setup();
		// Creating another screen cancels the notification.
		assertEquals(0, shadowOf(nm).size());
	}

	@Test
	public void everyScreenOpensWithItsLayout() throws Exception {
		ActMainMenu menu = startApp();
		menu.findViewById(R.id.btnNewSimpleSearch).performClick();
		ActNewSearch search = open(menu, ActNewSearch.class);
		assertEquals(View.VISIBLE, search.findViewById(R.id.panSimpleSearch).getVisibility());

		File dir = new File(menu.getFilesDir(), "music");
		new File(dir, "album").mkdirs();
		search.txtOutPath.setText(dir.getPath());
		search.findViewById(R.id.btnBrowseOutPath).performClick();
		FileBrowser browser = open(search, FileBrowser.class);
		assertEquals(dir.getCanonicalPath(), ((android.widget.TextView) browser.findViewById(R.id.txtCurrentDir)).getText().toString());

		menu.findViewById(R.id.btnShowWorkManager).performClick();
		ActWorkManager tasks = open(menu, ActWorkManager.class);
		assertEquals(View.VISIBLE, tasks.findViewById(R.id.txtNoFlows).getVisibility());
		assertNotNull(tasks.findViewById(R.id.mmBtnPause));
	}

	@Test
	public void theTaskListWaitsForTheServiceAndStopCancelsEveryTask() throws Exception {
		startSite();
		ActivityController<ActMainMenu> menu = Robolectric.buildActivity(ActMainMenu.class).setup();
		View taskList = menu.get().findViewById(R.id.btnShowWorkManager);
		// The button stays disabled until the service exists, and creating the service enables it
		// without any call on the menu.
		assertFalse(taskList.isEnabled());
		service = Robolectric.buildService(WorkManager.class).create();
		assertTrue(taskList.isEnabled());
		for (String text : new String[] {"river", "rails"}) {
			WorkTask task = new WorkTask();
			task.filtSimple = text;
			WorkManager.getInstance().getWorkTasks().add(task);
		}
		// Pausing and resuming makes the menu see the two added tasks and show the stop button.
		menu.pause().resume();
		View stop = menu.get().findViewById(R.id.btnStop);
		assertEquals(View.VISIBLE, stop.getVisibility());
		stop.performClick();
		for (WorkTask task : WorkManager.getInstance().getWorkTasks())
			assertEquals(R.string.CANCELLED, task.getStateId());
		// After stop, every task is CANCELLED and the button hides again.
		assertEquals(View.GONE, stop.getVisibility());
	}
}
