/*
 * Screen that lists WorkManager's tasks and their songs in an expandable list, with a media player
 * panel and an occasional full-screen ad. In onCreate it registers itself as the work listener and
 * a MediaplayerGui as the media player listener; onDestroy removes both. Every listener callback
 * posts an adapter refresh through handler, which is created with the activity, so the list view
 * is only changed on that thread. When a deletion leaves only cancelled tasks, the screen closes.
 */
package it.caldatia.findthatsong;

import android.app.ProgressDialog;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.ExpandableListView.OnGroupClickListener;
import android.widget.ListView;
import android.widget.TextView;

import com.millennialmedia.android.BasicMMAdListener;
import com.millennialmedia.android.MMAdView;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Random;

/**
 * <h1>The Work Manager Activity</h1>
 * <p>
 * The ActWorkManager is capable of showing/changing states of WorkTask(s)
 * steered from the instance of WorkManager
 *
 */
public class ActWorkManager extends ActBase implements IWorkListener {
	
	/**
	 * Shows and hides a single indeterminate progress dialog. Both actions are posted, so they can
	 * be called from any thread and run in order on the handler's thread.
	 */
	public class MyHandler extends Handler {
		
		ProgressDialog dialog = null;
		
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
		}

		public void showIndeterminateProgress() {
			this.post(new Runnable() {
				@Override
				public void run() {
					// The dialog can be cancelled by the user; closeIndeterminateProgress still
					// dismisses it and clears the reference.
					dialog = ProgressDialog.show(
							ActWorkManager.this, "", 
							"Loading...",true);
					dialog.setCancelable(true);
				}
			});
		}

		public void closeIndeterminateProgress() {
			this.post(new Runnable() {
				@Override
				public void run() {
					// Closing when no dialog is shown does nothing.
					if(dialog!=null)
						dialog.dismiss();
					dialog = null;
				}
			});
		}
		
	}

	public static String STATUS_MSG = "";
	public static int STATUS_RES_STR = 0;
	public static Runnable afterUrlResolvedRunnable = null;
	
	public MyHandler handler = new MyHandler();
	
	private Thread thread = null;
	private Runnable threadRunnable = null;
	private TextView statusText = null;
	
	private ListView lvLyrics = null;
	private ListView lvSongs = null;
	
	private MediaplayerGui mediaplayerGui;
	
	ArrayList<LyricsItem> lyricsList = new ArrayList<LyricsItem>();
	ArrayList<SongItem> songsList = new ArrayList<SongItem>();
	private WorkManagerExpandableListAdapter adapter;
	private ExpandableListView elvWorkTask;
	
	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.work_manager);
		
		ADWHIRL.start(this);
		
		// resetto il boolean per mostrare il primo elemento espanso - da fare solo la prima volta
		// che si entra qui
		if(WorkManager.getInstance() != null && WorkManager.getInstance().getCurrentWorkTask() != null)
		try {
			// Clears the flag on the current task each time this screen is created.
			WorkManager.getInstance().getCurrentWorkTask().expandedTheFirstTime = false;
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		// mostro un extra banner (o quasi)
		Random rand = new Random();
		// Roughly half of the openings go on to the check below. The ad is then shown if no ad was
		// recorded for today's date string, or with about a 12% chance when one was. A repeat ad
		// on the same day therefore comes on about 6% of openings.
		if(rand.nextFloat() > 0.5) {
			String currentDate = DateFormat.getDateInstance().format(new Date());
			
			if(rand.nextFloat() > 0.88 || !Prefs.getLastDateBigBannerShown(this).equals(currentDate)) {
				
				// The date is recorded before the fetch, so a failed load still counts as today's
				// ad.
				Prefs.setLastDateBigBannerShown(currentDate, this);
				
				MMAdView interAdView = new MMAdView(this, "YOUR_MM_APID", "MMFullScreenAdTransition", true, null);
				interAdView.fetch();
				interAdView.setListener(new BasicMMAdListener(){
					@Override
					public void MMAdCachingCompleted(MMAdView adview, boolean success) {
						// The ad is displayed only when caching succeeds; failures are ignored.
						if(success)
							adview.display();
					}
					@Override
					public void MMAdFailed(MMAdView adview) {
					}
					@Override
					public void MMAdRequestIsCaching(MMAdView adview) {
					}
				});
			}
		}
		
		// setting volume control for streamSong
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		
		elvWorkTask = (ExpandableListView) findViewById(R.id.elvWorkTask);
		elvWorkTask.setChildDivider(null);
		elvWorkTask.setDivider(null);
		elvWorkTask.setGroupIndicator(null);
		
		// Returning true consumes the click, so a task with no songs cannot expand; groupPosition
		// indexes WorkManager's task list directly.
		elvWorkTask.setOnGroupClickListener(new OnGroupClickListener() {
			@Override
			public boolean onGroupClick(ExpandableListView parent, View v,
					int groupPosition, long id) {
				// true -> click consumato, il gruppo non si espande (nessuna canzone)
				return WorkManager.getInstance().getWorkTasks().get(groupPosition).songsList.size() == 0; 
			}
		});
		
		// From here on the code needs WorkManager.getInstance() to be non-null. Cancelled tasks
		// are purged before the adapter is built, so they are never listed.
		WorkManager.getInstance().purgeCancelledTasks();
		adapter = new WorkManagerExpandableListAdapter(this,elvWorkTask);
		elvWorkTask.setAdapter(adapter);

		bindWorkManager();
		bindMediaplayerGui();
		
		// se ho workTask nascondo il messaggio di nessun flow
		if(WorkManager.getInstance().getWorkTasks().size() > 0)
			findViewById(R.id.txtNoFlows).setVisibility(View.GONE);
	}
	
	@Override
	protected void onDestroy() {
		// Both listeners are removed before super.onDestroy, so no callback reaches this destroyed
		// activity or its player panel.
		unbindWorkManager();
		unbindMediaplayerGui();
		super.onDestroy();
	}
	
	protected void bindWorkManager() {
		WorkManager.getInstance().registerListener(this);
	}
	
	protected void unbindWorkManager() {
		WorkManager.getInstance().unregisterListener(this);
	}
	
	protected void bindMediaplayerGui() {
		// Each creation makes a new MediaplayerGui, binds it to the host view and registers it, so
		// unbindMediaplayerGui must remove the same instance.
		mediaplayerGui = new MediaplayerGui();
		mediaplayerGui.bind(findViewById(R.id.mediaplayerHost), this);
		WorkManager.getInstance().getMediaplayerManager().registerListener(mediaplayerGui);
	}

	protected void unbindMediaplayerGui() {
		mediaplayerGui.unbind();
		WorkManager.getInstance().getMediaplayerManager().unregisterListener(mediaplayerGui);
	}
	
	@Override
	public void workTaskStateChanged(final WorkTask task) {
		// The update is posted rather than done directly, so it runs on the handler's thread even
		// when the callback comes from another thread.
		handler.post(new Runnable() {
			@Override
			public void run() {
				adapter.refreshItem(elvWorkTask,task);
			}
		});
	}
	
	@Override
	public void workTaskProgressChanged(final WorkTask task) {
		handler.post(new Runnable() {
			@Override
			public void run() {
				adapter.refreshItem(elvWorkTask,task);
			}
		});
	}
	
	@Override
	public void workTaskNetStateChanged(final WorkTask task) {
		handler.post(new Runnable() {
			@Override
			public void run() {
				adapter.refreshItem(elvWorkTask,task);
			}
		});
	}
	
	@Override
	public void workTaskNetProgressChanged(final WorkTask task) {
		handler.post(new Runnable() {
			@Override
			public void run() {
				adapter.refreshItem(elvWorkTask,task);
			}
		});
	}
	
	@Override
	public void workTaskSongItemsCountChanged(WorkTask workTask) {
	}

	@Override
	public void songItemNetStateChanged(final SongItem songItem) {
		handler.post(new Runnable() {
			@Override
			public void run() {
				adapter.refreshItem(elvWorkTask,songItem);
			}
		});
	}
	
	@Override
	public void songItemNetProgressChanged(final SongItem songItem) {
		handler.post(new Runnable() {
			@Override
			public void run() {
				adapter.refreshItem(elvWorkTask,songItem);
			}
		});
	}
	
	public MyHandler getHandler() {
		return handler;
	}

	@Override
	public void allSongsDownloadCompleted() {
	}

	@Override
	public void workTaskDeleted(WorkTask workTask) {
		handler.post(new Runnable() {
			@Override
			public void run() {
				// Counts cancelled tasks and closes the screen when they are all of them. For
				// example, with three tasks all cancelled, 3 == 3 and the screen finishes; an
				// empty list also finishes, since 0 == 0.
				int cnt = 0;
				for (WorkTask wt : WorkManager.getInstance().getWorkTasks())
					if (wt.getStateId() == R.string.CANCELLED)
						cnt++;

				if (WorkManager.getInstance().getWorkTasks().size() == cnt)
					finish();
			}
		});
	}

}
