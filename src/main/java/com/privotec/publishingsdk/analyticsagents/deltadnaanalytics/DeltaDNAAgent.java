/*
 * Sends analytics events and engagement requests as JSON bodies posted over HTTP, each on its own
 * background thread, to URLs built from a configured collect or engage base plus the key. The
 * constructor loads the key and URLs through onConfigurationFetched, then reads a persistent user
 * id from private shared preferences, creating and saving a random UUID on first run.
 * startNewSession should run before any logging, because it sets the session id events carry. It
 * logs newPlayer once if the config flagged the first session after install, then gameStarted.
 * Lifecycle and timed-event hooks do nothing.
 */
package com.privotec.publishingsdk.analyticsagents.deltadnaanalytics;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.privotec.publishingsdk.core.AppLifeCycleResumeState;
import com.privotec.publishingsdk.core.HttpConnector;
import com.privotec.publishingsdk.core.PublishingSDKAppInfo;
import com.privotec.publishingsdk.core.utils.ConfigurationFetcherHelper;
import com.privotec.publishingsdk.services.AnalyticsAgents;
import com.privotec.publishingsdk.services.AnalyticsDelegate;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

// DeltaDNA over its REST API: events are posted to {collectUrl}/{key}, engagements to {engageUrl}/{key}.
public class DeltaDNAAgent implements AnalyticsAgents {

    public static final String TAG = DeltaDNAAgent.class.getSimpleName();
    private static final String DDNA_PREFS = "ddnaAgent";
    private static final String DDNA_USER_ID = "userID";

    private PublishingSDKAppInfo mAppInfo;
    private String mKey;
    private String mEngageUrl;
    private String mCollectUrl;
    private String mGamePlatformVersion;
    private boolean mFirstSessionAfterInstall;
    private String mUserId;
    private String mSessionId;
    private boolean[] mAnalyticsServices;

    public DeltaDNAAgent(PublishingSDKAppInfo appInfo, Map<String, Object> config, AnalyticsDelegate delegate) {
        mAppInfo = appInfo;
        // Both flags start false, and the agent only stores and returns this array.
        mAnalyticsServices = new boolean[2];
        // Takes the same path as a later configuration refresh, so a refresh replaces the key and
        // URLs used by later posts.
        onConfigurationFetched(config);
        ConfigurationFetcherHelper helper = new ConfigurationFetcherHelper(config, null, null);
        mGamePlatformVersion = helper.getString("gamePlatformVersion");
        mFirstSessionAfterInstall = helper.getBool("isFirstSessionAfterInstall", false);

        // The id is created only when none is stored, so it survives restarts; apply writes it
        // asynchronously.
        SharedPreferences prefs = mAppInfo.getActivity().getSharedPreferences(DDNA_PREFS, Context.MODE_PRIVATE);
        mUserId = prefs.getString(DDNA_USER_ID, null);
        if (mUserId == null) {
            mUserId = UUID.randomUUID().toString();
            prefs.edit().putString(DDNA_USER_ID, mUserId).apply();
        }
    }

    /**
     * Returns at once, and the response code is only logged. A failed post is neither retried nor
     * reported, so a true from logEvent or requestEngagement only means the body was built.
     */
    private void post(final String url, final JSONObject body) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                int code = new HttpConnector(null).postData(url, body.toString());
                Log.d(TAG, "posted " + body.toString() + " to " + url + ", response " + code);
            }
        }).start();
    }

    @Override
    public boolean logEvent(String eventName, JSONObject params, boolean isTimed) {
        try {
            // A new formatter is made on each call because SimpleDateFormat instances are not
            // thread-safe. Times are in UTC with milliseconds, so 13:05:09 plus 42 ms is written
            // as 13:05:09.042.
            SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US);
            df.setTimeZone(TimeZone.getTimeZone("UTC"));
            JSONObject event = new JSONObject();
            event.put("eventName", eventName);
            event.put("userID", mUserId);
            // Before the first startNewSession the id is null, and JSONObject.put with a null
            // value leaves the key out, so such events carry no sessionID.
            event.put("sessionID", mSessionId);
            event.put("eventTimestamp", df.format(new Date()));
            // Null params become an empty object, so eventParams is always present. A given params
            // object is embedded by reference, not copied.
            event.put("eventParams", params == null ? new JSONObject() : params);
            post(mCollectUrl + "/" + mKey, event);
        } catch (JSONException e) {
            Log.e(TAG, "failed to create event " + eventName + ". Exception - " + e.getMessage());
            return false;
        }
        return true;
    }

    @Override
    public boolean requestEngagement(String decisionPoint, JSONObject params) {
        try {
            JSONObject request = new JSONObject();
            request.put("userID", mUserId);
            request.put("decisionPoint", decisionPoint);
            request.put("sessionID", mSessionId);
            request.put("version", 4);
            request.put("parameters", params == null ? new JSONObject() : params);
            post(mEngageUrl + "/" + mKey, request);
        } catch (JSONException e) {
            Log.e(TAG, "failed to create engagement " + decisionPoint + ". Exception - " + e.getMessage());
            return false;
        }
        return true;
    }

    @Override
    public String getCustomerUserId() {
        return mUserId;
    }

    @Override
    public void startNewSession() {
        // Each call starts a fresh session id, which groups the events that follow under the new
        // session.
        mSessionId = UUID.randomUUID().toString();
        // The flag is read from config at construction and cleared here, so newPlayer goes out at
        // most once per agent instance, and always before gameStarted.
        if (mFirstSessionAfterInstall) {
            mFirstSessionAfterInstall = false;
            logEvent("newPlayer", null, false);
        }
        try {
            JSONObject params = new JSONObject();
            // A null version leaves clientVersion out of the event, since put with null drops the
            // key.
            params.put("clientVersion", mGamePlatformVersion);
            logEvent("gameStarted", params, false);
        } catch (JSONException e) {
            Log.e(TAG, "failed to create gameStarted event. Exception - " + e.getMessage());
        }
    }

    @Override
    public void onConfigurationFetched(Map<String, Object> config) {
        ConfigurationFetcherHelper helper = new ConfigurationFetcherHelper(config, null, null);
        mKey = helper.getString("key");
        mEngageUrl = helper.getString("engageUrl");
        mCollectUrl = helper.getString("collectUrl");
    }

    @Override
    public boolean endTimedEvent(String eventName, JSONObject params) {
        // Timed events aren't supported; false tells the caller that nothing was sent.
        return false;
    }

    @Override
    public void onStart() {
    }

    @Override
    public void onResume(AppLifeCycleResumeState appLifeCycleResumeState) {
    }

    @Override
    public void onPaused() {
    }

    @Override
    public void onStop() {
    }

    @Override
    public boolean[] getAnalyticsServices() {
        return mAnalyticsServices;
    }

    @Override
    public void setAnalyticsServices(boolean[] analyticsServices) {
        // The caller's array itself is stored, so later changes the caller makes to it show
        // through getAnalyticsServices.
        mAnalyticsServices = analyticsServices;
    }

    @Override
    public String getFlurryAPIKey() {
        return null;
    }

    @Override
    public boolean isFlurrySessionActive() {
        return false;
    }

    @Override
    public void syncSendRecords() {
    }
}
