/*
 * Lets code publish and subscribe to named events using java.util.Observable. Each event name gets
 * its own Observable, created the first time an observer registers for it. Posting wraps the name
 * and an optional payload in a Notification and delivers it synchronously, on the posting thread,
 * to that name's observers. Posting a name nobody registered for does nothing.
 */
package com.privotec.mobile.acs.services;

import android.util.Log;

import com.google.inject.Singleton;

import java.util.HashMap;
import java.util.Map;
import java.util.Observable;
import java.util.Observer;

@Singleton
public class NotificationService {
    public static class Notification {
        public final String name;

        /**
         * Private, so only this service creates notifications, each carrying the name it was
         * posted under.
         */
        private Notification(String name) {
            this.name = name;
        }

        public Object object = null;
    }
    
    static class Notifications extends Observable {
        void postNotification(Notification notification) {
            setChanged(); //we make sure the observers will receive the messages
            notifyObservers(notification); //it is important to pass the notification instance itself to the observers
            
        }
    }
    
    private Map<String, Notifications> observersMap = new HashMap<String, Notifications>();
    
    public void addObserver(final Observer observer, final String notificationName) {
        Log.i("GREET", "addObserver " + notificationName);
        Notifications notifications = observersMap.get(notificationName);
        if (notifications == null) {
            notifications = new Notifications();
            observersMap.put(notificationName, notifications);
        }
        notifications.addObserver(observer);
    }

    /**
     * Posts with a null payload.
     */
    public void postNotification(final String notificationName) {
        postNotification(notificationName, null);
    }
    
    public void postNotification(final String notificationName, final Object object) {
        Notifications notifications = observersMap.get(notificationName);
        if (notifications != null) {
            Notification notification = new Notification(notificationName);
            notification.object = object;
            notifications.postNotification(notification);
        }
    }
    
    /**
     * Removing an observer leaves the name's Observable in the map, so later observers reuse it.
     */
    public void removeObserver(final Observer observer, final String notificationName) {
        Notifications notifications = observersMap.get(notificationName);
        if (notifications != null) {
            notifications.deleteObserver(observer);
        }
    }
}
