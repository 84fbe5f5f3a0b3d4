/*
 * Posts and removes the app's single ongoing notification, keyed by one fixed id on a
 * low-importance channel. createStatusBar creates the channel, then builds a notification whose
 * tap opens ActMainMenu, and posts it. destroyStatusBar cancels by the same NOTIFICATION_ID, so
 * the two methods must keep sharing that id for the removal to reach the posted notification.
 */
package it.caldatia.findthatsong;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

/**
 * The app's notification while tasks run in the background; touching it opens the main menu.
 */
public class StatusBar {
	private static final int NOTIFICATION_ID = 1;
	private static final String CHANNEL_ID = "tasks";

	public static void createStatusBar(Context context) {
		NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		// Creating a channel whose id already exists does not make a second one, so this can run
		// on every post.
		nm.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
				context.getString(R.string.app_name), NotificationManager.IMPORTANCE_LOW));
		PendingIntent pi = PendingIntent.getActivity(context, 0,
				new Intent(context, ActMainMenu.class), PendingIntent.FLAG_IMMUTABLE);
		Notification notification = new Notification.Builder(context, CHANNEL_ID)
			.setSmallIcon(R.drawable.notification_icon)
			.setContentTitle(context.getString(R.string.app_name))
			.setContentText(context.getString(R.string.press_to_open))
			.setContentIntent(pi)
			.setOngoing(true)
			.build();
		// Posting again under the same id replaces the shown notification instead of adding
		// another.
		nm.notify(NOTIFICATION_ID, notification);
	}

	public static void destroyStatusBar(Context context) {
		NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		// Cancelling an id that has nothing posted does nothing, so this can be called before any
		// post.
		nm.cancel(NOTIFICATION_ID);
	}
}
