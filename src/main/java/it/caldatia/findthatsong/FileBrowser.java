/*
 * Lets the user pick a directory: the activity opens at the "path" extra, lists that directory's
 * entries sorted with a ".." entry, moves into a directory when its row is tapped, and on confirm
 * returns the current canonical path as the "path" result. setCurrentDirectory updates the
 * directory, dirContents and oldDir fields that the list adapter reads; because the adapter
 * ignores data-set observers, each move installs a new adapter.
 */
package it.caldatia.findthatsong;

import android.app.Activity;
import android.content.Intent;
import android.database.DataSetObserver;
import android.media.AudioManager;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;

public class FileBrowser extends Activity {
	private enum BrowserMode {bLoad, bSave};
	private BrowserMode mode;
	private TextView txtCurrentDir;
	private ListView lvFiles;
	private Button btnConfirm;
	private String directory;
	/**
	 * Last directory listed successfully, where a failed move falls back; it starts at the root.
	 */
	private String oldDir="/";
	private String [] dirContents=new String[0];
	private FilesListAdapter adapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.file_browser);
		ADWHIRL.start(this);
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		txtCurrentDir=(TextView)findViewById(R.id.txtCurrentDir);
		lvFiles=(ListView)findViewById(R.id.lstFiles);
		btnConfirm=(Button)findViewById(R.id.btnConfirm);
		btnConfirm.setOnClickListener(new OnClickListener() {@Override	public void onClick(View v) {confirmPressed(); }});
		Intent intent = this.getIntent(); 
		setCurrentDirectory(intent.getStringExtra("path"));
		adapter = new FilesListAdapter();
		lvFiles.setAdapter(adapter);   
	}
	
	


	protected void confirmPressed() {
		setResult(Activity.RESULT_OK, new Intent().putExtra("path",this.directory));
		finish();
	}


	/**
	 * A null or missing path, a non-directory, or an unreadable one whose list() returns null all
	 * end in the catch. The canonical path resolves "..", so "/sdcard/music/.." becomes "/sdcard".
	 * Arrays.sort uses case-sensitive natural order: ".." precedes names beginning with letters or
	 * digits, and "Zed" sorts before "abc".
	 */
	private void setCurrentDirectory(String path) {
		try {
			File dir=new File(path);
			if (!dir.exists() || !dir.isDirectory()) throw new IOException();
			this.directory=dir.getCanonicalPath();
            txtCurrentDir.setText(this.directory);
            txtCurrentDir.invalidate();
			String[] list=dir.list();
			ArrayList<String> items=new ArrayList<String>();
			items.add("..");
			for (int i=0;i<list.length;i++) items.add(list[i]);
			dirContents=items.toArray(new String[]{});
			Arrays.sort(dirContents);
			this.oldDir=directory;
		} catch (Exception e) {
			// When the last good directory itself fails, the listing already shown stays.
			if (!oldDir.equals(path)) setCurrentDirectory(oldDir);
			toast(getString(R.string.MSG_ERR_INACCESSIBLE_DIRECTORY));
		}
	}



	private boolean isDirectory(String path) {
		File f=new File(path);
		return f.isDirectory();
	}





	private void toast(String msg)
	{
		Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
	}



	private class FilesListAdapter implements ListAdapter {
		/**
		 * Row padding of 10 dp, converted to pixels once per adapter.
		 */
		int padding=Math.round(Utils.dp2px(10, FileBrowser.this));
		@Override public boolean areAllItemsEnabled() {return true;}
		@Override public boolean isEnabled(int position) {return true;}
		@Override public void registerDataSetObserver(DataSetObserver observer)	{}
		@Override public void unregisterDataSetObserver(DataSetObserver observer) {}
		@Override public int getCount()	{return dirContents.length;}
		@Override public Object getItem(int position) {return dirContents[position];}
		@Override public long getItemId(int position) {return position;}
		@Override public boolean hasStableIds() {return true;}
		@Override public int getItemViewType(int position) {return 0;}
		@Override public int getViewTypeCount()	{return 1;}
		/**
		 * Always reports non-empty; after a successful listing the ".." entry keeps the count at
		 * one or more.
		 */
		@Override public boolean isEmpty() {return false;}
		@Override public View getView(final int position, View convertView, ViewGroup parent) 
		{
			if (convertView==null) convertView=new TextView(getApplicationContext());
			TextView txtView=(TextView)convertView;
			txtView.setTextSize(18);
			txtView.setPadding(0, padding, 0, padding);
			txtView.setText(getItem(position).toString());
			// Each row is tested against the file system as it is drawn; the ".." row counts as a
			// directory and leads to the parent.
			if (isDirectory(directory+"/"+getItem(position).toString())) {
				txtView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ed_directory, 0, 0, 0);
				txtView.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						setCurrentDirectory(directory+"/"+getItem(position).toString());
						adapter = new FilesListAdapter();
						lvFiles.setAdapter(adapter);  
					}
				});
			} else {
				txtView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ed_file, 0, 0, 0);
				// Clearing the listener matters because convertView may be a recycled directory
				// row that still holds one.
				txtView.setOnClickListener(null);
			}
			return convertView;
		}
	}



}
