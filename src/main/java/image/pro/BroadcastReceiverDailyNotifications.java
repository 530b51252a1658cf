/*
 * Handles a scheduled broadcast by posting one notification that opens MainActivity, with one
 * package name getting its own title and message, then re-arms a one-shot alarm 24 hours later
 * that redelivers the same intent here, so the chain lasts only as long as each delivery
 * reschedules.
 */
package image.pro;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class BroadcastReceiverDailyNotifications extends BroadcastReceiver {

	/**
	 * 86,400,000 ms, which fits in an int.
	 */
	final static int ALARM_INTERVAL_MILLIS = 24*60*60*1000;   //every 24 hours

    @Override
    public void onReceive(Context context, Intent intent)
    {     	  
		NotificationManager nm = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
		
		String notificationTitle = "New Trending Photos!";
		String notificationMessage = "Check out our daily updates in the Trending section!";

		if (context.getPackageName().equals("imagepro.hdtattoodesignspro"))
		{
			notificationTitle = "New Tattoo Designs!";
			notificationMessage = "Your fresh ink is here! Check out our daily trending tattoo design updates.";
		}
		
		Intent notificationIntent = new Intent(context, MainActivity.class);  
		notificationIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);  
		// Request code 0 with FLAG_CANCEL_CURRENT replaces any earlier pending intent; SINGLE_TOP
		// reuses MainActivity if it is already on top.
		PendingIntent contentIntent = PendingIntent.getActivity(context, 0, notificationIntent, PendingIntent.FLAG_CANCEL_CURRENT);  

	    Notification notification = new Notification.Builder(context)  
	        .setSmallIcon(android.R.drawable.ic_menu_gallery)
	        .setContentTitle(notificationTitle)  
	        .setContentText(notificationMessage)  
	        .setContentIntent(contentIntent)
	        .setAutoCancel(true)
	        .setWhen(System.currentTimeMillis()).build();  
		// Overwrites the flags the builder set; FLAG_INSISTENT repeats the sound until the
		// notification is cancelled or its window is opened.
		notification.flags=Notification.FLAG_AUTO_CANCEL | Notification.FLAG_INSISTENT;

		// The fixed id 1 makes each day's notification replace the previous one.
		nm.notify(1, notification);
		
		// Schedule the next notification
		AlarmManager alarmManager = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
	    // Rebuilding from the received intent makes the next alarm send this same broadcast again.
	    PendingIntent newPendingIntent = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_CANCEL_CURRENT);
	    
	    alarmManager.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + ALARM_INTERVAL_MILLIS, newPendingIntent);
    }
}
