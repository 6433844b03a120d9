/*
 * Receives local notification broadcasts and either hands them to the foreground main activity or
 * posts a system notification. onReceive stores the shared LocalNotificationService from the root
 * injector before calling sendNotification. sendNotification needs that service for the running
 * counter, the gathered message list and the NotificationManager. Every posted notification uses
 * id 0, so each one replaces the last and, from the second on, lists all messages gathered so far.
 */
package com.privotec.mobile.services;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;

import com.privotec.mobile.acs.services.BaseActivity;
import com.privotec.mobile.acs.services.LocalNotificationService;
import com.privotec.mobile.acs.services.RepositoryService;
import com.privotec.mobile.acs.services.di.DI;
import com.privotec.mpandroid.MainActivity;

@SuppressLint("DefaultLocale")
public class LocalNotificationReceiver extends BroadcastReceiver
{
	private LocalNotificationService mLocalNotificationService;
	
	private void sendNotification(Context context, int numeric_id, String id, String message, String sound, String extraParams)
    {
		
		int apIcon = 0;
		Intent intent = new Intent(context, MainActivity.class);
		intent.putExtra("notification_id", id );
		intent.putExtra("notification_message", message );
		intent.putExtra("extra_params", extraParams);
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
		// Request code 0 with FLAG_UPDATE_CURRENT means each new notification overwrites the
		// extras of the existing pending intent, so a tap delivers the latest message. The
		// clear-top and single-top flags reuse an existing MainActivity instead of stacking a new
		// one.
		PendingIntent contentIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
		try
		{
			// Prefers a drawable named "notification". getIdentifier returns 0 when it is absent,
			// so the launcher icon is used instead; if the package lookup fails, the icon stays 0.
			apIcon = context.getResources().getIdentifier("notification", "drawable", context.getPackageName());
			if(apIcon==0)
			{
				apIcon = context.getPackageManager().getApplicationInfo(context.getPackageName(), 0).icon;
			}
		} catch (PackageManager.NameNotFoundException e)
		{
			System.out.println("Could not find icon for " + context.getPackageName());
			e.printStackTrace();
		}
		
		String uri = "";

		
		RepositoryService repservice = DI.getRootInjector().getInstance(RepositoryService.class);
		if (repservice != null)
		{
			uri = "file://" + repservice.resolveFilename(sound);
		}
		else
		{
			intent.putExtra("notification_message", "Not reached sound ! " );
		}
		
		String contentTitle = context.getString(context.getApplicationInfo().labelRes);
		
		Notification notification;
		// The counter goes up before the check below, so the first notification sees 1 and gets
		// the plain single-message layout.
		mLocalNotificationService.incrementNotificationsIssuedCounter();
		NotificationCompat.InboxStyle inboxStyle = new NotificationCompat.InboxStyle().setBigContentTitle(contentTitle);
		mLocalNotificationService.getNotificationMessages().add(message);
		
		if(mLocalNotificationService.getNotificationsIssuedCounter()>1)
		{
		    // Example: after messages "A" and "B" the counter is 2, and the inbox shows both lines
		    // under the app label.
		    for(int i = 0; i<mLocalNotificationService.getNotificationMessages().size(); i++)
		    {
		        inboxStyle.addLine(mLocalNotificationService.getNotificationMessages().get(i));
		    }
	        notification =  new NotificationCompat.Builder(context)
            		.setContentTitle(contentTitle)
            		.setContentIntent(contentIntent)
            		.setSmallIcon(apIcon)
                    .setStyle(inboxStyle)
            		.setSound(Uri.parse(uri))
            		.setGroupSummary(true)
            		.build();
		}
		else
		{
		    notification =  new NotificationCompat.Builder(context)
            		.setContentTitle(contentTitle)
            		.setContentText(message)
            		.setContentIntent(contentIntent)
            		.setSmallIcon(apIcon)
            		.setSound(Uri.parse(uri))
            		.build();
		}
		


		mLocalNotificationService.setmNotificationManager((NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE));
		notification.flags |= Notification.FLAG_AUTO_CANCEL;
 
		mLocalNotificationService.getNotificationManager().notify(0, notification);
    }

	private static BaseActivity mMainActivity = null;
	
	public static void setMainActivity(BaseActivity aMainActivity)
	{
		mMainActivity = aMainActivity;
	}
	
	
	@Override
	public void onReceive(Context context, Intent intent)
	{
	     try
	     {
	    	 mLocalNotificationService = DI.getRootInjector().getInstance(LocalNotificationService.class);
	    	 Bundle extras = intent.getExtras();
		     String message_id = extras.getString("notification_id");
		     String message_notification = extras.getString("notification_message");
		     String extra_params = extras.getString("extra_params");
		     String notification_sound = extras.getString("notification_sound");
		     int numeric_id = extras.getInt("notification_id_numeric");

		
		     // A system notification is posted when no activity has been registered or it is not
		     // in the foreground; otherwise the intent goes straight to the activity.
		     if (mMainActivity == null || !mMainActivity.isForeground())
		     {
		    	 sendNotification(context, numeric_id, message_id, message_notification, notification_sound, extra_params);
		     }
		     else
		     {
		    	 mMainActivity.handleNotification(intent, 3);
		     }
	     }
	     catch (Exception ex)
	     {
	    	 ex.printStackTrace();
	     }
	}
}
