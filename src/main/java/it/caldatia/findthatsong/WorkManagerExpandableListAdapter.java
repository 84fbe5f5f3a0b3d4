/*
 * Shows the work manager's tasks as groups and each task's songs as children in an expandable
 * list, reading the live task list on every call instead of keeping a copy. getGroupView and
 * getChildView inflate or reuse a row, tag it with its task or song, fill it through
 * refreshListItem and wire its buttons to cancel, retry, play, download or open a ringtone page.
 * refreshItem lets event handlers repaint a single row in place: findViewByTag finds the row by
 * that tag, then the matching refreshListItem overload redraws it. Observer registration does
 * nothing, so data-set change notifications sent to this adapter reach no observer.
 */
package it.caldatia.findthatsong;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.DataSetObserver;
import android.net.Uri;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.Button;
import android.widget.ExpandableListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.Random;

public class WorkManagerExpandableListAdapter extends BaseExpandableListAdapter {
	/**
	 * Used only to pick a mediator when the setting asks for a random one.
	 */
	Random rnd = new Random();
	Activity activity;
	ExpandableListView expandableListView;
	/**
	 * The list view is kept so rows can check and change whether their group is expanded.
	 */
	public WorkManagerExpandableListAdapter(Activity activity, ExpandableListView expandableListView){
		this.activity = activity;
		this.expandableListView = expandableListView;
	}
	/**
	 * Runs on a background thread started from the ringtone button. In the title, spaces, '&' and
	 * commas all become '+'; in the singer, '&' is dropped instead. Example: title "Rock & Roll,
	 * Pt 1" becomes "Rock+++Roll++Pt+1", and singer "A & B" becomes "A++B".
	 */
	public void openRingtoneURL(String title,String singer, ActWorkManager act){
		act.getHandler().showIndeterminateProgress();
		String title2=title.replaceAll(" ", "+").replaceAll("&", "+").replaceAll(",", "+");
		String singer2=singer.replaceAll(" ", "+").replaceAll("&", "").replaceAll(",", "+");	
		String url=null;
		String mediatorVal = Cmds.getRingtoneMediatorValue();
		act.getHandler().closeIndeterminateProgress();
		
		// "3" picks one of the two mediators at random
		if(mediatorVal.equals("3")){
			if(rnd.nextBoolean()){
				mediatorVal="1";
			}else{
				mediatorVal="2";
			}
		}
		if(mediatorVal.equals("1")){						
			url="http://app.toneshub.com/?cid=YOUR_TONESHUB_CID&artist=" + singer2 + "&song=" + title2;
		}else if(mediatorVal.equals("2")){
			url="http://www.ringtonematcher.com/go/?sid=YOUR_RINGTONEMATCHER_SID&artist=" + singer2 + "&song=" + title2;
		}
		
		// Opens the built address with a view intent, so whatever app handles such addresses shows
		// it.
		Intent i = new Intent( Intent.ACTION_VIEW);                        
		i.setData( Uri.parse( url ) );
		activity.startActivity( i );	
	}
	/**
	 * Only rows that are direct children of the given view group can be found. Rows not found are
	 * not redrawn here and are filled the next time getGroupView or getChildView binds them.
	 */
	public void refreshItem(ViewGroup expandableListView,Object object){
		View view = findViewByTag(expandableListView,object);
		if(view!=null && object!=null){
			if(object instanceof SongItem){
				refreshListItem(view,(SongItem)object);
			}else if(object instanceof WorkTask){
				refreshListItem(view,(WorkTask)object);
			}
		}
	}
	protected void refreshListItem(View view, final SongItem songItem) {
		View v=((ViewGroup)view).getChildAt(0);
		// A cancelled song keeps its row but hides the row's first child, so it takes no visible
		// space.
		boolean deleted=songItem.getNetStateId()==R.string.CANCELLED;
		v.setVisibility(deleted?View.GONE:View.VISIBLE);
		if(!deleted){
			((TextView)view.findViewById(R.id.tvTitle)).setText(songItem.title);
			((TextView)view.findViewById(R.id.tvSinger)).setText(songItem.singer);
			((TextView)view.findViewById(R.id.tvAlbum)).setText(songItem.album);
			((TextView)view.findViewById(R.id.tvSize)).setText(songItem.size);
			// The current song of the running task, or null when no task is running; it decides
			// the spinner and the status prefix below.
			SongItem currentSongItem = WorkManager.getInstance().getCurrentWorkTask()==null?null:WorkManager.getInstance().getCurrentWorkTask().getCurrentSongItem();
			boolean netError = songItem.getNetStateId()==R.string.NETWORK_STATUS_ERROR
							|| songItem.getNetStateId()==R.string.STATUS_ERROR_STREAMING
							|| songItem.getNetStateId()==R.string.MMSTATE_TIMEOUT
							|| songItem.getNetStateId()==R.string.NETWORK_STATUS_BROKEN_LINK;
			view.findViewById(R.id.lblNetError).setVisibility(netError?View.VISIBLE:View.GONE);
			
			MediaplayerManager mmanager = WorkManager.getInstance().getMediaplayerManager();
			v= view.findViewById(R.id.tvIdx);
			// Shows the song's 1-based position in the player's list, such as "1." for index 0,
			// and blank when the song is not queued.
			int idx = mmanager.songs.indexOf(songItem);
			if(idx>-1){
				((TextView)v).setText((idx+1)+".");
			}else{
				((TextView)v).setText("");
			}
			
			boolean playing = mmanager.getCurrentSong()==songItem;
			
			ProgressBar progressPlaying = (ProgressBar) view.findViewById(R.id.progressPlaying);
			progressPlaying.setVisibility(playing?View.VISIBLE:View.GONE);
			
			Button btnPlay = (Button) view.findViewById(R.id.btnPlay);
			// Play is offered only for songs that are queued in the player and not already
			// playing.
			btnPlay.setVisibility(playing || mmanager.songs.indexOf(songItem)<0?View.GONE:View.VISIBLE);
			
			Button btnDownload = (Button) view.findViewById(R.id.btnDownload);
			// Manual download is hidden when the task already saves to file, there is no music
			// URL, or a download is running.
			btnDownload.setVisibility(songItem.workTask.outputToFile || songItem.musicUrl==null || songItem.downloading?View.GONE:View.VISIBLE);

			Button btnRetry = (Button) view.findViewById(R.id.btnRetry);
			// Retry appears only for save-to-file tasks whose song ended in one of the network
			// error states above.
			btnRetry.setVisibility(netError && songItem.workTask.outputToFile?View.VISIBLE:View.GONE);
			
			TextView lblDownloaded = (TextView)view.findViewById(R.id.lblDownloaded); 
			lblDownloaded.setVisibility(songItem.downloadOk?View.VISIBLE:View.GONE);

			
			//show ProgressBar progressWorking
			boolean showProgressWorking = (songItem==currentSongItem && songItem.getNetStateId()==R.string.NETWORK_STATUS_WORKING) 
											    || songItem.downloading 
												|| songItem.getNetStateId()==R.string.MMSTATE_STARTING_SONG_STREAM;
			ProgressBar progressWorking = (ProgressBar)view.findViewById(R.id.progressWorking); 
			progressWorking.setVisibility(showProgressWorking?View.VISIBLE:View.GONE);
			
			//show ProgressBar  progressNetStatus;
			ProgressBar progressNetStatus = (ProgressBar)view.findViewById(R.id.progressNetStatus);
			// Byte progress matters only when something is being written, either by a save-to-file
			// task or by a manual download.
			if(songItem.workTask.outputToFile || songItem.downloading){
				progressNetStatus.setVisibility(View.VISIBLE);
				progressNetStatus.setMax(songItem.getNetProgressMax());
				progressNetStatus.setProgress(songItem.getNetProgressPos());
			}else{
				progressNetStatus.setVisibility(View.GONE);
			}
			
			//show net status
			TextView lblNetStatus = (TextView)view.findViewById(R.id.lblNetStatus);
			if(songItem.downloading){
				lblNetStatus.setText(activity.getString(R.string.NETWORK_STATUS_WORKING));
			}else{
				// Only the running song is prefixed with its task's state text and a line break,
				// so the row shows both task and song status.
				lblNetStatus.setText((songItem==currentSongItem?activity.getString(songItem.workTask.getStateId())+"\n":"")+activity.getString(songItem.getNetStateId()));
			}
			

		}
	}
	protected void refreshListItem(View view, WorkTask workTask) {
		View v = ((ViewGroup)view).getChildAt(0);
		boolean deleted = workTask.getStateId()==R.string.CANCELLED;
		v.setVisibility(deleted?View.GONE:View.VISIBLE);
		if(!deleted){
			// A group's position is its task's index in the work manager's list, matching
			// getGroup.
			boolean isExpanded = expandableListView.isGroupExpanded(WorkManager.getInstance().getWorkTasks().indexOf(workTask));
			
			final TextView txtExpandCollapse = (TextView)view.findViewById(R.id.txtExpandCollapse);
			if(workTask.songsList.size()==0){
				txtExpandCollapse.setVisibility(View.GONE);
			}else{
				txtExpandCollapse.setCompoundDrawablesWithIntrinsicBounds(isExpanded?R.drawable.collapse:R.drawable.expand,0,0,0);
				txtExpandCollapse.setVisibility(View.VISIBLE);
				// Auto-expands a task once, the first time it has songs. The expand is posted so
				// that it runs after this refresh returns, and the index is looked up again inside
				// run so it matches the list at that moment.
				if(!workTask.expandedTheFirstTime){
					workTask.expandedTheFirstTime=true;
					 Handler handler = new Handler();  
					 handler.post(new Runnable() {
						@Override
						public void run() {
							expandableListView.expandGroup(WorkManager.getInstance().getWorkTasks().indexOf(workTask));
						}
					});
				}
			}
			
			// Each filter label is hidden when its filter is empty; its text is still set either
			// way.
			view.findViewById(R.id.fltSimpleSearch).setVisibility(workTask.filtSimple.equals("")?View.GONE:View.VISIBLE);
			((TextView)view.findViewById(R.id.fltSimpleSearch)).setText(activity.getString(R.string.LBL_SIMPLE_SEARCH)+":\n" + workTask.filtSimple);
			
			view.findViewById(R.id.fltLyrics).setVisibility(workTask.filtLyrics.equals("")?View.GONE:View.VISIBLE);
			((TextView)view.findViewById(R.id.fltLyrics)).setText(activity.getString(R.string.LBL_LYRICS)+":\n" + workTask.filtLyrics);
			
			view.findViewById(R.id.fltTitle).setVisibility(workTask.filtSongTitle.equals("")?View.GONE:View.VISIBLE);
			((TextView)view.findViewById(R.id.fltTitle)).setText(activity.getString(R.string.LBL_TITLE)+":\n" + workTask.filtSongTitle);
			
			view.findViewById(R.id.fltAlbum).setVisibility(workTask.filtAlbum.equals("")?View.GONE:View.VISIBLE);
			((TextView)view.findViewById(R.id.fltAlbum)).setText(activity.getString(R.string.LBL_ALBUM)+":\n" + workTask.filtAlbum);
			
			view.findViewById(R.id.fltSinger).setVisibility(workTask.filtSingerName.equals("")?View.GONE:View.VISIBLE);
			((TextView)view.findViewById(R.id.fltSinger)).setText(activity.getString(R.string.LBL_SINGER)+":\n" + workTask.filtSingerName);
			
			// This reduces to outputToFile and not playFileAfterDownload: the stream option is
			// hidden only for tasks that save to file without playing afterwards.
			view.findViewById(R.id.optStreamSongs).setVisibility(workTask.outputToFile && (!workTask.outputToFile || !workTask.playFileAfterDownload)?View.GONE:View.VISIBLE);
			
			view.findViewById(R.id.optSaveSongs).setVisibility(workTask.outputToFile?View.VISIBLE:View.GONE);
			
			((TextView)view.findViewById(R.id.optLimitSongsResults)).setText(workTask.filtMaxSongsCount+"");
			
			((TextView)view.findViewById(R.id.optLimitSongsSize)).setText(workTask.filtMinSizeMb+" MB");
			
			((TextView)view.findViewById(R.id.optTimeout)).setText(workTask.getOptTimeoutDescription(activity));
			
			((TextView)view.findViewById(R.id.optMaxRetries)).setText(workTask.maxRetries+"");
			
			// Task-level retry is offered only when a network error left the task with no songs.
			view.findViewById(R.id.btnRetry).setVisibility(workTask.getNetStateId()==R.string.NETWORK_STATUS_ERROR && workTask.songsList.size()==0?View.VISIBLE:View.GONE); 
			
			ProgressBar progressWorking = ((ProgressBar)view.findViewById(R.id.progressWorking));
			// INVISIBLE rather than GONE keeps the spinner's space, so the row layout does not
			// jump between the initial or finished states and working.
			progressWorking.setVisibility(workTask.getStateId()==R.string.STATUS_INITIAL || workTask.getStateId()==R.string.STATUS_WORK_COMPLETE || workTask.getStateId()==R.string.CANCELLED || workTask.getStateId()==R.string.STATUS_WORK_ERROR || workTask.getStateId()==R.string.STATUS_NOTHING_FOUND?View.INVISIBLE:View.VISIBLE);
			
			
			ProgressBar p = (ProgressBar) view.findViewById(R.id.progressStatus);
			p.setMax(workTask.getProgressMax());
			p.setProgress(workTask.getProgressPos());
			
			p = (ProgressBar)view.findViewById(R.id.progressNetStatus);
			p.setMax(workTask.getNetProgressMax());
			p.setProgress(workTask.getNetProgressPos());
			
			((TextView)view.findViewById(R.id.lblStatus)).setText(activity.getString(workTask.getStateId())+"\n"+workTask.getStateMsg());
			
			((TextView)view.findViewById(R.id.lblNetStatus)).setText(activity.getString(workTask.getNetStateId()));
		}
	}
	/**
	 * Compares tags by identity and checks direct children only. It returns the first match, or
	 * null when no child has the tag.
	 */
	public View findViewByTag(ViewGroup viewParent, Object obj){
		View ret = null;
		for(int i=0;i<viewParent.getChildCount();i++){
			if(viewParent.getChildAt(i).getTag()==obj){
				ret = viewParent.getChildAt(i);
				break;
			}
		}
		return ret;
	}
	/**
	 * Left empty, so observers passed in are never kept.
	 */
	@Override
	public void registerDataSetObserver(DataSetObserver observer) {
	}
	@Override
	public void unregisterDataSetObserver(DataSetObserver observer) {
	}
	@Override
	public boolean areAllItemsEnabled() {
		return true;
	}
	@Override
	public Object getChild(int groupPosition, int childPosition) {
		return WorkManager.getInstance().getWorkTasks().get(groupPosition).songsList.get(childPosition);
	}
	@Override
	public long getChildId(int groupPosition, int childPosition) {
		// Packs both positions into one id. Example: group 2, child 5 gives 20005. Ids stay
		// distinct only while a group has fewer than 10000 songs.
		return (groupPosition*10000)+childPosition;
	}
	/**
	 * A reused row gets new click listeners on each bind, because they capture the song now at
	 * this position.
	 */
	@Override
	public View getChildView(int groupPosition, int childPosition,boolean isLastChild, View convertView, ViewGroup parent) {
		if(convertView == null){
			LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertView = inflater.inflate(R.layout.song_item, null);
		}

		final SongItem songItem = WorkManager.getInstance().getWorkTasks().get(groupPosition).songsList.get(childPosition);
		convertView.setTag(songItem);
		refreshListItem(convertView,songItem);
		
		convertView.findViewById(R.id.btnDelete).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Sound.playSound(R.raw.delete,false,false);
				// Delete only marks the song cancelled; the row stays and refreshListItem hides
				// its content.
				songItem.setNetStateId(R.string.CANCELLED);
			}
		});
		convertView.findViewById(R.id.btnPlay).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				MediaplayerManager mmanager = WorkManager.getInstance().getMediaplayerManager();
				// Playback starts at this song's index in the player's list.
				mmanager.playSongs(mmanager.songs.indexOf(songItem),0);		
			}
		});

		View.OnClickListener downloadClickListener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
					// Naming and downloading run on a new thread so the list stays responsive
					// while the file is fetched.
					Runnable task = new Runnable() {
						@Override
						public void run() {
							songItem.fileNameAutogenerate();
							Cmds.downloadSong(songItem,songItem.workTask.outputPath ,songItem.workTask.maxRetries);
						} 
					};
					Thread t= new Thread(task);
					t.start();
			}
		};
		View.OnClickListener ringtoneClickListener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
					Runnable task = new Runnable() {
						@Override
						public void run() {
							openRingtoneURL(songItem.title,songItem.singer,(ActWorkManager)activity);
						} 
					};
					Thread t = new Thread(task);
					t.start();
			}
		};
		convertView.findViewById(R.id.btnDownload).setOnClickListener(downloadClickListener);
		// Retry is the same download again, into the task's output path with its retry limit.
		convertView.findViewById(R.id.btnRetry).setOnClickListener(downloadClickListener);
		convertView.findViewById(R.id.btnRingtone).setOnClickListener(ringtoneClickListener);
		
		return convertView;
	}
	@Override
	public int getChildrenCount(int groupPosition) {
		return WorkManager.getInstance().getWorkTasks().get(groupPosition).songsList.size();
	}

	@Override
	public Object getGroup(int groupPosition) {
		return WorkManager.getInstance().getWorkTasks().get(groupPosition);
	}

	@Override
	public int getGroupCount() {
		return WorkManager.getInstance().getWorkTasks().size();
	}

	@Override
	public long getGroupId(int groupPosition) {
		return groupPosition;
	}

	@Override
	public View getGroupView(int groupPosition, boolean isExpanded, View convertView,ViewGroup parent) {
		if(convertView == null){
			LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertView = inflater.inflate(R.layout.work_task, null);
		}
		final WorkTask workTask = WorkManager.getInstance().getWorkTasks().get(groupPosition);
		convertView.setTag(workTask);
		refreshListItem(convertView,workTask);
		
		convertView.findViewById(R.id.btnDelete).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Delete cancels the whole task and its songs; the group stays in the list until
				// cancelled tasks are purged.
				WorkManager.getInstance().cancelWorkTask(workTask);
			}
		});
		
		convertView.findViewById(R.id.btnRetry).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Retry resets the task and moves it to the end of the queue.
				WorkManager.getInstance().retryWorkTask(workTask);
			}
		});
		return convertView;
	}

	@Override
	public boolean hasStableIds() {
		return true;
	}

	@Override
	public boolean isChildSelectable(int groupPosition, int childPosition) {
		return true;
	}

	@Override
	public boolean isEmpty() {
		// Empty means the work manager has no tasks at all, cancelled ones included until they are
		// purged.
		return WorkManager.getInstance().getWorkTasks().size()==0;
	}
	@Override
	public void onGroupCollapsed(int groupPosition) {
	}
	@Override
	public void onGroupExpanded(int groupPosition) {
	}
	

}
