/*
 * Turns an event name plus one or several parameter name/value pairs into a string map and hands
 * it, with a timed flag, to the publishing SDK's analytics through ServiceManager.instance().
 * Neither method keeps state between calls. The public constants hold event and parameter names
 * that callers can pass in.
 */
package com.privotec.mobile.acs.services;

import android.util.Log;

import com.google.inject.Singleton;
import com.privotec.publishingsdk.core.ServiceManager;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

// The game's analytics: its events go to the publishing SDK's analytics (Flurry and TT analytics).
@Singleton
public class AnalyticsService {
    /**
     * Tag for the error logged when the parameter lists differ in length.
     */
    private static final String TAG = AnalyticsService.class.getSimpleName();

    public static final String FLURRY_EVENT_INAPP_CONSUMABLE_ITEM_PURCHASE_PREFIX = "inAppConsumablePurchase";
    public static final String FLURRY_EVENT_MULTIPLE_PURCHASE = "Number of purchases";
    public static final String FLURRY_EVENT_SCENE_DIALOG_PREFIX = "Scene_Dialog";
    public static final String FLURRY_EVENT_SCENE_DURATION = "Scene duration";
    public static final String FLURRY_PARAM_CONSUMABLE_COUNT = "Consumable count";
    public static final String FLURRY_PARAM_CONSUMABLE_GAME_TIME_BETWEEN_PURCHASES = "Game time between consumable purchases";
    public static final String FLURRY_PARAM_DEVICE_MODEL = "Device model";
    public static final String FLURRY_PARAM_DEVICE_SYSTEM_VERSION = "Device system version";
    public static final String FLURRY_PARAM_GAME_DURATION = "Game duration";
    public static final String FLURRY_PARAM_LOCAL_TIME = "Local time";
    public static final String FLURRY_PARAM_NUM_SESSION_ACTIVATION = "Number of session activations";
    public static final String FLURRY_PARAM_SESSION_DURATION = "Session duration";
    public static final String FLURRY_PARAM_TIME_DIFF_PURCHASES = "Time between purchases";
    public static final String FLURRY_VALUE_PURCHASE_COMPLETED_AFTER_PURCHASE = "Purchase completed after purchase";

    /**
     * Builds a fresh single-entry map on each call; timed goes unchanged to the SDK's logEvent.
     */
    public void logEventWithParam(String eventName, String paramName, String paramValue, boolean timed) {
        Map<String, String> params = new HashMap<String, String>();
        params.put(paramName, paramValue);
        ServiceManager.instance().getAnalytics().logEvent(eventName, params, timed);
    }

    public void logEventWithParamsDict(String eventName, List<String> paramNames, List<String> paramValues, boolean timed) {
        // A length mismatch is only logged; the event is still sent.
        if (paramNames.size() != paramValues.size()) {
            Log.e(TAG, "logEventWithParamsDict " + eventName + ": " + paramNames.size() + " names for " + paramValues.size() + " values");
        }
        Map<String, String> params = new HashMap<String, String>();
        // Pairs by index and stops at the shorter list, so 3 names with 2 values send the first 2
        // pairs and drop the third name; a repeated name keeps its later value.
        for (int i = 0; i < paramNames.size() && i < paramValues.size(); i++) {
            params.put(paramNames.get(i), paramValues.get(i));
        }
        ServiceManager.instance().getAnalytics().logEvent(eventName, params, timed);
    }
}
