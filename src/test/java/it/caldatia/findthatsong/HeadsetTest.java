/*
 * Sends headset-hook key presses, down then up, as ordered media-button broadcasts while a search
 * streams. It checks that a single press moves to the next song only after a wait, and that two
 * quick presses move back at once.
 */
package it.caldatia.findthatsong;

import static org.junit.Assert.*;

import android.content.Intent;
import android.os.SystemClock;
import android.view.KeyEvent;
import org.junit.Test;

public class HeadsetTest extends Phone {

	void press(ActWorkManager screen, long downTime) {
		for (int action : new int[] {KeyEvent.ACTION_DOWN, KeyEvent.ACTION_UP}) {
			screen.sendOrderedBroadcast(new Intent(Intent.ACTION_MEDIA_BUTTON).putExtra(Intent.EXTRA_KEY_EVENT,
					new KeyEvent(downTime, downTime, action, KeyEvent.KEYCODE_HEADSETHOOK, 0)), null);
			// Runs the queued receiver work before the next action, so down and up are handled in
			// order.
			idle(0);
		}
	}

	@Test
	public void onePressPlaysTheNextSongAndTwoPressesThePrevious() throws Exception {
		startSite();
		ActWorkManager screen = streamSearch("kite");
		MediaplayerManager player = player();
		idle(1000); // a phone's uptime is far past the receiver's first press time of 0
		long t = SystemClock.uptimeMillis();
		press(screen, t);
		// Still on the first song at 590 ms and on the next at 600 ms, so a single press acts
		// between those times.
		idle(590);
		assertSame(player.songs.get(0), player.getCurrentSong());
		idle(10);
		assertSame(player.songs.get(1), player.getCurrentSong());

		press(screen, t + 1000);
		// A second press 300 ms after the first counts as a double press and goes back at once.
		press(screen, t + 1300);
		assertSame(player.songs.get(0), player.getCurrentSong());
		idle(1000);
		assertSame(player.songs.get(0), player.getCurrentSong());
	}
}
