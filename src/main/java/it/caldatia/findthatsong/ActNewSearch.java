/*
 * Form that builds a WorkTask from the user's filters and options and hands it to WorkManager. It
 * shows the simple or complex search panel according to the static simpleSearch flag. Spinner
 * positions and the output folder are loaded from Prefs and written back only when a task is
 * started. A folder picked in FileBrowser comes back through onActivityResult. Saving to files
 * needs an existing directory and a confirmed notice; streaming starts at once.
 */
package it.caldatia.findthatsong;

import android.content.Intent;
import android.media.AudioManager;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;

public class ActNewSearch extends ActBase {
	
	/**
	 * Set by the caller before this activity starts; read only in onCreate.
	 */
	public static boolean simpleSearch = true;
	
	TextView txtOutPath;
	/**
	 * Output folder, always stored with a trailing slash by setPath.
	 */
	String path = "";
	
    /** Called when the activity is first created. */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.search_form);
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		
        ADWHIRL.start(this);
		
        View panSaveSong = findViewById(R.id.panSaveSong);
		
		((RadioButton)findViewById(R.id.optStreamSongs)).setChecked(true);
		
		final CheckBox chkSpeakStatus = (CheckBox) findViewById(R.id.chkSpeakStatus);
		// Unlike the spinner options, this setting is written to Prefs at every toggle.
		chkSpeakStatus.setChecked(Prefs.getSpeakStatus(this));
		chkSpeakStatus.setOnCheckedChangeListener(new OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				Prefs.setSpeakStatus(isChecked, ActNewSearch.this);	
			}
		});
		
		View btnBrowseOutPath = findViewById(R.id.btnBrowseOutPath);
		btnBrowseOutPath.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Normalizes whatever the user typed first, so FileBrowser opens at the typed
				// folder with a trailing slash; its reply arrives in onActivityResult with request
				// code 1.
				ActNewSearch.this.setPath(ActNewSearch.this.txtOutPath.getText().toString());

				Intent intent = new Intent(ActNewSearch.this,FileBrowser.class)
					.putExtra("path", path);	
				startActivityForResult(intent, 1);
			}
		});
		
		// The options panel starts hidden; each click toggles it and swaps the left icon, expand
		// while hidden and collapse while shown, with the screwdriver icon kept on the right.
		findViewById(R.id.optionsPanel).setVisibility(View.GONE);
		View btnOptions = findViewById(R.id.btnOptions);
		btnOptions.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				View optionsPanel = findViewById(R.id.optionsPanel); 
				optionsPanel.setVisibility(optionsPanel.
						getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
				
       			Button btnOptions = (Button) findViewById(R.id.btnOptions);
        		btnOptions.
        		setCompoundDrawablesWithIntrinsicBounds(
            			optionsPanel.getVisibility() == View.GONE ? R.drawable.expand : R.drawable.collapse,
            					0, R.drawable.screwdriver, 0);
			}
		});
		
		// Must be assigned before updatePrefsGui runs below, because setPath writes into this
		// view; the browse click reads it only later.
		txtOutPath = (TextView) findViewById(R.id.txtOutPath);
		
		View btnStartTask = findViewById(R.id.btnStartTask);
			btnStartTask.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				final WorkTask task = new WorkTask();
	
				task.filtSimple = ((AutoCompleteTextView) findViewById(R.id.fltSimpleSearch))
					.getText().toString().trim();
				task.filtSongTitle = ((TextView) findViewById(R.id.fltTitle))
					.getText().toString().trim();
				task.filtSingerName = ((TextView) findViewById(R.id.fltSinger))
					.getText().toString().trim();
				task.filtAlbum = ((TextView) findViewById(R.id.fltAlbum))
					.getText().toString().trim();
				task.filtLyrics = ((TextView) findViewById(R.id.fltLyrics))
					.getText().toString().trim();
				// Each spinner position indexes the matching WorkTask option array, so every
				// spinner needs at most as many entries as its array.
				task.filtMaxSongsCount =
					WorkTask.OPT_MAX_SONGS_COUNT[((Spinner) findViewById(R.id.optLimitSongsResults))
					.getSelectedItemPosition()];
				task.filtMinSizeMb =
					WorkTask.OPT_MIN_SONG_SIZES[((Spinner) findViewById(R.id.optLimitSongsSize))
					.getSelectedItemPosition()];			
				task.maxRetries =
					WorkTask.OPT_MAX_CONNECTION_RETRIES[((Spinner) findViewById(R.id.optMaxRetries))
					.getSelectedItemPosition()];
				task.timeout =
					WorkTask.OPT_TIMEOUT[((Spinner) findViewById(R.id.optTimeout))
					.getSelectedItemPosition()];
				task.outputToFile = ((RadioButton) findViewById(R.id.optSaveSongs)).isChecked();
				task.outputPath = txtOutPath.getText().toString().trim();
				task.playFileAfterDownload = ((CheckBox) findViewById(R.id.chkPlayAfterDownload)).isChecked();
				
				boolean allOk = true;
				
				// Only the save-to-file mode checks the folder; when streaming, the typed path is
				// not checked.
				if(task.outputToFile && !isValidPath(task.outputPath)) {
					allOk = false;
					toast(getString(R.string.MSG_ERR_INVALID_PATH));
				}
				
				if(allOk) {
					// Normalizes the path, for example "/sdcard/music" becomes "/sdcard/music/",
					// and the task keeps the normalized form.
					setPath(task.outputPath);
					task.outputPath = path;
					// Stores the options, adds the task to WorkManager's list, opens the task list
					// and closes the form. It requires WorkManager.getInstance() to be non-null.
					final Runnable go = new Runnable() {
						@Override
						public void run() {
							ActNewSearch.this.savePrefs();
							// aggiungo la task

							WorkManager.getInstance().getWorkTasks().add(task);

							startActivity(new Intent(ActNewSearch.this,ActWorkManager.class));
							finish();
					}};
					
					if(task.outputToFile) {
						
						// When saving to files, the task is added only if the user accepts the
						// notice; declining passes null, so the form stays open and nothing is
						// added.
						ActMessageDialog.showMessageDialog(getString(R.string.INFO_PIRACY), 
								go, null, ActNewSearch.this);
						
					} else {
						go.run();
						
					}
				}
			}
		});

		findViewById(R.id.btnResetPrefs).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Stores the spinner indices that a fresh form shows (see updatePrefsGui) and then
				// reloads the form from the stored preferences.
				Prefs.setOptMaxSongsCountIdx(7, ActNewSearch.this);
				Prefs.setOptMinSongSizeIdx(1, ActNewSearch.this);
				Prefs.setOptMaxRetriesIdx(2, ActNewSearch.this);
				Prefs.setOptTimeoutIdx(3, ActNewSearch.this);
				Prefs.setOptOutputFilePath(WorkTask.OPT_DEFAULT_OUTPUT_PATH, ActNewSearch.this);
				updatePrefsGui();
			}
		});
		// Exactly one of the two panels is visible; only the simple panel gets autocomplete.
		findViewById(R.id.panSimpleSearch).setVisibility(simpleSearch ? View.VISIBLE : View.GONE);
		findViewById(R.id.panComplexSearch).setVisibility(!simpleSearch ? View.VISIBLE : View.GONE);

		if(simpleSearch)
			initAutocomplete();
		
		updatePrefsGui();
		
		// Called after updatePrefsGui, so path already holds the stored or default folder and not
		// the empty initial value.
		Utils.mkdirs(path);
    }

	private void initAutocomplete() {
		// autocomplete
        AutoCompleteTextView tv = (AutoCompleteTextView) findViewById(R.id.fltSimpleSearch);
        // Attaches AutocompleteSearchAdapter with the autocomplete row layout to the simple search
        // field.
        AutocompleteSearchAdapter adapter = new AutocompleteSearchAdapter(this, R.layout.autocomplete);
        tv.setAdapter(adapter);
	}

    /**
     * The second argument of each getter is the value used when nothing is stored: positions 7, 1,
     * 2 and 3, plus the default output path.
     */
    private void updatePrefsGui() {
		((Spinner) findViewById(R.id.optLimitSongsResults)).setSelection(
				Prefs.getOptMaxSongsCountIdx(this, 7));
		((Spinner) findViewById(R.id.optLimitSongsSize)).setSelection(
				Prefs.getOptMinSongSizeIdx(this, 1));
		((Spinner) findViewById(R.id.optMaxRetries)).setSelection(
				Prefs.getOptMaxRetriesIdx(this, 2));
		((Spinner) findViewById(R.id.optTimeout)).setSelection(
				Prefs.getOptTimeoutIdx(this, 3));
		setPath(Prefs.getOptOutputFilePath(this, WorkTask.OPT_DEFAULT_OUTPUT_PATH));
	}

	/**
	 * Stores the current spinner positions and the normalized path field, not the text box, so
	 * text edited since the last setPath is not saved here.
	 */
	protected void savePrefs() {
		Prefs.setOptMaxSongsCountIdx(((Spinner) findViewById(R.id.optLimitSongsResults))
				.getSelectedItemPosition(), this);
		Prefs.setOptMinSongSizeIdx(((Spinner) findViewById(R.id.optLimitSongsSize))
				.getSelectedItemPosition(), this);
		Prefs.setOptMaxRetriesIdx(((Spinner) findViewById(R.id.optMaxRetries))
				.getSelectedItemPosition(), this);
		Prefs.setOptTimeoutIdx(((Spinner) findViewById(R.id.optTimeout))
				.getSelectedItemPosition(), this);
		Prefs.setOptOutputFilePath(path, this);
	}

	/**
	 * Adds a trailing slash when missing, keeps the result in the field and shows it in the text
	 * box, so the field and the box agree after each call.
	 */
	private void setPath(String path) {
		if(!path.endsWith("/"))
			path = path+"/";
		this.path = path;
		
		if(txtOutPath.getText()!=path)
			txtOutPath.setText(path);
	}
	
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    	super.onActivityResult(requestCode, resultCode, data);
    	switch(requestCode) {
    	// Request code 1 comes only from the browse button; when the picker is cancelled the
    	// current path stays unchanged.
    	case 1: // browse file output path
    		if(resultCode == RESULT_OK) {
    			setPath(data.getStringExtra("path"));
    		}
    	break;
    	}
    }

	/**
	 * Controlla la validità del path in input
	 * @param path Path da controllare
	 * @return true se egli esiste ed è una directory
	 */
	private boolean isValidPath(String path) {
		File dir = new File(path);
		return 
		dir.exists()  && 
		dir.isDirectory(); 
	}
	
	/**
	 * Long toast, used for validation errors.
	 */
	private void toast(String msg) { 
		Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
	}

}
