/*
 * Connects a player view's buttons and labels to the manager held by the WorkManager singleton. It
 * also serves as the control behind a MediaController, forwarding play, pause, seek and position
 * calls to that manager and its MediaPlayer. bind finds the views and wires their clicks, and
 * refreshGui redraws everything from the manager's state. State-change callbacks post a refresh to
 * the handler. Refreshes made before bind or after unbind fail on the missing views, and the error
 * is caught and printed. While paused, the pause button blinks through a self-reposting runnable.
 */
package it.caldatia.findthatsong;

import android.content.Context;
import android.os.Handler;
import android.view.View;
import android.widget.Button;
import android.widget.MediaController;
import android.widget.TextView;

public class MediaplayerGui implements MediaController.MediaPlayerControl, IMediaplayerManagerListener {

	Context context = null;
	View container = null;
	View mmContainer = null;

	Button mmBtnPrev = null;
	Button mmBtnNext = null;
	Button mmBtnPause = null;
	TextView mmTxtStatus = null;
	TextView mmTxtTitle = null;
	TextView mmTxtSinger = null;
	TextView mmTxtCount = null;
	
	MediaController mediaController = null;
	
	
	Handler handler = new Handler();
	
	/**
	 * Both view fields point at v. With a null v no views are found, and the closing refreshGui
	 * fails inside its own catch.
	 */
	public void bind(View v, Context context) {
		this.context = context;
		container = v;
		mmContainer=v; //mediaplayer root
		{
			if(mmContainer!= null){
				mediaController = new MediaController(context);
				mediaController.setMediaPlayer(this);
				mediaController.setAnchorView(v);
				mmBtnPrev = (Button)mmContainer.findViewById(R.id.mmBtnPrev);
				mmBtnNext = (Button)mmContainer.findViewById(R.id.mmBtnNext);
				mmBtnPause = (Button)mmContainer.findViewById(R.id.mmBtnPause);
				mmTxtTitle = (TextView)mmContainer.findViewById(R.id.mmTxtTitle);
				mmTxtSinger = (TextView)mmContainer.findViewById(R.id.mmTxtSinger);
				mmTxtCount = (TextView)mmContainer.findViewById(R.id.mmTxtCount);
				mmTxtStatus = (TextView)mmContainer.findViewById(R.id.mmTxtStatus);
				
				mmBtnPrev.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						MediaplayerManager mediaplayerManager = WorkManager.getInstance().getMediaplayerManager();
						mediaplayerManager.playPrevSong();
					}
				});
				mmBtnNext.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						MediaplayerManager mediaplayerManager = WorkManager.getInstance().getMediaplayerManager();
						mediaplayerManager.playNextSong();
					}
				});
					mmBtnPause.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						MediaplayerManager mediaplayerManager = WorkManager.getInstance().getMediaplayerManager();
						mediaplayerManager.setPaused(!mediaplayerManager.isPaused());
						refreshGui();
					}
				});
					// Tapping title, singer or status shows the seek controller, but only in the
					// prepared state.
					View.OnClickListener onClick = new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							if(mediaController!=null){
								MediaplayerManager mediaplayerManager = WorkManager.getInstance().getMediaplayerManager();
								if(mediaplayerManager.getState()==R.string.MMSTATE_PREPARED)
									mediaController.show();
							}
						}
					};

					mmTxtTitle.setOnClickListener(onClick);
					mmTxtStatus.setOnClickListener(onClick);
					mmTxtSinger.setOnClickListener(onClick);
					// Tapping the counter toggles repeat, and the refresh swaps its background to
					// match.
					mmTxtCount.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							MediaplayerManager mediaplayerManager = WorkManager.getInstance().getMediaplayerManager();
							mediaplayerManager.setRepeat(!mediaplayerManager.isRepeat());
							refreshGui();
						}
					});
				}
			}
			refreshGui();
		}
	
	public void unbind() {
		mmBtnPrev = null;
		mmBtnNext = null;
		mmTxtTitle = null;
		mmTxtSinger = null;
		mmTxtCount = null;
		mmTxtStatus = null;
		
		mediaController = null;
		context = null;		
		// The blink stops here, as refreshGui can no longer reach it; the next bind starts it again.
		handler.removeCallbacks(blinkPlayButtonRunnable);
		blinkPlayButtonRunnableAdded = false;
	}
	
	protected boolean blinkPlayButtonRunnableAdded=false;
	/**
	 * Each run flips the button's visibility and reposts itself, so the button shows for 800 ms
	 * and hides for 200 ms per cycle until removed.
	 */
	protected Runnable blinkPlayButtonRunnable = new Runnable() {
		@Override
		public void run() {
			mmBtnPause.setVisibility(mmBtnPause.getVisibility()==View.VISIBLE?View.INVISIBLE:View.VISIBLE);
			handler.postDelayed(this,mmBtnPause.getVisibility()==View.VISIBLE?800:200);
		}
	};

	
	/**
	 * Manager states are string resource ids, compared with == and shown through getString, and
	 * the paused label takes precedence. The counter is the 1-based position, so the third of five
	 * songs shows "[3/5]" and no current song shows "[0/5]".
	 */
	public void refreshGui() {
		try{
			MediaplayerManager mediaplayerManager = WorkManager.getInstance().getMediaplayerManager();
			if(mediaplayerManager.getState() == R.string.MMSTATE_SONG_COMPLETED
				|| mediaplayerManager.getState() == R.string.MMSTATE_ERROR)
				if(mediaController!=null)
					mediaController.hide();
			
			final SongItem songItem = mediaplayerManager.getCurrentSong();
			
			mmTxtTitle.setText(songItem!=null?songItem.title:"");
			mmTxtSinger.setText(songItem!=null?songItem.singer:"");
			mmTxtCount.setText("["+(mediaplayerManager.songs.indexOf(songItem)+1)+"/"+mediaplayerManager.songs.size()+"]");

			mmTxtStatus.setText(context.getString(mediaplayerManager.isPaused()?R.string.MMSTATE_PAUSED:mediaplayerManager.getState()));

			mmTxtCount.setBackgroundResource(mediaplayerManager.isRepeat()?R.drawable.repeat:R.drawable.repeat_off);

			mmBtnPause.setCompoundDrawablesWithIntrinsicBounds(
					mediaplayerManager.isPaused()?R.drawable.flower64:R.drawable.flower_pause64, 0, 0, 0);

			// The flag keeps the blink from being posted twice, and it starts 500 ms after
			// pausing. On resume it is removed and the button is forced visible, so it never stays
			// hidden mid-blink.
			if(mediaplayerManager.isPaused()){
				if(!blinkPlayButtonRunnableAdded){
					blinkPlayButtonRunnableAdded=true;
					handler.postDelayed(blinkPlayButtonRunnable, 500);
				}
			}
			else {
				if(blinkPlayButtonRunnableAdded){
					blinkPlayButtonRunnableAdded = false;
					handler.removeCallbacks(blinkPlayButtonRunnable);
					mmBtnPause.setVisibility(View.VISIBLE);
				}
			}
		}
		catch (Exception ex){
			ex.printStackTrace();
		}
	}

	@Override
	public boolean canPause() {
		return true;
	}

	@Override
	public boolean canSeekBackward() {
		return true;
	}

	@Override
	public boolean canSeekForward() {
		return true;
	}

	@Override
	public int getBufferPercentage() {
		// No buffering figure exists here, so the controller always sees 0 percent.
		return 0;
	}

	@Override
	public int getAudioSessionId() {
		return WorkManager.getInstance().getMediaplayerManager().mediaPlayer.getAudioSessionId();
	}

	@Override
	public int getCurrentPosition() {
		return WorkManager.getInstance().getMediaplayerManager().mediaPlayer.getCurrentPosition();
	}

	@Override
	public int getDuration() {
		// Falls back to 0 when the player throws.
		int res = 0;
		try{
			res = WorkManager.getInstance().getMediaplayerManager().mediaPlayer.getDuration();
		}catch(Exception ex){
			ex.printStackTrace();
		}
		return res;
	}

	@Override
	public boolean isPlaying() {
		return WorkManager.getInstance().getMediaplayerManager().mediaPlayer.isPlaying();
	}

	@Override
	public void pause() {
		// Through the manager, so its stall check knows that the song is paused.
		WorkManager.getInstance().getMediaplayerManager().setPaused(true);
		refreshGui();
	}

	@Override
	public void seekTo(int pos) {
		try{
			WorkManager.getInstance().getMediaplayerManager().mediaPlayer.seekTo(pos);
		}catch(Exception ex){
			ex.printStackTrace();
		}
		
	}

	@Override
	public void start() {
		// Resumes through the manager, as pause does, then redraws.
		WorkManager.getInstance().getMediaplayerManager().setPaused(false);
		refreshGui();
		
	}
	
	@Override
	public void onMediaplayerManagerStateChanged() {
		// Whatever thread reports the change, the refresh runs on the looper of the thread that
		// created this object.
		handler.post(new Runnable() {
			@Override
			public void run() {
				refreshGui();
			}
		});
	}
}
