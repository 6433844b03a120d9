// Replacement for the AppsFlyer attribution SDK (old static AppsFlyerLib API), which no registry serves: logs each call and keeps the last values.
package com.appsflyer;

import android.content.Context;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

/**
 * Nothing is sent anywhere: the customer user id, dev key and currency code are kept
 * (last value wins), launches and events are counted/kept in memory, and every call
 * is logged under the tag "AppsFlyerLib".
 */
public class AppsFlyerLib {

    private static final String TAG = "AppsFlyerLib";

    private static String sCustomerUserId;
    private static String sAppsFlyerKey;
    private static String sCurrencyCode;
    private static int sLaunchesTracked;
    private static final List<String> sTrackedEvents = new ArrayList<String>();

    public static synchronized void setCustomerUserId(String id) {
        sCustomerUserId = id;
        Log.d(TAG, "setCustomerUserId: " + id);
    }

    public static synchronized void setAppsFlyerKey(String key) {
        sAppsFlyerKey = key;
        Log.d(TAG, "setAppsFlyerKey: " + key);
    }

    public static synchronized void setCurrencyCode(String currencyCode) {
        sCurrencyCode = currencyCode;
        Log.d(TAG, "setCurrencyCode: " + currencyCode);
    }

    public static synchronized void sendTracking(Context context) {
        if (sAppsFlyerKey == null || sAppsFlyerKey.length() == 0) {
            Log.e(TAG, "sendTracking: no AppsFlyer key set, launch not tracked");
            return;
        }
        sLaunchesTracked++;
        Log.d(TAG, "sendTracking: launch " + sLaunchesTracked + ", key=" + sAppsFlyerKey
                + ", customerUserId=" + sCustomerUserId + " (kept, nothing sent)");
    }

    public static synchronized void sendTrackingWithEvent(Context context, String eventName, String eventValue) {
        if (sAppsFlyerKey == null || sAppsFlyerKey.length() == 0) {
            Log.e(TAG, "sendTrackingWithEvent: no AppsFlyer key set, event " + eventName + " not tracked");
            return;
        }
        String event = eventName + "=" + eventValue + " " + sCurrencyCode;
        sTrackedEvents.add(event);
        Log.d(TAG, "sendTrackingWithEvent: " + event + ", customerUserId=" + sCustomerUserId
                + ", events kept=" + sTrackedEvents.size() + " (nothing sent)");
    }
}
