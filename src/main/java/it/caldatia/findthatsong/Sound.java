/*
 * Plays raw sound resources through MediaPlayer and tracks each live player with its resource ID
 * in two static lists that kAdd, kRemove and kClear keep index-aligned. playSound skips status
 * voices when the speak-status preference is off, refuses a resource that is already tracked, and
 * optionally stops other sounds first. It then sets the volume from the music stream level and
 * posts a release on the WorkManager handler one second after playback completes.
 */
package it.caldatia.findthatsong;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Handler;

import java.util.ArrayList;

public class Sound {
	/**
	 * Entry i here pairs with entry i of keepAliveIDs.
	 */
	public static ArrayList<MediaPlayer> keepAlive = new ArrayList<MediaPlayer>();
	public static ArrayList<Integer> keepAliveIDs = new ArrayList<Integer>();

	/**
	 * Only these resources are muted when the speak-status preference is off.
	 */
	static final ArrayList<Integer> status_voices = new ArrayList<Integer>()
	{{
		add(R.raw.caching);
		add(R.raw.network_error);
		add(R.raw.next);
		add(R.raw.nothing_found);
		add(R.raw.paused);
		add(R.raw.previous);
		add(R.raw.resumed);
		add(R.raw.searchin_lyrics);
		add(R.raw.searchin_songs);
		add(R.raw.timeout);
	}};
	

	public static void playSound(int res, boolean looping, boolean stopAll)
	{
		Context con = WorkManager.getInstance();
		if (status_voices.indexOf(res)>-1 && !Prefs.getSpeakStatus(con))
			return;
		// A resource plays at most once at a time, until its player is removed from the lists.
		if (isPlaying(res))
			return;
		if (stopAll)
			stopAllSounds();

		final Handler han = WorkManager.getInstance().handler;

		AudioManager am = (AudioManager)con.getSystemService(Context.AUDIO_SERVICE);
		if (am != null)
		{
			MediaPlayer mp = MediaPlayer.create(con, res);
			if (mp != null)
			{
				// The stream's volume step as a share of its top step, the 0..1 gain setVolume takes.
				float vol = (float) am.getStreamVolume(AudioManager.STREAM_MUSIC) / am.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
				// Example: music volume at step 7 of 15 gives a gain of about 0.47 on both
				// channels.
				mp.setVolume(vol, vol);
				mp.setLooping(looping);
				mp.start();
				kAdd(mp,res);
				mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
					public synchronized void onCompletion(final MediaPlayer mp) {
						try
						{
							// release the finished player a second later
							han.postDelayed(new Runnable(){
								@Override
								public void run() {
									mp.release();
									kRemove(mp);
								}
							}, 1000);
						}
						catch (Exception e)
						{
							e.printStackTrace();
						}
					}
				});
			}
		}
	}

	/**
	 * Only looping players are released, but kClear drops every entry, so a later delayed kRemove
	 * finds index -1 and its exception is caught and printed.
	 */
	public static void stopAllSounds()
	{
		for (int i=0;i<keepAlive.size();i++)
		{
			try {
				if (keepAlive.get(i).isLooping())
					keepAlive.get(i).release();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		kClear();
	}
	static boolean isPlaying(int res)
	{
		try
		{
			for (int i=0;i<keepAliveIDs.size();i++)
			{
				// The Integer from the list is unboxed, so the comparison is by value.
				if (keepAliveIDs.get(i)==res)
					return true;
			}
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}

	static void kAdd(MediaPlayer mp, int mediaId)
	{
		keepAlive.add(mp);
		keepAliveIDs.add(mediaId);
	}
	static void kRemove(MediaPlayer mp)
	{
		try
		{
			// The index found in keepAlive is reused for keepAliveIDs, which relies on both lists
			// staying aligned.
			int idx = keepAlive.indexOf(mp);
			keepAlive.remove(idx);
			keepAliveIDs.remove(idx);
		}
		catch (Exception e) {
			e.printStackTrace();
		}
	}
	static void kClear()
	{
		keepAlive.clear();
		keepAliveIDs.clear();
	}

}
