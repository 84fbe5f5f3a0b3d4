package it.caldatia.findthatsong;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import java.time.Duration;
import java.util.function.BooleanSupplier;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaPlayer;
import standin.SongSite;

/**
 * Does the phone's part for the tests: every stream and voice plays for a set time, the service
 * that ActMainMenu starts is created, started screens are opened, and the app's threads are waited
 * for. The app keeps static state between tests, so each test ends by destroying the service.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h1600dp")
public abstract class Phone {
	static final int SONG_MS = 5000;
	SongSite site;
	ServiceController<WorkManager> service;

	@Before
	public void phoneOn() {
		ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(SONG_MS, 100));
		ActBase.setMustRefreshMediaLibrary(false);
		Sound.kClear();
	}

	@After
	public void phoneOff() throws Exception {
		if (WorkManager.getInstance() != null) {
			for (WorkTask wt : WorkManager.getInstance().getWorkTasks()) {
				WorkManager.getInstance().cancelWorkTask(wt);
				if (wt.thread != null)
					wt.thread.join(10000);
			}
			idle(1000);
			service.destroy();
		}
		if (site != null)
			site.stop();
	}

	/** The app from its launcher, with the service it starts, and the EULA accepted. */
	ActMainMenu startApp() {
		ActMainMenu menu = Robolectric.buildActivity(ActMainMenu.class,
				new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup().get();
		Intent started = shadowOf(menu).getNextStartedService();
		service = Robolectric.buildService(WorkManager.class, started).create().startCommand(0, 1);
		open(menu, ActEula.class).findViewById(R.id.btnAccept).performClick();
		return menu;
	}

	/** Opens the screen that the given one started last. */
	static <T extends Activity> T open(Activity from, Class<T> type) {
		Intent intent = shadowOf(from).getNextStartedActivity();
		assertTrue(intent + " is not " + type, intent.getComponent().getClassName().equals(type.getName()));
		return Robolectric.buildActivity(type, intent).setup().get();
	}

	static void idle(long ms) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	/** Runs the main looper, 10 ms a step, while the app's threads work, until the condition holds. */
	static void waitFor(String what, BooleanSupplier condition) throws InterruptedException {
		long end = System.currentTimeMillis() + 20000;
		while (!condition.getAsBoolean()) {
			assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
			idle(10);
			Thread.sleep(10);
		}
		idle(0);
	}

	void startSite() throws Exception {
		site = SongSite.start();
	}

	/** Streams the songs of a simple search and opens the task list, with the first song playing. */
	ActWorkManager streamSearch(String text) throws Exception {
		ActMainMenu menu = startApp();
		menu.findViewById(R.id.btnNewSimpleSearch).performClick();
		ActNewSearch form = open(menu, ActNewSearch.class);
		((android.widget.TextView) form.findViewById(R.id.fltSimpleSearch)).setText(text);
		form.findViewById(R.id.btnStartTask).performClick();
		ActWorkManager list = open(form, ActWorkManager.class);
		WorkTask task = WorkManager.getInstance().getWorkTasks().get(0);
		waitFor("the search", () -> !task.thread.isAlive()
				&& player().songs.get(0).getNetStateId() == R.string.NETWORK_STATUS_PLAYING);
		return list;
	}

	static MediaplayerManager player() {
		return WorkManager.getInstance().getMediaplayerManager();
	}
}
