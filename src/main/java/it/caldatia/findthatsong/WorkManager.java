/*
 * Runs search work tasks one at a time from a shared ordered task list inside an Android service,
 * and passes task and song events on to registered listeners. Callers add tasks to the list and
 * then call workTaskAdded, which starts one only while idle. When the running task reports a
 * finished state through workTaskStateChanged, startNextWorkTask moves to the next task after it
 * that is not cancelled. currentWorkTask and idle are the shared state that mark where the run
 * stands. purgeCancelledTasks and retryWorkTask repoint currentWorkTask before removing a task, so
 * the next scan still resumes at the right place.
 */
package it.caldatia.findthatsong;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;

import java.util.ArrayList;

public class WorkManager extends Service{
	private MediaplayerManager mediaplayerManager;
	/**
	 * Set in onCreate and cleared in onDestroy, so getInstance returns null before the service is
	 * created and after it is destroyed.
	 */
	private static WorkManager instance;
	private WorkTask currentWorkTask = null;
	/**
	 * True while no task is running; workTaskAdded starts work only when this is set.
	 */
	private boolean idle =true;
	private ArrayList<IWorkListener> listeners = new ArrayList<IWorkListener>();
	private WorkTask.WorkTaskList tasks = new WorkTask.WorkTaskList();
	public Handler handler = new Handler();
	/**
	 * Holds a single runnable, so a later runOnCreate call replaces an earlier one; it is never
	 * cleared, so it runs again on every onCreate.
	 */
	private static Runnable runnableOnCreate=null;
	public static WorkManager getInstance(){
		return instance;
	}
	public static void runOnCreate(Runnable r){
		runnableOnCreate = r;
	}
	public ArrayList<WorkTask> getWorkTasks(){
		return tasks;
	}
	/**
	 * The scan starts at index 0 when currentWorkTask is null or no longer in the list, otherwise
	 * just after it. Example: with tasks [A, B cancelled, C] and A current, idx becomes 1, B is
	 * skipped and C starts. If nothing is left, currentWorkTask and idle are left as they were.
	 */
	private void startNextWorkTask(){
		int idx = tasks.indexOf(currentWorkTask);
		if(idx==-1){
			idx=0;
		}else{
			idx++;
		}
		while(idx<tasks.size() && tasks.get(idx).getStateId()==R.string.CANCELLED){ //skip cancelled tasks
			idx++;
		}
		if(idx<tasks.size()){ 
			currentWorkTask = tasks.get(idx);
			idle=false;
			currentWorkTask.startWork();
		}
	}
	public WorkTask getCurrentWorkTask(){
		return currentWorkTask;
	}
	/**
	 * The added task itself is not used, because startNextWorkTask finds it by scanning on from
	 * currentWorkTask.
	 */
	protected void workTaskAdded(WorkTask wt) {
		if(idle) {
			startNextWorkTask();
		}
	}
	/**
	 * The task is only marked cancelled; it stays in the list until purgeCancelledTasks removes
	 * it.
	 */
	public void cancelWorkTask(WorkTask workTask){
		Sound.stopAllSounds();
		workTask.setState(R.string.CANCELLED,"");
		for(int i = workTask.songsList.size()-1 ; i>=0 ; i--){
			workTask.songsList.get(i).setNetStateId(R.string.CANCELLED);
		}
		// Walking from the end lets a listener unregister itself during the callback without
		// another being skipped; an exception from one listener is swallowed so the rest are still
		// told.
		for(int i=listeners.size()-1;i>-1;i--){
			try{
				listeners.get(i).workTaskDeleted(workTask);
			}catch(Exception e){}
		}
	}
	/**
	 * Listeners hear about the new state before any hand-over to the next task happens.
	 */
	public void workTaskStateChanged(WorkTask workTask){
		for(int i=listeners.size()-1;i>-1;i--){
			try{
				listeners.get(i).workTaskStateChanged(workTask);
			}catch(Exception e){}
		}
		
		if(workTask.getStateId()==R.string.STATUS_WORK_COMPLETE
		|| workTask.getStateId()==R.string.CANCELLED
		|| workTask.getStateId()==R.string.STATUS_WORK_ERROR
		|| workTask.getStateId()==R.string.STATUS_NOTHING_FOUND){
			// Only the running task hands over. When no task is left to start after it, the run
			// ends and idle is set.
			if(workTask == currentWorkTask) startNextWorkTask(); //if it is the current workTask
			// currentWorkTask still equals workTask here only if startNextWorkTask found nothing
			// to start.
			if(workTask == currentWorkTask){	////if no work task was started after it
				//notify all songs download completion
				for(int i=listeners.size()-1;i>-1;i--){
					try{
						listeners.get(i).allSongsDownloadCompleted();
					}catch(Exception e){}
				}
				idle =true;
			}
		}
	}
	public void workTaskProgressChanged(WorkTask workTask){
		for(int i=listeners.size()-1;i>-1;i--){
			try{
				listeners.get(i).workTaskProgressChanged(workTask);
			}catch(Exception e){}
		}
	}
	public void workTaskNetStateChanged(WorkTask workTask){
		for(int i=listeners.size()-1;i>-1;i--){
			try{
				listeners.get(i).workTaskNetStateChanged(workTask);
			}catch(Exception e){}
		}
	}
	public void workTaskNetProgressChanged(WorkTask workTask){
		for(int i=listeners.size()-1;i>-1;i--){
			try{
				listeners.get(i).workTaskNetProgressChanged(workTask);
			}catch(Exception e){}
		}
	}
	public void songItemNetStateChanged(SongItem songItem){
		// A cancelled song is removed from the media player's list before listeners are told, so
		// they see the updated player state.
		if(songItem.getNetStateId()==R.string.CANCELLED){
			getMediaplayerManager().removeSongItem(songItem);
		}
		for(int i=listeners.size()-1;i>-1;i--){
			try{
				listeners.get(i).songItemNetStateChanged(songItem);
			}catch(Exception e){}
		}
	}
	public void songItemNetProgressChanged(SongItem songItem){
		for(int i=listeners.size()-1;i>-1;i--){
			try{
				listeners.get(i).songItemNetProgressChanged(songItem);
			}catch(Exception e){}
		}
	}
	public void workTaskSongItemsCountChanged(WorkTask workTask){
		for(int i=listeners.size()-1;i>-1;i--){
			try{
				listeners.get(i).workTaskSongItemsCountChanged(workTask);
			}catch(Exception e){}
		}
	}
	public void registerListener(IWorkListener listener){
		// A listener that is already registered is not added twice, so each one gets each event
		// once.
		if(listeners.indexOf(listener)==-1){
			listeners.add(listener);
		}
	}
	public void unregisterListener(IWorkListener listener){
		listeners.remove(listener);
	}
	
	
	@Override
	public void onCreate() {
		super.onCreate();
		mediaplayerManager = new MediaplayerManager(this);
		instance = this;
		if(runnableOnCreate!=null){
			try{
				runnableOnCreate.run();
			}catch(Exception e){
				e.printStackTrace();
			}
		}
	}
	@Override
	public void onDestroy() {
		super.onDestroy();
		instance = null;
	}
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		return super.onStartCommand(intent, flags, startId);
	}
	@Override
	public IBinder onBind(Intent arg0) {
		return null;
	}
	public MediaplayerManager getMediaplayerManager() {
		return mediaplayerManager;
	}
	public void purgeCancelledTasks() {
		// Going backwards means a removal never shifts an index that has not yet been checked.
		for(int i = tasks.size()-1 ; i>-1; i--){
			if(tasks.get(i).getStateId()==R.string.CANCELLED){
				// The task before a purged current one takes its place, so the next start
				// carries on after it instead of from the top.
				if(tasks.get(i)==currentWorkTask) currentWorkTask = i>0 ? tasks.get(i-1) : null;
				tasks.remove(i);
			}
		}
	}
	public void retryWorkTask(WorkTask delWorkTask) {
		// If the current task is retried, the task before it (none when it is the first) takes
		// its place, so the next start reaches it again after it is re-added.
		if(this.currentWorkTask==delWorkTask){
			int idx = tasks.indexOf(delWorkTask);
			this.currentWorkTask = idx>0 ? tasks.get(idx-1) : null;
		}
		// Removing and re-adding the task moves it to the end of the list, behind the tasks
		// already queued.
		getWorkTasks().remove(delWorkTask);
		delWorkTask.reset();
		WorkManager.getInstance().getWorkTasks().add(delWorkTask);

		
	}
}
