/*
 * Plays a queue of SongItems in order through one Android MediaPlayer, moving on when a song
 * completes, fails, cannot be set up or times out. playSongs picks the index, then queues a job on
 * the single-thread executor. The job resets the player, sets the data source (a local file or the
 * stream URL) and starts async preparation. onPrepared starts playback and a stall poller, while
 * onCompletion and onError advance the queue. The fields currentSong, playIdx, paused and prepared
 * are shared by the executor job, the player callbacks and the handler runnables, and each
 * setState call notifies every registered listener.
 */
package it.caldatia.findthatsong;

import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;
import android.os.PowerManager;
import android.util.Log;

import java.io.IOException;
import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class MediaplayerManager implements MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener{
	
	/**
	 * Tags a player with the song it was prepared for, so onPrepared can ignore a callback whose
	 * song is no longer current.
	 */
	public class MyMediaPlayer extends MediaPlayer{
		public SongItem currentSong=null;
	}
	
	
	protected Context context;
	/**
	 * Index into songs of the current entry: -1 before anything plays, and songs.size() once the
	 * queue has run out without repeat.
	 */
	protected int playIdx=-1;
	
	protected boolean repeat=false;
	public ArrayList<SongItem>songs=new ArrayList<SongItem>();
	public MyMediaPlayer mediaPlayer=new MyMediaPlayer();
	Handler handler;
	/**
	 * Runs the player's work one job at a time, in the order asked, so jobs never touch the player
	 * together.
	 */
	private final ExecutorService playThread=Executors.newSingleThreadExecutor();
	private ArrayList<IMediaplayerManagerListener> listeners=new ArrayList<IMediaplayerManagerListener>();
	
	/**
	 * Holds a string resource id, reported through getState.
	 */
	private int state=R.string.MMSTATE_IDLE;
	private SongItem currentSong=null;
	
	
	private boolean paused=false;
	private boolean prepared=false;
	

	/**
	 * Preparation timeout, armed just before prepareAsync with the work task's timeout and removed
	 * in onPrepared and onError. While paused it retries every 10 s instead of skipping the song.
	 */
	Runnable timeoutRunnable=new Runnable(){

		@Override
		public void run() {
			if (paused) {
				handler.postDelayed(timeoutRunnable, 10000);
				return;
			}
			if (currentSong!=null)
				currentSong.setNetStateId(R.string.NETWORK_STATUS_TIMEOUT);
			Sound.playSound(R.raw.timeout, false, true);
			// Passing MMSTATE_TIMEOUT makes the queued job set that id as the old song's net
			// state, instead of the stopped status.
			playSongs(playIdx+1,R.string.MMSTATE_TIMEOUT);
			
		}
		
	};

	/**
	 * Stall poller state: last position seen, count of unchanged checks in a row, and the song
	 * those checks were made on.
	 */
	int toPos=-1;
	int toCNT=0;
	SongItem toSong=null;
	Runnable streamTimeoutRunnable=null;
	/**
	 * Stall check after preparation, polling every timeout/3. With a timeout of 30000 the checks
	 * run at 10, 20, 30 and 40 s. The first check records the position, and the third match in a
	 * row ends the song, so it fires after about 30 s with no progress.
	 */
	void startStreamTimeoutRunnable(){
		Runnable r=new Runnable(){

			@Override
			public void run() {
				if (paused) {
					handler.postDelayed(this, 10000);
					return;
				}
				// With no current song or no prepared player, the poller returns without
				// rescheduling and so stops.
				if (currentSong!=null && prepared){
					if (currentSong==toSong && mediaPlayer.getCurrentPosition()==toPos) {
						toCNT++;
						if(toCNT>2) {
							currentSong.setNetStateId(R.string.NETWORK_STATUS_TIMEOUT);
							Sound.playSound(R.raw.timeout, false, true);
							// The stalled player is released and replaced before advancing, so the
							// next song starts on a fresh instance.
							rebuildMediaPlayer();
							playSongs(playIdx + 1, R.string.MMSTATE_TIMEOUT);
						}
					} else
						toCNT=0;
					toPos=mediaPlayer.getCurrentPosition();
					toSong=currentSong;
					handler.postDelayed(this,currentSong.workTask.timeout /3);
				}
			}
			
		};
		toPos=-1;
		toCNT=0;
		toSong=null;
		// Only one poller runs: the one of the song prepared before is dropped.
		handler.removeCallbacks(streamTimeoutRunnable);
		streamTimeoutRunnable=r;
		if (currentSong!=null && currentSong.workTask!=null) 
			handler.postDelayed(r,currentSong.workTask.timeout /3);
	}
	
	public MediaplayerManager(Context context) 
	{
		super();
		this.handler=new Handler();
		this.context=context;
		// Replaces the player built by the field initializer with one that has this manager's
		// listeners attached.
		rebuildMediaPlayer();
	}
	
	private void rebuildMediaPlayer() {
		// After the swap, callbacks from the released instance fail the mp==mediaPlayer checks and
		// are ignored.
		mediaPlayer.release();
		mediaPlayer=new MyMediaPlayer();
		mediaPlayer.setOnPreparedListener(this);
		mediaPlayer.setOnCompletionListener(this);
		mediaPlayer.setOnErrorListener(this);

		
	}

	/**
	 * Items already cancelled are not queued. setState(getState()) keeps the state but notifies
	 * listeners so they can refresh. If nothing is current, the new last entry starts.
	 */
	public void addToQueue(SongItem songItem){
		
		if (songItem.getNetStateId()!=R.string.CANCELLED){
	
			songs.add(songItem);
			setState(getState());
			if (currentSong==null)
				playSongs(songs.size()-1,0);
		}
	}
	public void playNextSong(){
		Sound.playSound(R.raw.next, false, false);
		playSongs(playIdx+1,0);
	}
	public void playPrevSong(){
		Sound.playSound(R.raw.previous, false, false);
		playSongs(playIdx-1,0);
	}
	/**
	 * Clamps a negative index to 0. Past the end it wraps to 0 when repeat is on and the queue is
	 * not empty, or else parks playIdx at songs.size() and goes idle. Example with 3 songs and idx
	 * 3: with repeat this becomes playSongs(0), without it playIdx=3 and the wake lock is
	 * released. An oldSongNetStateID of 0 means the stopped status.
	 */
	public void playSongs(int idx,final int oldSongNetStateID) {
		startWakeLock();
		
		playIdx=idx;
		if (playIdx<0)
			playIdx=0;
		
		if (playIdx>songs.size()-1){
			if (isRepeat() && songs.size()>0)
				playSongs(0,oldSongNetStateID);
			else {
				playIdx=songs.size();
				setState(R.string.MMSTATE_IDLE);
				stopWakeLock();
			}
		}
		else{
			// Captured before currentSong is replaced, so the job can mark the song that was
			// playing.
			final SongItem oldSong=currentSong;
			currentSong=songs.get(playIdx);
			Runnable r=new Runnable(){
	
				@Override
				public void run() {
					if (oldSong!=null) {
						oldSong.setNetStateId(oldSongNetStateID == 0 ? R.string.NETWORK_STATUS_STOPPED : oldSongNetStateID);
						setState(R.string.MMSTATE_STOPPED);
					}
					try {
						// Checked again after setDataSource, because the song can be cancelled
						// while the job runs.
						if (!isCancelled()){
							mediaPlayer.reset();
							prepared=false;
							if (currentSong.fileName != null) {
						        currentSong.setNetStateId(R.string.MMSTATE_STARTING_SONG_FILE);
								setState(R.string.MMSTATE_STARTING_SONG_FILE);
								// The output path and file name are joined by plain concatenation,
								// with no separator added.
								mediaPlayer.setDataSource(context, Uri.parse(currentSong.workTask.outputPath + currentSong.fileName));
							}
							else {
								currentSong.setNetStateId(R.string.MMSTATE_STARTING_SONG_STREAM);
								setState(R.string.MMSTATE_STARTING_SONG_STREAM);
								mediaPlayer.setDataSource(context, Uri.parse(currentSong.musicUrl));
							}
							if (!isCancelled()) {
								mediaPlayer.currentSong = currentSong;
								handler.removeCallbacks(timeoutRunnable);
								// Armed before prepareAsync so a preparation that never reports
								// back still ends the song.
								handler.postDelayed(timeoutRunnable, currentSong.workTask.timeout);
								mediaPlayer.prepareAsync();
								// The caching sound plays during preparation; onPrepared stops all
								// sounds.
								Sound.playSound(R.raw.caching, true, true);
							}
						}
	
					} catch (Exception e) {
						if (currentSong != null)
							currentSong.setNetStateId(e instanceof IOException ? R.string.NETWORK_STATUS_BROKEN_LINK : R.string.NETWORK_STATUS_ERROR);
						e.printStackTrace();
						currentSong = null;
						Sound.playSound(R.raw.caching, false, false);
						playSongs(playIdx + 1, 0);
					}
	
				}
				
			};
			playThread.execute(r);
		}
		
		
	}

	PowerManager.WakeLock wakeLock=null;

	private void startWakeLock() {
		if (wakeLock==null) {
			Log.i("MM", "START WAKELOCK");
			PowerManager powerManager = (PowerManager) WorkManager.getInstance().getSystemService(Context.POWER_SERVICE);
			wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "findthatsong");
			wakeLock.acquire();
		}
	}

	private void stopWakeLock() {
		if (wakeLock!=null) {
			Log.i("MM", "STOP WAKELOCK");
			wakeLock.release();
			wakeLock=null;
		}
	}

	@Override
	public void onPrepared(MediaPlayer mp) {
		// Ignores callbacks from a replaced player, for a song that is no longer current, or for a
		// cancelled song.
		if (mp==mediaPlayer && ((MyMediaPlayer)mp).currentSong==currentSong && !isCancelled()){
			handler.removeCallbacks(timeoutRunnable);
			startStreamTimeoutRunnable();

			setState(R.string.MMSTATE_PREPARED);
			Sound.stopAllSounds();
			
			if (currentSong != null)
				currentSong.setNetStateId(R.string.NETWORK_STATUS_PLAYING);
			
			try {
				// If paused during preparation, the player is not started but prepared is still
				// set, so setPaused(false) can start it.
				if (paused==false)
					mediaPlayer.start();
				prepared=true;
			} catch (Exception e) {
				
				if (currentSong != null)
					currentSong.setNetStateId(R.string.NETWORK_STATUS_ERROR);
				currentSong=null;
				e.printStackTrace();
				setState(R.string.MMSTATE_ERROR);
				
				Sound.playSound(R.raw.network_error, false, false);
				playSongs(playIdx+1,0);
			}
		}
		
	}


	@Override
	public void onCompletion(MediaPlayer mp) {
		prepared=false;
		
		if (mp==mediaPlayer && !isCancelled()){
			Log.i("MM", "ONCOMPLETION");
			currentSong=null;
			try {
				// songs.get throws if playIdx is outside the list; the exception is logged and the
				// queue still advances.
				songs.get(playIdx).setNetStateId(R.string.MMSTATE_SONG_COMPLETED);
			} catch ( Exception e){
				e.printStackTrace();
			}
			setState(R.string.MMSTATE_SONG_COMPLETED);
			playSongs(playIdx+1,0);
		}
	}


	@Override
	public boolean onError(MediaPlayer mp, int what, int extra) {
		prepared=false;
		Log.i("MM","ERROR "+what+" , "+extra);
		// Acts when what is not MEDIA_ERROR_UNKNOWN, or when extra is MEDIA_ERROR_IO or -1.
		// Returning true tells MediaPlayer the error was handled, so onCompletion is not called as
		// well.
		if (mp==mediaPlayer && (what!=MediaPlayer.MEDIA_ERROR_UNKNOWN || extra==MediaPlayer.MEDIA_ERROR_IO || extra==-1) && what!=-38 && !isCancelled()){// -38 is ignored
			handler.removeCallbacks(timeoutRunnable);
			currentSong=null;
			try {

				songs.get(playIdx).setNetStateId(R.string.NETWORK_STATUS_BROKEN_LINK);
			} catch ( Exception  e){
				e.printStackTrace();
			}
			setState(R.string.MMSTATE_ERROR);
			Sound.playSound(R.raw.network_error, false, true);
			playSongs(playIdx+1,0);
		}
		return true;
	}

	
	public void registerListener(IMediaplayerManagerListener listener){
		// A listener is added at most once.
		if (listeners.indexOf(listener)==-1)
			listeners.add(listener);
	}
	public void unregisterListener(IMediaplayerManagerListener listener){
		listeners.remove(listener);
	}
		
	private void setState(int state){
		this.state=state;
		// Walking backward lets a listener unregister itself during the callback without the loop
		// overrunning, and the catch keeps one failing listener from stopping the rest.
		for (int i=listeners.size()-1;i>-1;i--){
			try{
				listeners.get(i).onMediaplayerManagerStateChanged();
			} catch (Exception e){
				
			}
		}
	}
	public int getState(){
		return state;
	}

	public SongItem getCurrentSong() {
		return currentSong;
	}
	
	protected boolean isCancelled() {
		// Cancellation is signalled only through the song's net state.
		return currentSong!=null && currentSong.getNetStateId()==R.string.CANCELLED;

	}

	public void removeSongItem(SongItem songItem) {
		
		int idx = songs.indexOf(songItem);
		if (idx>-1)
			songs.remove(idx);
		// A song removed before the playing one moves it one place back.
		if (idx>-1 && idx<playIdx)
			playIdx--;
			
		// If the removed song was playing, a job resets the player and plays whatever now sits at
		// the removed index, i.e. the following song. Past the end, playSongs' end handling
		// applies.
		if (currentSong==songItem){
			currentSong=null;
			Runnable run=new Runnable(){
				@Override
				public void run() {
					mediaPlayer.reset();
					playSongs(idx,0);
				}
				
			}; 
			playThread.execute(run);
		}
		setState(getState());
	}

	public boolean isPaused() {
		return paused;
	}
	/**
	 * Only a prepared player is paused or started. Otherwise only the flag is stored, which
	 * onPrepared and both timeout runnables read. Pausing releases the wake lock, and resuming
	 * takes it again if a song is current.
	 */
	public void setPaused(boolean paused) {
		this.paused = paused;
		if (prepared){
			if (paused){
				Sound.playSound(R.raw.paused, false, false);
				mediaPlayer.pause();
				stopWakeLock();
			}
			else{
				Sound.playSound(R.raw.resumed, false, false);
				mediaPlayer.start();
				if (currentSong!=null){
					startWakeLock();
				}
			}
		}
	}

	public boolean isPrepared() {
		return prepared;
	}

	public boolean isRepeat() {
		return repeat;
	}

	public void setRepeat(boolean repeat) {
		this.repeat = repeat;
	}
	
	
}
