/*
 * Collects analytics events as JSON and holds them until three conditions are met: an advertising
 * id is known, a Kinesis recorder exists and the app is resumed. Once all three hold, it writes
 * the events to the recorder's disk cache and a timer submits them to a Kinesis stream.
 * Configuration supplies an encoded key whose base64 payload splits into region, stream,
 * credentials and expiration, and a recorder is built on a background thread only when that
 * expiration is in the future. Events made while any condition is missing wait in
 * mPersistencyEvents. onPaused copies them into SharedPreferences, and onResume reloads them,
 * fills in session fields and flushes them. Worker threads for the id fetch, recorder setup and
 * record saving all synchronize on the agent instance.
 */
package com.privotec.publishingsdk.analyticsagents.ttanalytics;

import android.app.Activity;
import android.content.ContextWrapper;
import android.content.SharedPreferences;
import android.os.Build;
import android.util.Base64;
import android.util.Log;

import com.amazonaws.AmazonServiceException;
import com.amazonaws.auth.BasicSessionCredentials;
import com.amazonaws.mobileconnectors.kinesis.kinesisrecorder.KinesisRecorder;
import com.amazonaws.regions.Regions;
import com.privotec.publishingsdk.core.AppLifeCycleMgr;
import com.privotec.publishingsdk.core.AppLifeCycleResumeState;
import com.privotec.publishingsdk.core.PublishingSDKAppInfo;
import com.privotec.publishingsdk.core.ServiceManager;
import com.privotec.publishingsdk.core.utils.ConfigurationFetcherHelper;
import com.privotec.publishingsdk.core.utils.PSDKTimeManager;
import com.privotec.publishingsdk.core.utils.Utils;
import com.privotec.publishingsdk.services.AnalyticsAgents;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public class TTAnalyticsAgent implements AnalyticsAgents {

    public static final String TAG = TTAnalyticsAgent.class.getSimpleName();
    /**
     * Used both as the SharedPreferences file name and as the string-set key inside that file.
     */
    public final String TT_EVENTS_BACKUP = "ttEventsBackup";
    public final String ANALYTICS_TT_KEY = "key";
    public final String ANALYTICS_TT_INTERVAL = "interval";
    public final String ANALYTICS_TT_SEND_USER_ID = "sendAndroidAdvertisersId";
    public final String TT_ANALYTICS_TYPE_SS = "sessionStart";
    public final String TT_ANALYTICS_TYPE_LOGEVENT = "logEvent";
    public final String TT_ANALYTICS_USER_ID = "userId";
    public final String TT_ANALYTICS_SESSION_ID = "sessionId";
    public final String TT_ANALYTICS_TYPE = "type";
    public final String TT_ANALYTICS_TIME = "time";
    public final String TT_ANALYTICS_PARAMS = "params";
    public final String TT_ANALYTICS_BUNDLE_ID = "bundleID";
    public final String TT_ANALYTICS_STORE = "store";
    public final String TT_ANALYTICS_CONNECTION_TYPE = "internetConnectionState";
    public final String TT_ANALYTICS_OS_VERSION = "osVersion";
    public final String TT_ANALYTICS_DEVICE_LANG = "deviceLang";
    public final String TT_ANALYTICS_PSDK_LANG = "psdkLang";
    public final String TT_ANALYTICS_APP_VERSION = "appVersion";
    public final String TT_ANALYTICS_PSDK_VERSION = "psdkVersion";
    public final String TT_ANALYTICS_PLATFORM_VERSION = "gameVersion";
    public final String TT_ANALYTICS_SESSION_INDEX = "sessionIndex";
    public final String TT_ANALYTICS_DEVICE_TIME_ZONE = "deviceTimeZone";
    public final String TT_ANALYTICS_DEVICE_MODEL = "deviceModel";
    public final String TT_ANALYTICS_GEO_CODE = "geoCode";
    public final String TT_ANALYTICS_ANONYMOUS_VAL = "anonymous";
    public final String TT_ANALYTICS_UNKNOWN_VAL = "UNKNONWN";
    public final String TT_ANALYTICS_EVENT_NAME = "eventName";
    public final String TT_ANALYTICS_UNIQUE_INDEX = "uniqueIndex";
    /**
     * The trailing Z parses and prints a numeric offset such as -0800, so configure has to rewrite
     * a literal Z ending before parsing.
     */
    public final String TIMESTAMP_FORMAT = "yyyy-MM-dd'T'HH:mm:ss.SSSZ";
    public final String TT_ANALYTICS_START_TIME = "ttAnalyticsStartTime";
    public final String TT_ANALYTICS_EVENT_DURATION = "eventDuration";
    public final String TT_ANALYTICS_TOTAL_GAME_DURATION = "totalGameDuration";
    public final String TT_ANALYTICS_GAME_DURATION = "gameDuration";
    /**
     * Positions of the six semicolon-separated fields in the decoded key; configure rejects any
     * key whose field count differs from ENCODED_DATA_NUM_OF_PARAMS.
     */
    protected final int ENCODED_DATA_INDEX_REGION = 0;
    protected final int ENCODED_DATA_INDEX_STREAM = 1;
    protected final int ENCODED_DATA_INDEX_KEY = 2;
    protected final int ENCODED_DATA_INDEX_SECRET = 3;
    protected final int ENCODED_DATA_INDEX_TOKEN = 4;
    protected final int ENCODED_DATA_INDEX_EXPIRATION = 5;
    protected final int ENCODED_DATA_NUM_OF_PARAMS = 6;
    /**
     * Session number of the last session start built; -1 from the constructor, and startNewSession
     * emits at most one event per distinct session number.
     */
    protected long mSessionStartSentNum;
    protected PublishingSDKAppInfo mAppInfo;
    /**
     * False while the advertising id fetch is pending; saveKinesisLog and logPersistencyItems
     * queue events instead of saving them while it is false.
     */
    protected boolean mUserIdFetchDone = false;
    /**
     * True between onResume and onPaused; events built while it is false carry JSON null session
     * id and index, and onResume fills these in.
     */
    protected boolean mOnResumeCalled = false;
    /**
     * Null when no submit schedule runs; scheduleKinesis creates a timer only when this is null,
     * so callers cancel and null it to apply a new interval.
     */
    protected Timer mTimer;
    /**
     * Seconds between scheduled submissions.
     */
    protected int mInterval;
    protected String mEncodedData;
    protected String mGeoCode;
    protected Regions mRegion;
    protected String mStream;
    protected String mKey;
    protected String mSecret;
    protected String mToken;
    protected long mExpiration;
    protected boolean mSendUserId;
    protected KinesisRecorder mKinesisRecorder;
    protected String mUserId;
    protected String mSessionId;
    protected AdInfoWrapper mAdInfo;
    protected String mStore;
    protected String mGamePlatformVersion;
    protected String mPsdkLanguage;
    protected boolean[] mAnalyticsServices;
    /**
     * Open timed events by name, each a private copy of the caller's params with a wall-clock
     * start time in milliseconds added.
     */
    protected Map<String, JSONObject> mTimedEvents;
    /**
     * Events waiting for the user id, the recorder or a resume; logPersistencyItems empties it
     * once all three are present.
     */
    protected HashSet<JSONObject> mPersistencyEvents;


    /**
     * Leaves every field at its default, including null collections, so the queueing and
     * timed-event methods fail until those are set.
     */
    protected TTAnalyticsAgent() {
    }

    /**
     * Store, platform version and language are read here only; configure does not re-read them on
     * later fetches.
     */
    public TTAnalyticsAgent(PublishingSDKAppInfo appInfo, Map<String, Object> configMap) {

        mSessionStartSentNum = -1;
        mAppInfo = appInfo;

        ConfigurationFetcherHelper helper = new ConfigurationFetcherHelper(configMap, null, null);

        mStore = helper.getString("store");
        mGamePlatformVersion = helper.getString("gamePlatformVersion");
        mPsdkLanguage = helper.getString("psdkLang");
        mPersistencyEvents = new HashSet<>();
        mAnalyticsServices = new boolean[2];
        mTimedEvents = new HashMap<>();
        // Must exist before configure runs, because configure starts updateAdvertisingId, which
        // reads it on a worker thread.
        mAdInfo = new AdInfoWrapper(mAppInfo.getActivity());


        configure(helper.getMap());
    }

    /**
     * Called from the constructor and on every configuration fetch. An unchanged key only restarts
     * the timer so that a new interval takes effect. A new key is decoded, and its credentials
     * replace the old ones before the expiry check decides whether to build a recorder.
     */
    public void configure(Map<String, Object> cfg) {
        ConfigurationFetcherHelper helper = new ConfigurationFetcherHelper(cfg, null, null);
        int lastInterval = mInterval;

        // A missing or zero interval becomes 60 seconds, giving a 60000 ms timer period.
        mInterval = helper.getInt(ANALYTICS_TT_INTERVAL, 60);
        if( mInterval == 0 )
            mInterval = 60;
        mSendUserId = helper.getBool(ANALYTICS_TT_SEND_USER_ID, true);
        // Clears mUserIdFetchDone and starts a new fetch, so events queue again until it
        // completes.
        updateAdvertisingId();

        mGeoCode = helper.getString(TT_ANALYTICS_GEO_CODE);
        if( null == mGeoCode )
            mGeoCode = TT_ANALYTICS_UNKNOWN_VAL;

        String lastEncodedData = mEncodedData;
        mEncodedData = helper.getString(ANALYTICS_TT_KEY);


        // With no key, the existing recorder and timer keep running; because mEncodedData is now
        // null, the next non-null key takes the decode branch.
        if (mEncodedData == null) {
            Log.e(TAG, "key returned as null, will not start service.");

        } else if (lastEncodedData != null && lastEncodedData.compareTo(mEncodedData) == 0) {
            // Same key as before: credentials and recorder stay, and only the schedule is rebuilt
            // with the current mInterval.
            resetTimer();
        } else {
            // A new key restarts the timer only when the interval changed; setupKinesis later
            // calls scheduleKinesis, which does nothing while a timer exists.
            if( lastInterval != mInterval ) {
                resetTimer();
            }
            // Decodes from offset 1 for length-1 characters, so the first character of the
            // configured string is not part of the base64 data.
            byte[] decodedArr = Base64.decode(mEncodedData.getBytes(), 1, mEncodedData.length() - 1, Base64.DEFAULT);
            try {
                String decodedStr = new String(decodedArr, "UTF-8");
                // split drops trailing empty strings, so a key whose expiration field is empty
                // yields five parts and is rejected below.
                String[] arr = decodedStr.split(";");

                if( arr.length != ENCODED_DATA_NUM_OF_PARAMS ) {
                    Log.e(TAG, "encoded key is corrupt. Will not initiate with new data.");
                    return;
                }

                // getValidRegion falls back to US_WEST_1 for names it cannot match.
                mRegion = getValidRegion(arr[ENCODED_DATA_INDEX_REGION]);
                mStream = arr[ENCODED_DATA_INDEX_STREAM];
                mKey = arr[ENCODED_DATA_INDEX_KEY];
                mSecret = arr[ENCODED_DATA_INDEX_SECRET];
                mToken = arr[ENCODED_DATA_INDEX_TOKEN];

                String expirationStr = arr[ENCODED_DATA_INDEX_EXPIRATION];

                //server send timestamp as ending with Z - we need to replace Z with pacific time and offset to pass to SimpleDateFormat parser.
                if (expirationStr.endsWith("Z")) {
                    // The offset is fixed and does not follow daylight saving.
                    expirationStr = expirationStr.substring(0, expirationStr.length() - 1).concat("-0800");
                }

                SimpleDateFormat df = new SimpleDateFormat(TIMESTAMP_FORMAT, Locale.US);
                try {
                    // A parse failure returns without building a recorder, although region, stream
                    // and credentials above have already been replaced.
                    mExpiration = df.parse(expirationStr).getTime();
                } catch (ParseException e) {
                    Log.e(TAG, "failed to parse recieved time stamp from server. Exception - " + e.getMessage());
                    return;
                }
            } catch (UnsupportedEncodingException e) {
                Log.e(TAG, "failed to decode endcodedData and will not init TT Analytics. Exception - " + e.toString());
            } catch (IllegalArgumentException e) {
                Log.e(TAG, "failed to parse aws region. will not init TT analytics service.");
            }

            // Also reached after the two catches above, in which case mExpiration keeps its
            // previous value; its initial 0 counts as expired. With an expired key, events queue
            // while no recorder exists.
            if (mExpiration <= Calendar.getInstance().getTimeInMillis()) {
                Log.e(TAG, "key recieved from service has expired. Events will be internally logged but sent only when valid key is recieved and initiated.");
            } else {
                setupKinesis();
            }
        }
    }

    /**
     * Completes an event started by logEvent(name, params, true). It removes the start time, adds
     * the event duration in seconds and the game and session totals divided by 60000, and merges
     * the extra params over the stored ones. The result is logged as an ordinary event. The map
     * entry stays but loses its start time, so a second call for the same name fails in getLong
     * and returns false.
     */
    @Override
    public boolean endTimedEvent(final String name, final JSONObject params) {
        boolean res = true;
        if (mTimedEvents.containsKey(name)) {
            try {
                JSONObject endTimedEvent = mTimedEvents.get(name);
                long startTime = endTimedEvent.getLong(TT_ANALYTICS_START_TIME);
                endTimedEvent.remove(TT_ANALYTICS_START_TIME);
                // Example: a start at 1000 ms and an end at 3500 ms gives "2.500"; String.format
                // uses the default locale, so some locales print a decimal comma.
                endTimedEvent.put(TT_ANALYTICS_EVENT_DURATION, String.format("%.3f", (Calendar.getInstance().getTimeInMillis() - startTime) * 0.001f));
                // A total of 90000 gives "1.500".
                endTimedEvent.put(TT_ANALYTICS_TOTAL_GAME_DURATION, String.format("%.3f", (getPsdkTimeManager().getTotalGameTime() / 60000.0f)));
                endTimedEvent.put(TT_ANALYTICS_GAME_DURATION, String.format("%.3f", (getPsdkTimeManager().getTotalSessionTime() / 60000.0f)));
                if( null != params ) {
                    Iterator<String> iterator = params.keys();

                    while (iterator.hasNext()) {
                        String key = iterator.next();
                        // Extra params overwrite stored keys with the same name.
                        endTimedEvent.put(key, params.get(key));
                    }
                }
                // Passing false routes the merged object into the envelope path below as its
                // params.
                logEvent(name, endTimedEvent, false);
            } catch (JSONException e) {
                Log.e(TAG, "internal issue - will not send endLogEvent for event - " + name + ". Exception -");
                e.printStackTrace();
                res = false;
            }
        } else {
            Log.w(TAG, "endTimedEvent for event - " + name + " could not be executed - will not log event.");
            return false;
        }
        return res;
    }

    /**
     * A random UUID string, also used by saveKinesisLog as each record's uniqueIndex.
     */
    public String generateSessionId() {
        UUID uniqueID = UUID.randomUUID();
        return uniqueID.toString();
    }

    @Override
    public boolean[] getAnalyticsServices() {
        return mAnalyticsServices;
    }

    protected AppLifeCycleMgr getAppLifeCycleMgr() {
        return ServiceManager.instance().getAppLifeCycleMgr();
    }

    /**
     * Checked in order: no network gives "none", then wifi, then mobile, and any other connected
     * state gives "unknown".
     */
    public String getConnectionType() {
        if (!Utils.isNetworkAvailable(mAppInfo.getActivity())) {
            return "none";
        } else if (Utils.isConnectedWifi(mAppInfo.getActivity())) {
            return "wifi";
        } else if (Utils.isConnectedMobile(mAppInfo.getActivity())) {
            return "mobile";
        } else {
            return "unknown";
        }
    }

    @Override
    public String getCustomerUserId() {
        return null;
    }

    @Override
    public String getFlurryAPIKey() {
        return null;
    }

    protected String getLocaleLanguage() {
        return Locale.getDefault().getLanguage();
    }

    protected PSDKTimeManager getPsdkTimeManager() {
        return ServiceManager.instance().getPsdkTimeManager();
    }

    /**
     * Private file that holds the queued-event backup written by onPaused and read by onResume.
     */
    protected SharedPreferences getSharedPreferences() {
        Activity activity = mAppInfo.getActivity();
        return activity.getSharedPreferences(TT_EVENTS_BACKUP, ContextWrapper.MODE_PRIVATE);
    }

    /**
     * Returns "anonymous" when sending is disabled and JSON null while the fetch is pending;
     * saveKinesisLog replaces that null at save time. Otherwise it returns the fetched id.
     */
    public Object getUserIdVal() {
        Object res;
        if (mSendUserId) {
            res = mUserIdFetchDone ? mUserId : JSONObject.NULL;
        } else {
            res = TT_ANALYTICS_ANONYMOUS_VAL;
        }
        return res;
    }

    /**
     * Tries the service name first, such as "us-east-1", and then the enum constant name; null or
     * unmatched input leaves US_WEST_1, because both lookups' exceptions are swallowed.
     */
    public Regions getValidRegion(String region) {

        Regions res = Regions.US_WEST_1;
        try {
            res = Regions.fromName(region);
        } catch (Exception e) {
            try {
                res = Regions.valueOf(region);
            } catch (Exception e1) {
            }
        }

        return res;
    }

    @Override
    public boolean isFlurrySessionActive() {
        return false;
    }

    /**
     * Returns false and records nothing through this agent.
     */
    public boolean logComplexEvent(String name, JSONObject params) {
        Log.w(TAG, "Complex event is only sent through DeltaDNA");
        return false;
    }

    /**
     * A timed call only stores a start time and sends nothing until endTimedEvent or onStop;
     * reusing a name replaces the earlier start. An untimed call wraps params, without copying
     * them, in an envelope with user, session, time, bundle id and store.
     */
    @Override
    public boolean logEvent(String name, JSONObject params, boolean isTimed) {
        boolean res = true;

        if (isTimed) {
            try {
                if (null == params) {
                    params = new JSONObject();
                } else {
                    // the other agents read the game's parameters later, on the UI thread: keep ours our own
                    params = new JSONObject(params.toString());
                }
                // Wall-clock milliseconds, so changing the device clock changes the measured
                // duration.
                params.put(TT_ANALYTICS_START_TIME, Calendar.getInstance().getTimeInMillis());
                mTimedEvents.put(name, params);
            } catch (JSONException e) {
                Log.e(TAG, "internal issue - will not send timed event named - " + name + ". Exception -");
                e.printStackTrace();
                res = false;
            }
        } else {

            try {
                JSONObject newEventJson = new JSONObject();
                newEventJson.put(TT_ANALYTICS_USER_ID, getUserIdVal());

                // While paused, saveKinesisLog also queues the event, so onResume can fill in
                // these nulls.
                if (mOnResumeCalled) {
                    newEventJson.put(TT_ANALYTICS_SESSION_ID, mSessionId);
                    newEventJson.put(TT_ANALYTICS_SESSION_INDEX, String.valueOf(getAppLifeCycleMgr().getSessionNumber()));
                } else {
                    newEventJson.put(TT_ANALYTICS_SESSION_ID, JSONObject.NULL);
                    newEventJson.put(TT_ANALYTICS_SESSION_INDEX, JSONObject.NULL);
                }

                SimpleDateFormat df = new SimpleDateFormat(TIMESTAMP_FORMAT, Locale.US);
                // Formats in the device's default zone with its numeric offset, for example +0200.
                df.setTimeZone(Calendar.getInstance().getTimeZone());
                String timestamp = df.format(Calendar.getInstance().getTime());

                newEventJson.put(TT_ANALYTICS_EVENT_NAME, name);
                newEventJson.put(TT_ANALYTICS_TIME, timestamp);
                newEventJson.put(TT_ANALYTICS_PARAMS, params);
                newEventJson.put(TT_ANALYTICS_TYPE, TT_ANALYTICS_TYPE_LOGEVENT);
                newEventJson.put(TT_ANALYTICS_BUNDLE_ID, mAppInfo.getAppId());
                newEventJson.put(TT_ANALYTICS_STORE, mStore);
                // Either queues the event or hands it to a worker thread, depending on the three
                // readiness flags.
                saveKinesisLog(newEventJson);
            } catch (JSONException e) {
                Log.e(TAG, "Failed to create event json for event - " + name + ". Will not send this event. Exception - " + e.toString());
                res = false;
            }

        }

        return res;
    }

    /**
     * Called at the end of onResume, after recorder setup and after the id fetch, so whichever of
     * these finishes last flushes the queue. saveKinesisLog rechecks the same conditions under the
     * same reentrant lock, so each item goes to a worker thread and is not added back to the set
     * being iterated.
     */
    public void logPersistencyItems() {
        synchronized (this) {
            if (null != mKinesisRecorder && mUserIdFetchDone && mOnResumeCalled) {
                for (JSONObject eventToLog : mPersistencyEvents) {
                    saveKinesisLog(eventToLog);
                }
                mPersistencyEvents.clear();
            }
        }
    }

    @Override
    public void onConfigurationFetched(Map<String, Object> configuration) {
        configure(configuration);
    }

    /**
     * Clears mOnResumeCalled first so that later events queue. It writes the queue into the backup
     * and stops the timer; queued events then live only in the backup until onResume.
     */
    @Override
    public synchronized void onPaused() {
        mOnResumeCalled = false;
        SharedPreferences ttAnalyticsBackup = getSharedPreferences();
        SharedPreferences.Editor backupEditor = ttAnalyticsBackup.edit();

        Iterator<JSONObject> persistencyItems = mPersistencyEvents.iterator();
        // the events backed up by an earlier pause with no resume since stay in the backup
        HashSet<String> persistencyStringItems = new HashSet<>(ttAnalyticsBackup.getStringSet(TT_EVENTS_BACKUP, new HashSet<String>()));
        while (persistencyItems.hasNext()) {
            JSONObject savedObject = persistencyItems.next();
            persistencyStringItems.add(savedObject.toString());
        }

        // putStringSet replaces the stored set, which is why the previous backup was merged in
        // above; events whose text is identical collapse to a single entry.
        backupEditor.putStringSet(TT_EVENTS_BACKUP, persistencyStringItems);
        // apply writes to disk asynchronously, while the in-memory preferences update at once.
        backupEditor.apply();

        mPersistencyEvents.clear();

        if (mTimer != null) {
            mTimer.cancel();
            mTimer = null;
        }
    }

    @Override
    public synchronized void onResume(AppLifeCycleResumeState appLifeCycleResumeState) {
        if (mTimer == null) {
            scheduleKinesis();
        }

        SharedPreferences ttAnalyticsBackup = getSharedPreferences();
        // The returned set is only read here; the backup is replaced below through the editor.
        HashSet<String> persistencySet = (HashSet<String>) ttAnalyticsBackup.getStringSet(TT_EVENTS_BACKUP, new HashSet<String>());
        //the backup is stored as strings, convert each one back to json
        Iterator<String> persistencyEvents = persistencySet.iterator();
        while (persistencyEvents.hasNext()) {
            String savedEvent = persistencyEvents.next();
            JSONObject persistencyItem = null;
            try {
                persistencyItem = new JSONObject(savedEvent);
            } catch (JSONException e) {
                Log.e(TAG, "Something went wrong with event persistency. Some events will not be sent as a result. Please contact dev.");
            }
            // Strings that fail to parse are dropped, and since the backup is cleared next, they
            // are lost.
            if (null != persistencyItem)
                mPersistencyEvents.add(persistencyItem);

        }

        //will reset them here to avoid duplication
        SharedPreferences.Editor backupEditor = ttAnalyticsBackup.edit();
        // Emptied right after loading, so a later onPaused writes only the events still queued at
        // that time.
        backupEditor.putStringSet(TT_EVENTS_BACKUP, new HashSet<String>());
        backupEditor.apply();

        //if it is a new session or a had completely closed app but stored data in cache then need to create a new sessionId
        if (appLifeCycleResumeState == AppLifeCycleResumeState.ALCRS_NEW_SESSION || appLifeCycleResumeState == AppLifeCycleResumeState.ALCRS_RESTART_APP) {
            // Other resume states keep the previous mSessionId.
            mSessionId = generateSessionId();
        }

        for (JSONObject persistencyEvent: mPersistencyEvents) {
            // isNull is true for missing keys and JSON null, so only events built while paused
            // take this session; events that already carry an id keep it.
            if(persistencyEvent.isNull(TT_ANALYTICS_SESSION_ID)) {
                try {
                    persistencyEvent.put(TT_ANALYTICS_SESSION_ID, mSessionId);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            if(persistencyEvent.isNull(TT_ANALYTICS_SESSION_INDEX)) {
                try {
                    persistencyEvent.put(TT_ANALYTICS_SESSION_INDEX, String.valueOf(getAppLifeCycleMgr().getSessionNumber()));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }

        // Must be set before the flush, because logPersistencyItems and saveKinesisLog both
        // require it.
        mOnResumeCalled = true;
        logPersistencyItems();
    }

    @Override
    public void onStart() {
    }

    /**
     * Ends every open timed event, using its own stored object as the extra params so no new
     * fields are added, and empties the map. It then submits the records saved so far.
     */
    @Override
    public void onStop() {
        Log.v(TAG, "onStop called - will now send all timed event which were not closed off with endTimedEvent function and send them as is.");
        for (String key : mTimedEvents.keySet()) {
            JSONObject timedEvent = mTimedEvents.get(key);
            endTimedEvent(key, timedEvent);
        }
        mTimedEvents.clear();
        if (!mOnResumeCalled) {
            // paused already: the events just ended join the backup
            onPaused();
        }
        // Only submits what the recorder has already stored; events still queued are not included.
        submitKinesisRecords();
    }

    @Override
    public boolean requestEngagement(String engagementName, JSONObject params) {
        Log.w(TAG, "requestEngagement is only sent through DeltaDNA");
        return false;
    }

    /**
     * Cancels any schedule and starts a new one with the current mInterval; the first submission
     * runs at once.
     */
    public void resetTimer() {
        if (mTimer != null) {
            mTimer.cancel();
            mTimer = null;
        }
        scheduleKinesis();
    }

    /**
     * When ready, each event gets its own thread. That thread locks the agent, fills a null user
     * id, assigns a fresh uniqueIndex and saves the bytes to the recorder's cache under mStream.
     * Failures are logged and the event is dropped. When not ready, the event joins
     * mPersistencyEvents.
     */
    public synchronized void saveKinesisLog(final JSONObject jsonObject) {
        if (mUserIdFetchDone && null != mKinesisRecorder && mOnResumeCalled) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    synchronized (TTAnalyticsAgent.this) {
                        try {
                            if(jsonObject.isNull(TT_ANALYTICS_USER_ID)) {
                                // Covers events built while the id fetch was pending, whose userId
                                // is JSON null.
                                jsonObject.put(TT_ANALYTICS_USER_ID, mSendUserId ? mUserId : TT_ANALYTICS_ANONYMOUS_VAL);
                            }
                            // Assigned at save time, so a restored event receives its index only
                            // when it is finally saved.
                            jsonObject.put(TT_ANALYTICS_UNIQUE_INDEX, generateSessionId());
                            Log.v(TAG, "Logging TT Analytics Event to internal storage - " + jsonObject.toString());
                            mKinesisRecorder.saveRecord(jsonObject.toString().getBytes(), mStream);
                        } catch (AmazonServiceException e) {
                            Log.e(TAG, "failed to save records to kinesis. Exception - " + e.getMessage());
                        } catch (Exception e) {
                            Log.e(TAG, "failed to save records to kinesis. Exception - " + e.getMessage());
                        }
                    }
                }
            }).start();
        } else {
            mPersistencyEvents.add(jsonObject);
        }
    }

    /**
     * Does nothing while a timer exists. Delay 0 submits immediately, then every mInterval
     * seconds; for example, an interval of 60 gives a period of 60000 ms. Each tick starts another
     * thread through submitKinesisRecords.
     */
    public void scheduleKinesis() {

        if (mTimer == null) {
            mTimer = new Timer();

            TimerTask submitTask = new TimerTask() {
                @Override
                public void run() {
                    submitKinesisRecords();
                }
            };
            mTimer.schedule(submitTask, 0l, mInterval * 1000);
        }
    }

    @Override
    public void setAnalyticsServices(boolean[] analyticsServices) {
        mAnalyticsServices = analyticsServices;
    }

    /**
     * Builds the recorder on a background thread in the app cache under ttpsdk/kinesis/ and
     * schedules submissions at once on the caller's thread. Ticks before the recorder exists find
     * it null and do nothing. A failed mkdirs is only logged, and construction is still attempted.
     */
    public void setupKinesis() {
        new Thread(new Runnable() {
            @Override
            public void run() {

                String cacheDirPath = mAppInfo.getCacheDir() + "/ttpsdk/kinesis/";
                File cacheDir = new File(cacheDirPath);
                if(!cacheDir.exists()) {
                    if(!cacheDir.mkdirs())
                        Log.e(TAG, "Failed to create kinesis directory. TTAnalytics will not be active for this session.");
                }
                // Session credentials built from the key, secret and token decoded in configure.
                BasicSessionCredentials credentials = new BasicSessionCredentials(mKey, mSecret, mToken);
                TTAWSCredentialsProvider provider = new TTAWSCredentialsProvider(credentials);

                try {
                    mKinesisRecorder = new KinesisRecorder(
                            cacheDir,
                            mRegion,
                            provider
                    );
                    // Flushes the queue once the recorder exists, provided the id fetch is done
                    // and the app is resumed.
                    logPersistencyItems();
                } catch (AmazonServiceException e) {
                    Log.e(TAG, "failed to create kinesis recorder (service will not be active). Exception - " + e.getMessage());
                } catch (Exception e) {
                    Log.e(TAG, "failed to create kinesis recorder (service will not be active). Exception - " + e.getMessage());
                }
            }
        }).start();

        scheduleKinesis();
    }

    @Override
    public void startNewSession() {
        JSONObject newEventJson;

        try {

            if (mSessionStartSentNum != getAppLifeCycleMgr().getSessionNumber()) {
                mSessionStartSentNum = getAppLifeCycleMgr().getSessionNumber();
                SimpleDateFormat df = new SimpleDateFormat(TIMESTAMP_FORMAT, Locale.US);
                String timestamp;
                df.setTimeZone(Calendar.getInstance().getTimeZone());
                timestamp = df.format(Calendar.getInstance().getTime());
                newEventJson = new JSONObject();
                newEventJson.put(TT_ANALYTICS_USER_ID, getUserIdVal());
                String appVersion = mAppInfo.getAppVer();
                // A null or empty version is sent as "N/A".
                if(null == appVersion || appVersion.isEmpty())
                    appVersion = "N/A";

                if(mOnResumeCalled) {
                    newEventJson.put(TT_ANALYTICS_SESSION_ID, mSessionId);
                    newEventJson.put(TT_ANALYTICS_SESSION_INDEX, String.valueOf(getAppLifeCycleMgr().getSessionNumber()));
                } else {
                    newEventJson.put(TT_ANALYTICS_SESSION_ID, JSONObject.NULL);
                    newEventJson.put(TT_ANALYTICS_SESSION_INDEX, JSONObject.NULL);
                }
                newEventJson.put(TT_ANALYTICS_TYPE, TT_ANALYTICS_TYPE_SS);
                newEventJson.put(TT_ANALYTICS_BUNDLE_ID, mAppInfo.getAppId());
                newEventJson.put(TT_ANALYTICS_APP_VERSION, appVersion);
                newEventJson.put(TT_ANALYTICS_CONNECTION_TYPE, getConnectionType());
                newEventJson.put(TT_ANALYTICS_DEVICE_LANG, getLocaleLanguage());
                // The platform API level as a string, for example "30".
                newEventJson.put(TT_ANALYTICS_OS_VERSION, String.valueOf(Build.VERSION.SDK_INT));
                newEventJson.put(TT_ANALYTICS_PLATFORM_VERSION, mGamePlatformVersion);
                newEventJson.put(TT_ANALYTICS_PSDK_VERSION, ServiceManager.PSDK_VERSION_VALUE);
                newEventJson.put(TT_ANALYTICS_PSDK_LANG, mPsdkLanguage);
                newEventJson.put(TT_ANALYTICS_STORE, mStore);
                // Short, non-daylight display name of the default time zone.
                newEventJson.put(TT_ANALYTICS_DEVICE_TIME_ZONE, Calendar.getInstance().getTimeZone().getDisplayName(false, TimeZone.SHORT));
                newEventJson.put(TT_ANALYTICS_DEVICE_MODEL, Build.MODEL);
                newEventJson.put(TT_ANALYTICS_GEO_CODE, mGeoCode);
                newEventJson.put(TT_ANALYTICS_TIME, timestamp);
                saveKinesisLog(newEventJson);
            }
        } catch (JSONException e) {
            Log.e(TAG, "Failed to create session start event json. Will not send this event. Exception - " + e.toString());
        }
    }

    /**
     * Runs on a new thread and does nothing while no recorder exists; submitAllRecords sends the
     * cached records over the network.
     */
    public void submitKinesisRecords() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                if (null != mKinesisRecorder) {
                    Log.v(TAG, "Submitting all stored TT Analytics Events - will now move to processing through kinesis server.");
                    try {
                        mKinesisRecorder.submitAllRecords();
                    } catch (AmazonServiceException e) {
                        Log.e(TAG, "failed to submit records to kinesis. Exception - " + e.getMessage());
                    } catch (Exception e) {
                        Log.e(TAG, "failed to submit records to kinesis. Exception - " + e.getMessage());
                    }
                }
            }
        }).start();
    }

    /**
     * Runs on the caller's thread with no catch, so network and service exceptions reach the
     * caller; on Android, network calls made on the main thread throw.
     */
    @Override
    public void syncSendRecords() {

        if(null != mKinesisRecorder) {
            mKinesisRecorder.submitAllRecords();
        }

    }

    /**
     * Clears the done flag so that events queue. With sending disabled, the id is "anonymous" at
     * once; otherwise a worker fetches it and falls back to "anonymous" when the fetch fails or
     * gives no id, then flushes the queue.
     */
    public void updateAdvertisingId() {
        mUserIdFetchDone = false;
        if (!mSendUserId) {
            mUserId = "anonymous";
            mUserIdFetchDone = true;
        } else {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        mAdInfo.getAdvertisingIdInfo();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    if (mAdInfo != null) {
                        mUserId = mAdInfo.getId() != null ? mAdInfo.getId() : "anonymous";
                    } else {
                        mUserId = "anonymous";
                    }
                    // Set only after mUserId holds its final value, because saveKinesisLog reads
                    // mUserId once this is true.
                    mUserIdFetchDone = true;
                    logPersistencyItems();
                }
            }).start();
        }
    }
}
