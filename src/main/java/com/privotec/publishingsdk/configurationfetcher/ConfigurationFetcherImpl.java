/*
 * Downloads a key/value configuration over HTTPS when the lifecycle manager reports a new session
 * or app restart, caches it as JSON under the cache directory, and serves values as raw strings or
 * as lazily parsed maps. The constructor loads the cached file first, so values are available
 * before any download. onResume starts a timeout timer and then downloads; whichever of the timer
 * and a successful download reaches notifyOnConfigurationFetched first notifies the delegates, and
 * the other does nothing. While offline, the resume state is kept in mPendingUpdate, and the
 * connectivity receiver replays onResume once the network returns and the app is in the
 * foreground.
 */
package com.privotec.publishingsdk.configurationfetcher;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.util.Log;

import com.privotec.publishingsdk.core.AppLifeCycleDelegate;
import com.privotec.publishingsdk.core.AppLifeCycleMgr;
import com.privotec.publishingsdk.core.AppLifeCycleResumeState;
import com.privotec.publishingsdk.core.HttpConnector;
import com.privotec.publishingsdk.core.Language;
import com.privotec.publishingsdk.core.PublishingSDKAppInfo;
import com.privotec.publishingsdk.core.ServiceManager;
import com.privotec.publishingsdk.core.utils.PublishingSDKAppLogger;
import com.privotec.publishingsdk.core.utils.PublishingSDKFileUtils;
import com.privotec.publishingsdk.core.utils.Utils;
import com.privotec.publishingsdk.services.ConfigurationDelegate;
import com.privotec.publishingsdk.services.ConfigurationFetcher;
import com.privotec.publishingsdk.services.ConfigurationFetcherDelegate;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

public class ConfigurationFetcherImpl extends AppLifeCycleDelegate implements ConfigurationFetcher, Language {

    private static final String TAG = ConfigurationFetcherImpl.class.getSimpleName();

    /**
     * The first three keys are looked up in the constructor's config map; the last two name the
     * downloaded section and field that updateLogLevel reads.
     */
    private static final String CONFIG_KEY_BUCKET = "bucket";
    private static final String CONFIG_KEY_CONFIG_PATH = "configPath";
    private static final String CONFIG_KEY_SERVER_DOMAIN = "serverDomain";
    private static final String CONFIG_GLOBAL = "global";
    private static final String CONFIG_LOG_LEVEL = "logLevel";

    /**
     * Used when the config map is null or has no non-empty serverDomain.
     */
    public static final String DEFAULT_SERVER_DOMAIN = "remote-config.example";
    private static final String CONFIGURATION_FILE_NAME = "configuration.json";

    /**
     * Resume state seen while offline; the connectivity receiver replays it through onResume when
     * the network returns.
     */
    private AppLifeCycleResumeState mPendingUpdate;
    /**
     * Top-level key to raw string value; null when there is no cached file and no download has
     * succeeded yet, and replaced as a whole on success.
     */
    private HashMap<String, String> mConfiguration;
    PublishingSDKAppInfo mAppInfo;
    private String mStore;
    private String mLanguage;
    private String mSdkVersion;
    private String mGameEngine;
    private String mOrientation;
    private boolean mConnectivity;
    /**
     * Comma-separated list sent as the type query parameter; empty until addConfigurationType is
     * called.
     */
    private String mConfigurationType;
    private PublishingSDKFileUtils mFileUtils;
    /**
     * Set by each qualifying onResume and cleared by the first notification, so delegates hear
     * once per fetch.
     */
    private boolean mNotifyDelegates;
    private List<ConfigurationFetcherDelegate> mConfigurationFetcherDelegates;
    private ConfigurationDelegate mDelegate;
    private Timer mTimer;
    /**
     * Parsed maps from getDictionary, keyed like mConfiguration; cleared on each successful
     * download so no stale map outlives its source.
     */
    private Map<String, Map<String, Object>> mDictionaries;
    /**
     * Set by onPaused and cleared by onResume; the receiver replays a pending update only while
     * this is false.
     */
    private boolean mInBG = false;
    private final Map<String, String> mConfigurationFetcherConfig;

    /**
     * mAppInfo and mFileUtils must be assigned before initConnectivityManager and
     * loadPreviousConfiguration, because both use them.
     */
    public ConfigurationFetcherImpl(PublishingSDKAppInfo appInfo, AppLifeCycleMgr lifeCycleMgr, String language, String store, Map<String, String> configurationFetcherConfig, String sdkVersion, String gameEngine, String orientation, ConfigurationDelegate delegate) {
        mStore = store;
        mAppInfo = appInfo;
        mLanguage = language;
        mOrientation = orientation;
        mSdkVersion = sdkVersion;
        mGameEngine = gameEngine;
        mConnectivity = Utils.isNetworkAvailable(mAppInfo.getActivity());
        mConfigurationType = "";
        mConfigurationFetcherConfig = configurationFetcherConfig;
        mFileUtils = new PublishingSDKFileUtils();
        mConfigurationFetcherDelegates = new ArrayList<>();
        mDictionaries = new HashMap<>();
        lifeCycleMgr.register(this);
        initConnectivityManager();
        mConfiguration = loadPreviousConfiguration();
        mDelegate = delegate;
    }

    /**
     * Returns null instead of throwing on malformed JSON, so callers test for null.
     */
    private JSONObject createJsonObject(String jsonString) {
        JSONObject value = null;
        try {
            value = new JSONObject(jsonString);
        } catch (JSONException e) {
            Log.e(TAG, "failed to parse json, exception: " + e.getMessage());
        }
        return value;
    }

    /**
     * Each value is written as a JSON string; an entry that fails to be put is logged and skipped,
     * and the rest are kept.
     */
    private String dictionaryToJson(Map<String, String> dictionary) {
        JSONObject jsonObject = new JSONObject();
        Iterator<Map.Entry<String, String>> it = dictionary.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<String, String> entry = it.next();
            try {
                jsonObject.put(entry.getKey(), entry.getValue());
            } catch (JSONException e) {
                Log.e(TAG, "dictionaryToJson to convert configuration to json, exception: " + e.getMessage());
            }
        }
        return jsonObject.toString();
    }

    /**
     * Gives "none" without network, otherwise "wifi", "mobile" or "unknown"; the value goes into
     * the request URL and into analytics extras.
     */
    private String getConnectionType(){
        if (Utils.isNetworkAvailable(mAppInfo.getActivity())) {
            if (Utils.isConnectedWifi(mAppInfo.getActivity())) {
                return "wifi";
            }
            else if (Utils.isConnectedMobile(mAppInfo.getActivity())) {
                return "mobile";
            }
            else {
                return "unknown";
            }
        }
        else {
            return "none";
        }
    }

    private void initConnectivityManager(){
        mAppInfo.getActivity().registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // onReceive runs on the main thread, and onResume downloads on the thread that
                // calls it, so the replay is started on a new thread.
                if (Utils.isNetworkAvailable(mAppInfo.getActivity())) {
                    mConnectivity = true;
                    if (mPendingUpdate != null && mInBG == false) {
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                onResume(mPendingUpdate);
                                mPendingUpdate = null;
                            }
                        }).start();
                    }
                }
                else {
                    // Makes the next qualifying onResume record a pending update instead of
                    // downloading.
                    mConnectivity = false;
                }
            }
        }, new IntentFilter("android.net.conn.CONNECTIVITY_CHANGE"));
    }

    /**
     * Copies each top-level member with getString, which turns nested objects into their JSON
     * text; getDictionary parses that text later. On false the dictionary may already hold some
     * entries.
     */
    private boolean jsonToDictionary(String jsonString, Map<String, String> dictionary) {
        JSONObject jsonObject = createJsonObject(jsonString);
        if (jsonObject != null) {
            Iterator<String> keys = jsonObject.keys();
            try {
                while (keys != null && keys.hasNext()) {
                    String key = keys.next();
                    String value;
                    try {
                        value = jsonObject.getString(key);
                    } catch (JSONException e) {
                        Log.e(TAG, "jsonToDictionary to parse json configuration to json, exception: " + e.getMessage());
                        return false;
                    }
                    dictionary.put(key, value);
                }
            }
            catch (NoSuchElementException e) {
                return false;
            }
        } else {
            return false;
        }
        return true;
    }

    private HashMap<String, String> loadPreviousConfiguration() {
        // The same path that saveConfiguration writes to.
        String previousConfiguration = mAppInfo.getCacheDir() + "/ttpsdk/" + CONFIGURATION_FILE_NAME;
        if (!mFileUtils.isFileExist(previousConfiguration)) {
            Log.d(TAG, "loadPreviousConfiguration previous config file not exist " + previousConfiguration);
            // Null here leaves mConfiguration null, so getString and getDictionary return null
            // until a download succeeds.
            return null;
        }
        String data = mFileUtils.getStringFromFile(previousConfiguration);
        if (data == null || data.isEmpty()) {
            Log.e(TAG, "loadPreviousConfiguration failed to read previous configuration file " +  previousConfiguration);
            return null;
        }
        Map<String, String> dictionary = new HashMap<String, String>();
        if (!jsonToDictionary(data, dictionary)) {
            Log.e(TAG, "loadPreviousConfiguration failed to parse previous configuration file %@" +  previousConfiguration);
            return null;
        }
        return (HashMap<String, String>) dictionary;
    }

    private boolean loadServerConfiguration(HashMap<String, String> configuration) {
        String gameId = mAppInfo.getAppId();
        String bucket = null;
        String configPath = null;
        String serverDomain = null;
        if (mConfigurationFetcherConfig != null) {
            bucket = mConfigurationFetcherConfig.get(CONFIG_KEY_BUCKET);
            configPath = mConfigurationFetcherConfig.get(CONFIG_KEY_CONFIG_PATH);
            serverDomain = mConfigurationFetcherConfig.get(CONFIG_KEY_SERVER_DOMAIN);
        }
        if (serverDomain == null || serverDomain.isEmpty()) {
            serverDomain = DEFAULT_SERVER_DOMAIN;
        }
        String connectionType = getConnectionType();
        HttpConnector httpConnector = new HttpConnector(null);
        StringBuilder urlBuilder = new StringBuilder();
        urlBuilder.append("https://").append(serverDomain).
                append("/remote-config/v3/").append(mStore).append("/").append(gameId).
                append("?language=").append(mLanguage).append("&type=").append(mConfigurationType).
                append("&psdkVersion=").append(ServiceManager.PSDK_VERSION_VALUE).append("&sdkVersion=").append(mSdkVersion).
                append("&manufacturer=").append(Build.MANUFACTURER).
                append("&deviceModel=").append(Build.MODEL).
                append("&os=").append("Android").
                append("&osVersion=").append(Build.VERSION.RELEASE).
                append("&orientation=").append(mOrientation).
                append("&connectionType=").append(connectionType);

        // Optional parameters are appended only when non-empty.
        if (configPath != null && !configPath.isEmpty()) {
            urlBuilder.append("&configPath=").append(configPath);
        }
        if (bucket != null && !bucket.isEmpty()) {
            urlBuilder.append("&bucket=").append(bucket);
        }
        if (mGameEngine != null && !mGameEngine.isEmpty()) {
            urlBuilder.append("&gameEngine=").append(mGameEngine);
        }

        // Values are appended unencoded; only spaces are escaped, so a model "Pixel 7" is sent as
        // "Pixel%207".
        replaceAll(urlBuilder, " ", "%20");

        String data = httpConnector.startDownload(urlBuilder.toString());
        if (data == null) {
            Log.e(TAG, "BannersConfiguration loadServerConfiguration failed to download configuration from server, url: %s" + urlBuilder.toString());
            return false;
        }
        if (!jsonToDictionary(data, configuration)) {
            return false;
        }
        // Parsed maps belong to the old configuration; without clearing, getDictionary would keep
        // returning them after onResume swaps in the new one.
        mDictionaries.clear();
        saveConfiguration(configuration);
        return true;
    }

    /**
     * Called from the timer thread and from the thread running onResume; the lock and flag make
     * the first caller notify and the second skip.
     */
    private void notifyOnConfigurationFetched(boolean success) {
        synchronized(this) {
            if (mNotifyDelegates) {
                mNotifyDelegates = false;
                for (ConfigurationFetcherDelegate delegate : mConfigurationFetcherDelegates) {
                    // A timeout still reports true when a cached configuration exists, so
                    // delegates learn that values are usable, not that this download succeeded.
                    delegate.onConfigurationFetched(success ||  mConfiguration != null);
                }
                if (mDelegate != null) {
                    mDelegate.onConfigurationLoaded();
                }
                // Cancels the pending timeout once delegates have been told.
                if (mTimer != null) {
                    mTimer.cancel();
                    mTimer = null;
                }
            }
        }
    }

    /**
     * Index moves past the inserted text so it is not scanned again; for example, "a b" with " "
     * and "%20" becomes "a%20b" after one replacement.
     */
    public static void replaceAll(StringBuilder source, String toReplace, String replacement) {
        int index = source.indexOf( toReplace );
        while( index != -1 )
        {
            source.replace( index, index + toReplace.length(), replacement );
            index += replacement.length(); // Move to the end of the replacement
            index = source.indexOf( toReplace, index );
        }
    }

    /**
     * Runs 5000 ms later on its own Timer thread; the old file is removed before the write, and a
     * failed write is only logged.
     */
    private void saveConfiguration(final HashMap<String, String> newConfiguration) {
        Timer timer = new Timer();
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                String base_path = mAppInfo.getCacheDir() + "/ttpsdk";
                mFileUtils.makeDir(base_path);
                String path = base_path + "/" + CONFIGURATION_FILE_NAME;
                mFileUtils.removeFile(path);
                if (!mFileUtils.saveStringToFile(path, dictionaryToJson(newConfiguration))) {
                    Log.e(TAG, "saveConfiguration failed to save configuration to file");
                }
            }
        }, 5000);
    }

    /**
     * time is in whole seconds; bins are upper bounds, so 0 gives "1", 4 gives "5", 7 gives "5-10"
     * and 20 gives "15+".
     */
    private void sendAnalytics(long time) {
        String binValue;
        if (time < 1) {
            binValue = "1";
        } else if (time < 2) {
            binValue = "2";
        } else if (time < 3) {
            binValue = "3";
        } else if (time < 4) {
            binValue = "4";
        } else if (time < 5) {
            binValue = "5";
        } else if (time < 10) {
            binValue = "5-10";
        } else if (time < 15) {
            binValue = "10-15";
        } else {
            binValue = "15+";
        }
        String connectionType = getConnectionType();
        try {
            JSONObject extras = new JSONObject();
            extras.put("Time", binValue);
            extras.put("Connection", connectionType);
            extras.put("OS", Build.VERSION.RELEASE);
            extras.put("Device model", Build.MODEL);
            ServiceManager.instance().getAnalytics().logEvent(3, "ConfigurationFetcher time to report", extras, false);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Reads logLevel from the "global" section; only an Integer is accepted, so a string such as
     * "2" or a missing section sets the level to None.
     */
    private void updateLogLevel() {
        Map<String, Object> dictionary = getDictionary(CONFIG_GLOBAL);
        int logLevel = -1;
        if (dictionary != null) {
            Object logLevelObj = dictionary.get(CONFIG_LOG_LEVEL);
            if (logLevelObj != null && logLevelObj instanceof Integer) {
                logLevel = (int) logLevelObj;
            }
        }
        if (logLevel != -1) {
            ServiceManager.instance().setLogLevel(logLevel);
        }
        else {
            ServiceManager.instance().setLogLevel(PublishingSDKAppLogger.None);
        }
    }

    // Configuration fetcher

    @Override
    public void addConfigurationType(String configurationType) {
        // Builds a comma-separated list; "a" then "b" gives "a,b". Duplicates are not filtered
        // out.
        if (mConfigurationType.isEmpty()) {
            mConfigurationType = configurationType;
        }
        else {
            mConfigurationType += "," + configurationType;
        }
    }

    /**
     * Parses the string stored under key as a JSON object on first use and caches the map; nested
     * values stay JSONObject or JSONArray. Returns null when there is no configuration, the key is
     * absent or the text does not parse.
     */
    @Override
    public Map<String, Object> getDictionary(String key) {
        if (mConfiguration != null) {
            Map<String, Object> dictionary = mDictionaries.get(key);
            if (dictionary != null) {
                return dictionary;
            }
            String jsonString = mConfiguration.get(key);
            if (jsonString != null) {
                try {
                    JSONObject jsonObject = new JSONObject(jsonString);
                    // Callers share the cached map instance across calls.
                    if (jsonObject != null) {
                        dictionary = new HashMap<String, Object>();
                        Iterator<String> iter = jsonObject.keys();
                        while (iter.hasNext()) {
                            String dictKey = iter.next();
                            dictionary.put(dictKey, jsonObject.get(dictKey));
                        }
                        mDictionaries.put(key, dictionary);
                        return dictionary;
                    }
                } catch (JSONException e) {
                    Log.e(TAG, "failed to parse dictionary, exception: " + e.getMessage());
                }
            }
        }
        return null;
    }

    @Override
    public String getString(String key) {
        // Returns the raw stored text, which is JSON for nested sections.
        String result = null;
        if (mConfiguration != null) {
            result = mConfiguration.get(key);
        }
        return result;
    }

    // AppLifeCycleDelegate

    @Override
    public void onPaused(){
        mInBG = true;
    }

    /**
     * Fetches on a new session or restart, or on a plain resume when one of those was recorded as
     * pending. For example, a new session while offline stores NEW_SESSION, and a later resume
     * while online fetches.
     */
    @Override
    public void onResume(AppLifeCycleResumeState resumeState) {
        mInBG = false;
        if (resumeState == AppLifeCycleResumeState.ALCRS_NEW_SESSION ||
                resumeState == AppLifeCycleResumeState.ALCRS_RESTART_APP ||
                (resumeState == AppLifeCycleResumeState.ALCRS_RESUME && mPendingUpdate != null &&
                (mPendingUpdate == AppLifeCycleResumeState.ALCRS_NEW_SESSION || mPendingUpdate == AppLifeCycleResumeState.ALCRS_RESTART_APP))) {
            mNotifyDelegates = true;
            HashMap<String, String> newConfiguration = new HashMap<>();
            boolean success = false;
            String connectionType = getConnectionType();

            try {
                JSONObject extras = new JSONObject();
                extras.put("Online Connection Status", connectionType);
                // Pattern gives weekday and hour, e.g. "Monday : 14".
                DateFormat times = new SimpleDateFormat("EEEE : HH", Locale.US);
                extras.put("Local Time", times.format(new Date()));
                ServiceManager.instance().getAnalytics().logEvent(3, "PSDK On Session Start", extras, false);
            } catch (JSONException e) {
                e.printStackTrace();
            }

            // Timeout is 4000 ms online and 100 ms offline, so delegates are notified promptly
            // when no download will be tried.
            mTimer = new Timer();
            mTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    notifyOnConfigurationFetched(false);
                }
            }, (mConnectivity ? 4000 : 100));

            if (mConnectivity) {
                // Cleared before downloading so the receiver does not replay this update; the
                // download runs on the calling thread.
                mPendingUpdate = null;
                // Seconds are taken from millisecond time, so sendAnalytics receives whole
                // seconds.
                long start = new Date().getTime() / 1000;
                success = loadServerConfiguration(newConfiguration);
                long end = new Date().getTime() / 1000;
                sendAnalytics(end - start);
            }
            else {
                // Keeps the first pending state, so a later state does not replace a recorded new
                // session or restart.
                if (mPendingUpdate == null) {
                    mPendingUpdate = resumeState;
                }
            }
            // On failure mConfiguration stays as it was, and the timer sends the notification.
            if (success) {
                mConfiguration = newConfiguration;
                notifyOnConfigurationFetched(success);
                // Runs after the swap so it reads the new "global" section.
                updateLogLevel();
            }
        }
    }

    @Override
    public void addConfigurationFetcherDelegate(ConfigurationFetcherDelegate delegate) {
        // No duplicate check; a delegate added after a notification hears only the next fetch.
        mConfigurationFetcherDelegates.add(delegate);
    }

    // Language

    @Override
    public void setLanguage(String language) {
        // Affects only the next download URL.
        mLanguage = language;
    }
}
