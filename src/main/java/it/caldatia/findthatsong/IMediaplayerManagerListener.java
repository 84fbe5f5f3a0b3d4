/*
 * Callback for objects told when the player manager's state changes.
 */
package it.caldatia.findthatsong;

public interface IMediaplayerManagerListener {
	public void onMediaplayerManagerStateChanged();
}
