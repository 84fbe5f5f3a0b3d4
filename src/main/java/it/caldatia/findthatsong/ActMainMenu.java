/*
 * Main menu and entry point. It opens the simple or complex search form, the task list and the
 * EULA, and starts the WorkManager service. The task-list button stays disabled until WorkManager
 * exists. On each resume it shows a stop-all button when any task is not cancelled. It also shows
 * the EULA while the current EULA version is not yet accepted.
 */
package it.caldatia.findthatsong;

import android.content.Intent;
import android.media.AudioManager;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;

public class ActMainMenu extends ActBase {
	
	/**
	 * Version number passed to Prefs both when checking and when storing EULA acceptance.
	 */
	private static final int EULA_VERS = 2;

	/** Called when the activity is first created. */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main_menu);
		ADWHIRL.start(this);
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		
		findViewById(R.id.btnNewSimpleSearch).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
            	// ActNewSearch reads this static flag in its onCreate to pick the search panel, so
            	// it must be set before startActivity.
            	ActNewSearch.simpleSearch = true;
 				startActivity(new Intent(ActMainMenu.this,ActNewSearch.class));
			}
		});
		findViewById(R.id.btnNewComplexSearch).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
            	ActNewSearch.simpleSearch = false;
 				startActivity(new Intent(ActMainMenu.this,ActNewSearch.class));
			}
		});
		final Button btnShowWorkManager = (Button) findViewById(R.id.btnShowWorkManager);
		btnShowWorkManager.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
 				startActivity(new Intent(ActMainMenu.this,ActWorkManager.class));
			}
		});
		findViewById(R.id.imgInfo).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Clears the decline action that onResume may have set, so closing the EULA from
				// the info icon does not finish the menu.
				ActEula.declineRunnable = null;
				startActivity(new Intent(ActMainMenu.this,ActEula.class));
			}
		});
		
		// disabilito il tastino fintanto che non è stato creato il WorkManager
		btnShowWorkManager.setEnabled(WorkManager.getInstance() != null);
		// Enables the button once WorkManager reports it has been created; if the instance already
		// existed it was enabled just above.
		WorkManager.runOnCreate(new Runnable(){
			@Override
			public void run() {
				btnShowWorkManager.setEnabled(true);
			}
		});
		
		// Creating the service is what makes WorkManager.getInstance() non-null; until then the
		// checks below see null.
		startService(new Intent(this,WorkManager.class));

		// Opens the task list straight away when an existing WorkManager already holds tasks, for
		// example when the menu is opened again while downloads are running.
		if(WorkManager.getInstance() != null && WorkManager.getInstance().getWorkTasks().size() > 0) {
			startActivity(new Intent(this,ActWorkManager.class));
		}

    }
    
    @Override
    protected void onResume() {
   		super.onResume();
		
		final Button btnStop = (Button) findViewById(R.id.btnStop);
		btnStop.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
		    	// Cancels every task and hides the button; with no WorkManager instance the click
		    	// does nothing.
		    	if(WorkManager.getInstance() != null) {
					for(WorkTask wt : WorkManager.getInstance().getWorkTasks())
						try {
							WorkManager.getInstance().cancelWorkTask(wt);
						} catch (Exception e) {
							e.printStackTrace();
						}
					btnStop.setVisibility(View.GONE);
		    		return;
		    	}
			}
		});
		
		// The button is visible when at least one task is not in the CANCELLED state; an empty
		// list or a missing instance hides it.
		boolean vis = false;
    	if(WorkManager.getInstance() != null) {
    		for(WorkTask wt : WorkManager.getInstance().getWorkTasks()) {
    			if(wt.getStateId() != R.string.CANCELLED) 
    				vis = true;
    		}
    	}
    	
   		if(vis)
   			btnStop.setVisibility(View.VISIBLE);
		else
			btnStop.setVisibility(View.GONE);
			
		// se non ho accettato la EULA lo faccio subito
		if(!Prefs.getEulaAccepted(EULA_VERS, this)) {
			// Accepting stores acceptance for EULA_VERS; declining finishes the menu. The check
			// runs on every resume, so the EULA keeps reappearing until it is accepted.
			ActEula.acceptRunnable = new Runnable() { @Override public void run() { Prefs.setEulaAccepted(EULA_VERS, ActMainMenu.this); } };
			ActEula.declineRunnable = new Runnable() { @Override public void run() { ActMainMenu.this.finish(); } };
			startActivity(new Intent(this,ActEula.class));
		}
    }
    
    @Override
    public void onBackPressed() {
    	super.onBackPressed();
    	// Runs the same two steps as ActBase's delayed runnable, but immediately, as the menu
    	// closes.
    	doUpdateMediaLibrary();
		doNotificationBar();
    }
}
