package libs.warptec.Interop;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import java.util.ArrayList;

/**
 * Android Interop class for posting Notifications to the Status Bar.
 * 
 * Notifications are started using showNotification(), 
 * possible settings are: Flashing, ring noise & vibration; these settings 
 * are used properties and set to 'false' after each call to showNotification().
 * 
 * After that, notifications need to be updated or removed, that's where 
 * setContext(), removeNotification() & removeAll() come into play...
 */
public class NotificationPoster {


	/**
	 *Has to be run with the main acitity as clazz or strange things can happen...
	 * 
	 */
	public static void setContext(Context context, Class clazz) {
		// Must run before showNotification, which builds its launch intent from this context and
		// activity class.
		Cntx = context;
		NotificationPoster.clazz = clazz;
        if (updateNotifications == null)
        	updateNotifications = new ArrayList<WarptecNotification>();
		if(notificationManager == null) {
			try {
				notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
			} catch (Throwable e) {}
		}
	}
	
	public static boolean Permanent = false;	
	public static boolean Vibrate = false;	
	public static boolean Flash = false;	
	public static boolean Noise = false;	
	
	private static ArrayList<WarptecNotification> updateNotifications = null;
	private static NotificationManager notificationManager = null;
	private static Context Cntx = null;
	private static Class clazz = null;
		
	/**
	 * Shows a notification to the user and posts it in the status bar.
	 * 
	 * The notification will be posted with the given parameters
	 * 
	 * If there is already a notification with the same Identifier,
	 * it will be replaced by a new one.
	 */
	public static void showNotification( 
			int Identifier, 
			String notificationTitle, 
			String notificationText,
			int IconResId
			) {
		
        // Repeats the lazy setup from setContext; it still relies on Cntx having been set there.
        if (updateNotifications == null)
        	updateNotifications = new ArrayList<WarptecNotification>();
		if(notificationManager == null) {
			try {
				notificationManager = (NotificationManager) Cntx.getSystemService(Context.NOTIFICATION_SERVICE);
			} catch (Throwable e) {}
		}
		
		// Finds the last tracked entry with this Identifier and drops it from the list. The reset
		// below makes the build step always run, and notify() with the same id replaces the shown
		// one.
		WarptecNotification updateNotification = null;
		
		for (int i = 0; i < updateNotifications.size(); i++) {
			if (updateNotifications.get(i).Identifier == Identifier) {
				updateNotification = updateNotifications.get(i);
			}
		}
		
		updateNotifications.remove(updateNotification);
		updateNotification = null;
		
		if (updateNotification == null) {
			Intent notificationIntent = new Intent(Cntx, clazz);

			// Action MAIN with category LAUNCHER matches the intent the launcher uses to start
			// clazz.
			notificationIntent.setAction(Intent.ACTION_MAIN);
			notificationIntent.addCategory(Intent.CATEGORY_LAUNCHER);
			// Every notification uses request code 0, so they all share the same PendingIntent.
			PendingIntent updateIntent = PendingIntent.getActivity(Cntx, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
	
			updateNotification = new WarptecNotification(IconResId, notificationText, System.currentTimeMillis());
			updateNotification.Identifier = Identifier;
	
			// Permanent stays set across calls, unlike Vibrate, Flash and Noise.
			if (Permanent) {
				updateNotification.flags |= Notification.FLAG_NO_CLEAR;
				updateNotification.flags |= Notification.FLAG_ONGOING_EVENT;
			}
			
			// Vibrate, Flash and Noise are one-shot: each is cleared once the next notification is
			// built.
			if (Vibrate) {
				updateNotification.defaults |= Notification.DEFAULT_VIBRATE;
				Vibrate = false;
			}
				
			if (Flash) {
				updateNotification.flags |= Notification.FLAG_SHOW_LIGHTS;
				Flash = false;
			}
				
			if (Noise) {
				updateNotification.defaults |= Notification.DEFAULT_SOUND;
				Noise = false;
			}
			
			updateNotification.extras.putCharSequence(Notification.EXTRA_TITLE, notificationTitle);
			updateNotification.extras.putCharSequence(Notification.EXTRA_TEXT, notificationText);
			updateNotification.contentIntent = updateIntent;
		}
			
		// The entry is tracked only if notify() did not throw; any failure is swallowed.
		try {
			notificationManager.notify(Identifier, updateNotification);
			if (!updateNotifications.contains(updateNotification))
				updateNotifications.add(updateNotification);
		} catch (Exception ex) {}
	}
	
	/**
	 * Remove the given Notification from the status bar.
	 */
	public static void removeNotification(int Identifier) {
		// Cancels first, then drops the first tracked entry with this id. Every error, including
		// calls before setup, is swallowed.
		try {
			notificationManager.cancel(Identifier);
		} catch (Throwable e) {}
		
		WarptecNotification remNotification = null;
		
		try {
			for (int i = 0; i < updateNotifications.size(); i++) {
				if (updateNotifications.get(i).Identifier == Identifier) {
					remNotification = updateNotifications.get(i);
					break;
				}
			}
		} catch (Exception e) {}

		if(remNotification != null) {
			try {
				updateNotifications.remove(remNotification);
			} catch (Exception e) {}
		}
	}
	
	/**
	 * Remove all notifications from the status bar.
	 * 
	 */
	public static void removeAll() {
		// Cancels only notifications tracked here, then starts a new empty list.
		try {
			for (int i = 0; i < updateNotifications.size(); i++) {
				WarptecNotification remNotification = updateNotifications.get(i);
				try {
					notificationManager.cancel(remNotification.Identifier);
				} catch (Throwable e) {}
			}
		} catch (Exception e) {}
		
		updateNotifications = new ArrayList<NotificationPoster.WarptecNotification>();
	}
	
	/**
	 * A Notification that also carries the id passed to notify(), so the list can be searched by
	 * it.
	 */
	private static class WarptecNotification extends Notification 
	{
		int Identifier = 0;
		
		public WarptecNotification(int iconResId, String notificationText, long currentTimeMillis) {
			super(iconResId, notificationText, currentTimeMillis);
		}		
	}
}
