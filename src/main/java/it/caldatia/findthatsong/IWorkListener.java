/*
 * Callbacks for work task and song item changes: state, progress, network state and progress, song
 * count, deletion, and completion of all downloads.
 */
package it.caldatia.findthatsong;

public interface IWorkListener {
	void workTaskStateChanged(WorkTask workTask);
	void workTaskProgressChanged(WorkTask workTask);
	void workTaskNetStateChanged(WorkTask workTask);
	void workTaskNetProgressChanged(WorkTask workTask);
	void workTaskSongItemsCountChanged(WorkTask workTask);
	void songItemNetStateChanged(SongItem songItem);
	void songItemNetProgressChanged(SongItem songItem);
	void workTaskDeleted(WorkTask workTask);
	void allSongsDownloadCompleted();
	
}
