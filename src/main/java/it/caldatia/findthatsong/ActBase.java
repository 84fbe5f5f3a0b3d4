/*
 * Base activity that defers work until the user leaves the app. When the user leaves,
 * onUserLeaveHint schedules a runnable 200 ms later that asks the media library to rescan if a
 * refresh was requested, then shows the status bar notification if WorkManager still has tasks.
 * onStart of any subclass cancels that runnable and removes the notification. Because the handler,
 * the runnable and the refresh flag are static, every activity built on this class shares them.
 */
package it.caldatia.findthatsong;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;

public class ActBase extends Activity{
	
	private static boolean mustRefreshMediaLibrary = false;
	/**
	 * One static handler for all subclasses, so removeCallbacks in one activity's onStart cancels
	 * a runnable posted by another.
	 */
	private static Handler handler = new Handler();
	private static Runnable operationsRunnable = null;
	
	public static boolean isMustRefreshMediaLibrary() {
		return mustRefreshMediaLibrary;
	}

	public static void setMustRefreshMediaLibrary(boolean mustRefreshMediaLibrary) {
		ActBase.mustRefreshMediaLibrary = mustRefreshMediaLibrary;
	}
	
	@Override
	protected void onUserLeaveHint() {
		super.onUserLeaveHint();
		
		operationsRunnable = new Runnable() {
			@Override
			public void run() {
				doUpdateMediaLibrary();
				doNotificationBar();
			}
		};
		// The 200 ms delay gives onStart a chance to remove the runnable when the user comes
		// straight back, so neither the rescan nor the notification happens.
		handler.postDelayed(operationsRunnable,200);
		keepAlive = WorkManager.getInstance(); // keep alive
	}
	
	public static WorkManager keepAlive = null; 

	public void doUpdateMediaLibrary() {
		// ora che l'activity non è più visibile forzo la lettura delle nuove canzoni se necessaria
		if (isMustRefreshMediaLibrary()) {
			// The flag is cleared before the broadcast, so each request triggers at most one
			// rescan of the external storage root.
			setMustRefreshMediaLibrary(false);
			sendBroadcast(new Intent(android.content.Intent.ACTION_MEDIA_MOUNTED, 
					Uri.parse("file://"+ Environment.getExternalStorageDirectory())));
		}
	}
	
	public void doNotificationBar() {
		// ora gestisco la notification bar
		WorkManager.getInstance().purgeCancelledTasks();
		// Cancelled tasks are purged first so they do not count; with only cancelled tasks left,
		// no notification is shown.
		if(WorkManager.getInstance().getWorkTasks().size() > 0) {
			StatusBar.createStatusBar(this);
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
		// removeCallbacks on a null runnable, before any leave hint, has no effect.
		handler.removeCallbacks(operationsRunnable);
		StatusBar.destroyStatusBar(this);
	}



}
