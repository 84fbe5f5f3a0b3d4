/*
 * Handles media button broadcasts, but only while the work manager has tasks; each such broadcast
 * is consumed. A press plays the next song after a 600 ms wait, and a second press within that
 * time cancels it and plays the previous song. Timing state is static so it outlives any one
 * receiver instance.
 */
package it.caldatia.findthatsong;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.util.Log;
import android.view.KeyEvent;

public class MediaButtonReceiver extends BroadcastReceiver {
	static final String TAG = "MediaButtonReceiver";
	static final long mmDelta = 600;  //max time between two presses to count as a double press, in millis
	static long mmLastTimeButtonDown=0; //down time of the last ACTION_DOWN event
	static long mmLastTimeButtonUp=0; //down time of the last ACTION_UP event
	static boolean ignoreUpAction=false;
	
	
	/**
	 * Created when the class loads, so its delayed runnables run on that thread's looper.
	 */
	static Handler handler = new Handler();
	static Runnable playNextRunnable = new Runnable(){
		@Override
		public void run() {
			WorkManager.getInstance().getMediaplayerManager().playNextSong();
		}};
		static Runnable pauseRunnable = new Runnable(){
			@Override
			public void run() {
				WorkManager.getInstance().getMediaplayerManager().setPaused(
						!WorkManager.getInstance().getMediaplayerManager().isPaused());
		}};

	

	@Override
	public void onReceive(Context context, Intent intent) {
		boolean longPressing=false;
		KeyEvent key = intent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);
		Log.i("MM","MM="+key.getAction()+" - "+key.getDownTime());
		
		try{
			if(WorkManager.getInstance()!=null){
				if(WorkManager.getInstance().getWorkTasks().size()>0){ //only handle media buttons while there are work tasks
					// Stops lower-priority receivers of this ordered broadcast from also getting
					// the key.
					abortBroadcast();

					if(key.getDownTime()-mmLastTimeButtonDown>1800)
						longPressing=true;
					
					// Gaps are measured between the down times of successive releases. Presses at
					// 10000 and 10400 ms first schedule the next song, then cancel it and go back
					// one. A gap of exactly 600 ms does neither.
					if(key.getAction()==KeyEvent.ACTION_UP && key.getDownTime()-mmLastTimeButtonUp>mmDelta && !longPressing && !ignoreUpAction) {
						handler.removeCallbacks(pauseRunnable);
						handler.postDelayed(playNextRunnable, mmDelta);
					}
					
					if(key.getAction()==KeyEvent.ACTION_UP && key.getDownTime()-mmLastTimeButtonUp<mmDelta && !longPressing && !ignoreUpAction){
						handler.removeCallbacks(pauseRunnable);
						handler.removeCallbacks(playNextRunnable);
						WorkManager.getInstance().getMediaplayerManager().playPrevSong();						
					}
					
					if(key.getAction()==KeyEvent.ACTION_DOWN)
						mmLastTimeButtonDown=key.getDownTime();
					if(key.getAction()==KeyEvent.ACTION_UP){
						ignoreUpAction=false;
						mmLastTimeButtonUp=key.getDownTime();
					}
					
				}
			}
		}
		catch(Exception ex){
			ex.printStackTrace();
		}
	}
}
