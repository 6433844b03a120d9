/*
 * Schedules local alarms that broadcast to a configured receiver class, and cancels them again,
 * keyed by caller-chosen string ids. Each string id is mapped to a numeric id, stored through
 * UserDataService under the LocalNotification_ prefix. That numeric id is used as the
 * PendingIntent request code, so the same string id always targets the same alarm. A counter
 * stored in the same place hands out numeric ids starting at 1000. setMainActivity and
 * setLocalNotificationReceiverClass must be called before scheduling or removing, since both build
 * intents from those fields.
 */
package com.privotec.mobile.acs.services;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.google.inject.Inject;
import com.google.inject.Singleton;

import java.util.ArrayList;
import java.util.Map;

@Singleton
public class LocalNotificationService {
	private static String mUserDataPrefix = "LocalNotification_";
	
    @Inject private UserDataService 	mUserDataService;
	
	/**
	 * Next numeric id to hand out; -1 means it has not yet been loaded from user data.
	 */
	private int mNextUniqueId = -1;
	private NotificationManager mNotificationManager = null; 
	private Activity mMainActivity;
	private int mNotificationsIssuedCounter = 0;
	/**
	 * Exposed through getNotificationMessages; removeNotification clears it.
	 */
	private ArrayList<String> mNotificationMessages = new ArrayList<String>();
	private Class<?> mLocalNotificationReceiverClass;
	
	//************************************************************************
    // Unique ID Handling   - 
    //************************************************************************    
	
	private void checkNextUniqueId() {
		// Loads only once; later calls keep the in-memory value.
		if (mNextUniqueId < 0) {
			String tempId = mUserDataService.get(mUserDataPrefix + "maxUniqueId");
			if (tempId != null) {
				mNextUniqueId = Integer.parseInt(tempId);						
			}
			else {
				mNextUniqueId = 1000; // Start None zero
			}			
		}
	}
	
	/**
	 * Persists only when the counter grows, so the stored maximum never decreases; the in-memory
	 * value is always replaced.
	 */
	private void setNextUniqueId(int num) {
		if (num > mNextUniqueId)
			mUserDataService.put(mUserDataPrefix + "maxUniqueId", Integer.toString(num));
		mNextUniqueId = num;
	}	
	
	
	
	public NotificationManager getNotificationManager() {
		return mNotificationManager;
	}

	public ArrayList<String> getNotificationMessages() {
		return mNotificationMessages;
	}

	public int getNotificationsIssuedCounter() {
		return mNotificationsIssuedCounter;
	}

	public void incrementNotificationsIssuedCounter() {
		mNotificationsIssuedCounter++;
	}
	
	//************************************************************************
    // removeNotification  - cancels notification by ID.  
    //************************************************************************
	public void removeNotification(String notificationIdString) {
		// Unknown ids are ignored, so removing an id that was already removed does nothing.
		String idString = mUserDataService.get(mUserDataPrefix+notificationIdString);
		
		if (idString != null) {
			// ----------------------------------------
            // Remove it from user-data.
            // ----------------------------------------
			mUserDataService.remove(mUserDataPrefix + notificationIdString);
			
			int id = Integer.parseInt(idString);				
			Intent intent = new Intent(mMainActivity.getBaseContext(), mLocalNotificationReceiverClass);

			Context context = mMainActivity.getApplicationContext();
			// FLAG_NO_CREATE returns null instead of creating a PendingIntent when no matching
			// alarm is registered, so only a still-pending alarm is cancelled. The match relies on
			// the same request code and receiver class used when scheduling.
			PendingIntent sender = PendingIntent.getBroadcast(context, id, intent, PendingIntent.FLAG_NO_CREATE);
			
			if (sender != null)
				sender.cancel();

	        String ns = Context.NOTIFICATION_SERVICE;
	        mNotificationManager = (NotificationManager) context.getSystemService(ns);
	        
	        
			// Cancels the posted notification with id 0 and drops the collected message texts,
			// whichever string id was removed.
			mNotificationManager.cancel(0);
			mNotificationMessages.clear();			
		}
	}


	//************************************************************************
    // removeAllNotification 
    //************************************************************************
	public void removeAllNotification() {
		Map<String, ?> notMap = mUserDataService.getAll();
        
        if (notMap != null) {    
            for (String key : notMap.keySet()) {
                // Picks user-data keys that start with the prefix and are longer than it, skipping
                // the counter key; for example, LocalNotification_daily yields the id daily.
                if (key.length() > mUserDataPrefix.length() && key.substring(0, mUserDataPrefix.length()).compareTo(mUserDataPrefix) == 0 && !key.equals(mUserDataPrefix + "maxUniqueId")) {
                    String currID = key.substring(mUserDataPrefix.length());
                    removeNotification(currID);
                }	
        	}
        }
	}

	public void scheduleNotification(String notId, int seconds, String text, String sound, String params) 
	{
		int id = 0;
        // ----------------------------------------------
	    // Figure out if there is ID numeric value already
	    // if there is use it. If not generate new one
	    // and save it - so next time we will get it.
	    // ----------------------------------------------
		String idString = mUserDataService.get(mUserDataPrefix+notId);
		
		// For a new id, stores the mapping, takes the current counter value and advances it. For
		// example, with the counter at 1000 the first new id gets 1000 and 1001 is stored as the
		// maximum.
		if (idString == null) {			
			mUserDataService.put(mUserDataPrefix+notId, Integer.toString(mNextUniqueId));
			id = mNextUniqueId;
			setNextUniqueId(mNextUniqueId+1);
			// -----------------------------------
            // Saving user-Data that has notif_id
            // IDs and now we also save NextUniqID  
            // -----------------------------------
			mUserDataService.save();
		}
		else {
			// Rescheduling an existing id reuses its numeric id, so the PendingIntent below
			// matches the earlier one.
			id = Integer.parseInt(idString);
		}			
		

		// ---------------------------------
        // Build a notification which is a  
        // handler  - we will get called  
        // when it fires
        // ---------------------------------
		Intent intent = new Intent(mMainActivity.getBaseContext(), mLocalNotificationReceiverClass);
		intent.putExtra("notification_id_numeric", id);
		intent.putExtra("notification_id", notId);
		intent.putExtra("notification_message", text);
		intent.putExtra("notification_sound", sound);
		intent.putExtra("extra_params", params);
		
		// FLAG_UPDATE_CURRENT replaces the extras of a matching PendingIntent. Setting an alarm
		// with the same PendingIntent replaces the earlier alarm, so one string id has one pending
		// alarm at a time.
		PendingIntent sender = PendingIntent.getBroadcast(mMainActivity.getBaseContext(), id, intent, PendingIntent.FLAG_UPDATE_CURRENT);
		
		AlarmManager am = (AlarmManager) mMainActivity.getBaseContext().getSystemService(Context.ALARM_SERVICE);
		// Multiplying by 1000L keeps the arithmetic in long; in int, 3,000,000 seconds would
		// overflow.
		long triggerAtTime = System.currentTimeMillis() + seconds * 1000L;

		// ---------------------------------
        // Schedule the ALARM
        // ---------------------------------
        am.set(AlarmManager.RTC_WAKEUP, triggerAtTime, sender);
	}


	public void setMainActivity(Activity mainActivity) {
		mMainActivity = mainActivity;
		
		// Loads the id counter, which scheduling needs; before this call the counter is still -1.
		checkNextUniqueId();
	}

	public static String getUserDataPrefix() {
		return mUserDataPrefix;
	} 

	public void setNotificationsIssuedCounter(int notificationsIssuedCounter) {
		this.mNotificationsIssuedCounter = notificationsIssuedCounter;
	}
	
	public void setmNotificationManager(NotificationManager mNotificationManager) { 
		this.mNotificationManager = mNotificationManager;
	}
	
	public void setLocalNotificationReceiverClass(Class<?> receiverClass) {
		mLocalNotificationReceiverClass = receiverClass;
	}
}
