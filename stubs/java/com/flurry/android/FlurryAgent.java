// Replacement for the Flurry analytics client (com.flurry.android:analytics), which no registry serves: keeps sessions and events in memory.
package com.flurry.android;

import android.content.Context;
import android.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * Static Flurry API as the game calls it. Nothing is sent anywhere: the api key,
 * the open sessions (one per context), the logged events and the ended timed
 * events are kept in memory, and every call is logged under the tag "FlurryAgent".
 */
public final class FlurryAgent {

    private static final String TAG = "FlurryAgent";

    private static String sApiKey;
    private static boolean sCaptureUncaughtExceptions = true;
    private static final Map<Context, String> sSessions = new WeakHashMap<Context, String>();
    private static final List<Event> sEvents = new ArrayList<Event>();
    private static final Map<String, Event> sRunningTimedEvents = new HashMap<String, Event>();
    private static final List<Event> sEndedTimedEvents = new ArrayList<Event>();

    private FlurryAgent() {
    }

    private static final class Event {
        final String name;
        final Map<String, String> params;
        final boolean timed;
        final long time;

        Event(String name, Map<String, String> params, boolean timed) {
            this.name = name;
            this.params = params == null ? null
                    : Collections.unmodifiableMap(new HashMap<String, String>(params));
            this.timed = timed;
            this.time = System.currentTimeMillis();
        }
    }

    /**
     * Only stores the flag, which init logs; unlike the Flurry SDK, which reports uncaught
     * exceptions while this is on (the default), this stub installs no exception handler and
     * reports nothing.
     */
    public static synchronized void setCaptureUncaughtExceptions(boolean capture) {
        sCaptureUncaughtExceptions = capture;
        Log.d(TAG, "setCaptureUncaughtExceptions: " + capture);
    }

    public static synchronized void init(Context context, String apiKey) {
        if (context == null || apiKey == null || apiKey.length() == 0) {
            Log.e(TAG, "init: context and api key are required");
            return;
        }
        sApiKey = apiKey;
        Log.d(TAG, "init: apiKey=" + apiKey + ", captureUncaughtExceptions=" + sCaptureUncaughtExceptions);
    }

    public static synchronized void onStartSession(Context context, String apiKey) {
        if (context == null) {
            Log.e(TAG, "onStartSession: context is null");
            return;
        }
        sSessions.put(context, apiKey);
        Log.d(TAG, "onStartSession: apiKey=" + apiKey + ", context=" + context + ", open sessions=" + sSessions.size());
    }

    public static synchronized void onEndSession(Context context) {
        if (context == null || !sSessions.containsKey(context)) {
            Log.w(TAG, "onEndSession: no session open for context " + context);
            return;
        }
        sSessions.remove(context);
        Log.d(TAG, "onEndSession: context=" + context + ", open sessions=" + sSessions.size());
    }

    public static synchronized boolean isSessionActive() {
        return !sSessions.isEmpty();
    }

    public static synchronized void logEvent(String eventName, boolean timed) {
        logEvent(eventName, null, timed);
    }

    public static synchronized void logEvent(String eventName, Map<String, String> parameters, boolean timed) {
        if (sApiKey == null) {
            Log.e(TAG, "logEvent: Flurry is not initialized, event " + eventName + " ignored");
            return;
        }
        if (eventName == null) {
            Log.e(TAG, "logEvent: event name is null");
            return;
        }
        Event event = new Event(eventName, parameters, timed);
        sEvents.add(event);
        if (timed) {
            sRunningTimedEvents.put(eventName, event);
        }
        Log.d(TAG, "logEvent: " + eventName + ", params=" + event.params + ", timed=" + timed
                + ", events kept=" + sEvents.size());
    }

    public static synchronized void endTimedEvent(String eventName, Map<String, String> parameters) {
        Event started = sRunningTimedEvents.remove(eventName);
        if (started == null) {
            Log.w(TAG, "endTimedEvent: no timed event " + eventName + " is running");
            return;
        }
        Map<String, String> params = new HashMap<String, String>();
        if (started.params != null) {
            params.putAll(started.params);
        }
        if (parameters != null) {
            params.putAll(parameters);
        }
        Event ended = new Event(eventName, params, true);
        sEndedTimedEvents.add(ended);
        Log.d(TAG, "endTimedEvent: " + eventName + ", params=" + ended.params + ", duration="
                + (ended.time - started.time) + " ms, ended events kept=" + sEndedTimedEvents.size());
    }
}
