/*
 * Builds and holds the single set of SDK services for an app. It reads a psdk.json configuration
 * and turns each enabled section into a small params holder, then creates each service
 * implementation by class name through reflection and hands the results out through getters.
 * Start-up runs in a fixed order: the static delegate setters first, then start or unityStart,
 * which parses the JSON, creates the singleton from the global section, runs the setup methods
 * that fill params, and finally calls wire. wire builds the shared DelegateSyncMgr,
 * AppLifeCycleMgr and time manager before it creates any service. Shared state lives in static
 * fields: the singleton, the app delegates, the banner layout, the local storage and the
 * per-module DexClassLoaders.
 */
package com.privotec.publishingsdk.core;

import android.app.Activity;
import android.content.Context;
import android.content.res.AssetManager;
import android.util.Log;
import android.util.Pair;
import android.view.ViewGroup;

import com.privotec.publishingsdk.core.utils.ConfigurationFetcherHelper;
import com.privotec.publishingsdk.core.utils.LocalStorage;
import com.privotec.publishingsdk.core.utils.LocationInternalDelegate;
import com.privotec.publishingsdk.core.utils.PSDKTimeManager;
import com.privotec.publishingsdk.core.utils.PublishingSDKAppLogger;
import com.privotec.publishingsdk.core.utils.PublishingSDKFileUtils;
import com.privotec.publishingsdk.core.utils.Utils;
import com.privotec.publishingsdk.services.AnalyticsDelegate;
import com.privotec.publishingsdk.services.AppShelfService;
import com.privotec.publishingsdk.services.AppsFlyer;
import com.privotec.publishingsdk.services.Banners;
import com.privotec.publishingsdk.services.BannersDelegate;
import com.privotec.publishingsdk.services.ConfigurationDelegate;
import com.privotec.publishingsdk.services.ConfigurationFetcher;
import com.privotec.publishingsdk.services.DynamicAppExpansion;
import com.privotec.publishingsdk.services.DynamicAppExpansionDelegate;
import com.privotec.publishingsdk.services.ExternalConfigurationService;
import com.privotec.publishingsdk.services.GameLevelData;
import com.privotec.publishingsdk.services.LocationMgr;
import com.privotec.publishingsdk.services.LocationMgrDelegate;
import com.privotec.publishingsdk.services.RewardedAdsDelegate;
import com.privotec.publishingsdk.services.RewardedAdsService;
import com.privotec.publishingsdk.services.RuntimeConfig;
import com.privotec.publishingsdk.services.SocialGameDelegate;
import com.privotec.publishingsdk.services.SocialGameService;
import com.privotec.publishingsdk.services.Splash;
import com.privotec.publishingsdk.services.SplashDelegate;
import com.privotec.publishingsdk.services.WebViewDelegate;
import com.privotec.publishingsdk.services.YouTubeWebView;
import com.privotec.publishingsdk.services.YouTubeWebViewDelegate;

import dalvik.system.DexClassLoader;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Singleton coordinator with a protected constructor, so the instance normally comes from the
 * private setup path and is reached afterwards through instance(). Most state is per instance, but
 * the delegates, banner layout, local storage and class loaders are static so they can be set or
 * reused before and across instances.
 */
public class ServiceManager {
    /**
     * Top-level keys of psdk.json. Each setup method checks its key with has and reads the section
     * with getJSONObject, so a missing key leaves that service unconfigured and gives no error.
     */
    private static final String PSDK_SERVICE_PARAM_CONFIGURATION_FETCHER = "configurationFetcher";
    private static final String PSDK_SERVICE_PARAM_ANALYTICS = "analytics";
    private static final String PSDK_SERVICE_PARAM_SPLASH = "splash";
    private static final String PSDK_SERVICE_PARAM_BANNERS = "banners";
    private static final String PSDK_SERVICE_PARAM_APPSFLYER = "appsFlyer";

    private static final String PSDK_SERVICE_PARAM_DYNAMIC_APP_EXPANSION = "dynamicAppExpansion";
    /**
     * Required section: createServiceManager refuses to build the instance without it, and it must
     * hold store, orientation and, unless a language is passed in, language.
     */
    private static final String PSDK_SERVICE_PARAM_GLOBAL = "global";
    private static final String PSDK_SERVICE_PARAM_SOCIALGAME = "socialGame";
    private static final String PSDK_SERVICE_PARAM_REWARDEDADS = "rewardedAds";
    private static final String PSDK_SERVICE_PARAM_RUNTIME_CONFIG = "runtimeConfig";

    private static final String PSDK_SERVICE_PARAM_GAME_LEVEL_DATA = "gameLevelData";
    private static final String PSDK_SERVICE_PARAM_LOCATION_MGR = "locationMgr";
    private static final String PSDK_SERVICE_PARAM_APP_SHELF = "appShelf";
    private static final String PSDK_SERVICE_PARAM_CHARTBOOST = "chartboost";
    private static final String PSDK_SERVICE_PARAM_INTERSTITIAL = "interstitial";
    private static final String PSDK_SERVICE_PARAM_PROMOTIONPAGE = "promotionPage";
    /**
     * Read by setupConfigurationFetcher from the top level of psdk.json and stored next to the
     * fetcher config, not as a service of its own.
     */
    private static final String PSDK_SERVICE_PARAM_EXT_CONFIGURATION = "externalConfiguration";
    /**
     * Used only by setupReferrals; its trackingId becomes the second argument of the Referrals
     * constructor.
     */
    private static final String PSDK_SERVICE_PARAM_REFERRALS = "referrals";
    private static final String TAG = ServiceManager.class.getSimpleName();

    /**
     * Module classes are loaded through per-module DexClassLoaders built from assets only when
     * this is true and debugMode is false; otherwise every lookup goes through Class.forName on
     * the app's own class path. Each create method tests this same pair of conditions before
     * building a loader.
     */
    private static final Boolean MULTI_DEX_SUPPORT = false;
    /**
     * Static so a loader built once stays in use for later calls and later instances; each create
     * method builds its loader only while the field is still null.
     */
    private static DexClassLoader mReferralsDexClassLoader;

    /**
     * Makes wire idempotent: it is set on entry, so a second wire on the same instance returns
     * true without creating services again.
     */
    private boolean mWired;

    /**
     * One loader per module dex. The monetization_banners loader is shared by location manager,
     * banners, chartboost, app shelf, interstitial, addSourceToLocationMgr, purchaseAd and
     * loadAdProviderClass; the rtc_gld loader is shared by runtime config and game level data.
     */
    private static DexClassLoader mAnalyticsDexClassLoader;
    private static DexClassLoader mSplashDexClassLoader;
    private static DexClassLoader mMonetizationBannersDexClassLoader;
    private static DexClassLoader mAppsFlyerDexClassLoader;
    private static DexClassLoader mSocialGameDexClassLoader;
    private static DexClassLoader mRuntimeConfigGameLevelDataDexClassLoader;
    private static DexClassLoader mConfigurationFetcherDexClassLoader;
    private static DexClassLoader mYoutubeDexClassLoader;
    private static DexClassLoader mDynamicAppExpansionDexClassLoader;
    private static DexClassLoader mRewardedAdsDexClassLoader;

    /**
     * Static, yet assigned in the constructor, so each new instance replaces it. setup writes the
     * psdkFirstInstall flag here and setupAnalytics reads it back.
     */
    private static LocalStorage mLocalStorage;

    /**
     * Extends RuntimeConfigParams so wire can pass it straight to createRuntimeConfig;
     * localBaseDir is the extra value handed to the game level data init method.
     */
    private class GameLevelDataParams extends RuntimeConfigParams {
        private String localBaseDir;
    }

    /**
     * Holds the rewardedAds section map after setupRewardedAdsDelegate has added store and
     * appVersion to it; passed whole to the rewarded ads constructor.
     */
    private class RewardedAdsParams {
        private Map<String, Object> keys;
    }

    /**
     * Two sub-maps of the socialGame section, read from leaderboardsIds and achievementsIds,
     * passed in that order to the social game constructor.
     */
    private class SocialGameParams {
        private Map<String, Object> mLeaderboard;
        private Map<String, Object> mAchievement;
    }

    /**
     * Whole dynamicAppExpansion section as a map; also the source that
     * getDynamicAppExpansionContentMap reads expansions from.
     */
    private class DynamicAppExpansionParams {
        Map<String, Object> config;
    }

    /**
     * key comes from appsFlyerKey; enablePurchaseTracking defaults to true when the section does
     * not set it.
     */
    private class AppsFlyerParams {
        String key;

        public boolean enablePurchaseTracking;
    }

    /**
     * Whole banners section map, passed unchanged to the banners constructor.
     */
    private class BannersParams {
        Map<String, Object> config;
    }

    /**
     * domain is given to the HttpConnector built in createRuntimeConfig; timeout is already capped
     * at psdkReadyTimeout, and is -1 when the section has no timeout.
     */
    private class RuntimeConfigParams {
        protected String domain;
        protected long timeout;
    }

    /**
     * config comes from the configurationFetcher section; extConfig from the top-level
     * externalConfiguration section and stays null when that section is absent, in which case the
     * ExternalConfiguration constructor receives null.
     */
    private class ConfigurationFetcherParams {
        Map<String, Object> config;
        Map<String, Object> extConfig;
    }

    /**
     * Analytics section map plus store, gamePlatformVersion, psdkLang and
     * isFirstSessionAfterInstall added by setupAnalytics.
     */
    private class AnalyticsParams {
        Map<String, Object> config;
    }

    private class LocationMgrParams {
        Map<String, Object> config;
    }

    /**
     * The next four holders each keep a whole section map; they are filled only when the location
     * manager is also included, because their services register with it.
     */
    private class AppShelfParams {
        private Map<String, Object> config;
    }

    /**
     * Also gains store and orientation from the global values in setupPromotionPageService.
     */
    private class PromotionPageParams {
        private Map<String, Object> config;
    }

    private class ChartboostParams {
        Map<String, Object> config;
    }

    private class InterstitialParams {
        Map<String, Object> config;
    }

    /**
     * Ordered pairs of image path and display time already multiplied by 1000; setupSplash
     * guarantees at least one entry.
     */
    private class SplashParams {
        List<Pair<String, Long>> splashScreens;
    }

    private class ReferralsParams {
        String trackingId;
    }

    /**
     * Values from the global section shared by most services, built once per instance from the map
     * that createServiceManager assembles. psdkReadyTimeout and appInfo are public because other
     * members read them directly.
     */
    protected class GlobalParams {
        private Activity activity;
        private String store;
        private String language;
        private String orientation;
        private long sessionTime;
        private long restartTime;
        public long psdkReadyTimeout;
        private String sdkVersion;
        private String gameEngine;
        public PublishingSDKAppInfo appInfo;
        private boolean debugMode;

        /**
         * Each key is read through ConfigurationFetcherHelper; the three timing values fall back
         * to the AppLifeCycleMgr defaults when the map lacks them, while string values are taken
         * as the helper returns them.
         */
        public GlobalParams(Activity activity, Map<String, Object> params){
           this.activity = activity;
            ConfigurationFetcherHelper fetcherHelper = new ConfigurationFetcherHelper(params, null, null);

            this.store = fetcherHelper.getString("store");
            this.language = fetcherHelper.getString("language");
            this.orientation = fetcherHelper.getString("orientation");
            this.sessionTime = fetcherHelper.getLong("sessionTime", AppLifeCycleMgr.DEFAULT_SESSION_TIME);
            this.restartTime = fetcherHelper.getLong("restartTime", AppLifeCycleMgr.DEFAULT_RESTART_TIME);
            this.psdkReadyTimeout = fetcherHelper.getLong("psdkReadyTimeout", AppLifeCycleMgr.DEFAULT_PSDK_READY_TIMEOUT);
            this.sdkVersion = fetcherHelper.getString("sdkVersion");
            this.gameEngine = fetcherHelper.getString("gameEngine");
            // Wraps the activity; most services get this object instead of the raw activity, and
            // it also supplies the cache dir and app version used during setup.
            this.appInfo = new PublishingSDKAppInfo(activity);
        }
    }

    /**
     * Reads the expansions dictionary from the dynamicAppExpansion config and raw-casts it to
     * Map<String, String>. The params object is dereferenced directly, so this may only be called
     * after setup accepted that section.
     */
    public Map<String, String> getDynamicAppExpansionContentMap() {
        return (Map) new ConfigurationFetcherHelper(mDynamicAppExpansionParams.config, null, null).getDictionary("expansions");
    }

    /**
     * App-supplied callbacks, static so they can be set before start creates the instance. Several
     * setup methods check them while parsing, and wire copies them into DelegateSyncMgr, so a
     * delegate set after start affects neither which services are built nor what they receive.
     */
    private static ViewGroup mBannersLayout;
    private static BannersDelegate mBannersDelegate;
    private static ConfigurationDelegate mConfigurationDelegate;
    private static DynamicAppExpansionDelegate mDynamicAppExpansionDelegate;
    private static WebViewDelegate mWebViewDelegate;
    private static RewardedAdsDelegate mRewardedAdsDelegate;
    private static SocialGameDelegate mSocialGameDelegate;
    private static AnalyticsDelegate mAnalyticsDelegate;
    private static LocationMgrDelegate mLocationMgrDelegate;
    private static SplashDelegate mSplashDelegate;

    /**
     * PSDK_VERSION_VALUE is logged once on each full setup.
     */
    public static final String PSDK_VERSION_KEY = "psdk_version";
    public static final String PSDK_VERSION_VALUE = "3.1.0";

    /**
     * Filled in the constructor and read by nearly every setup and create method; setLanguage is
     * the only member here that changes a value afterwards.
     */
    protected GlobalParams mGlobalParams;
    /**
     * Each params field stays null until its setup method accepts the section. wire creates a
     * service only for non-null params, and each setup method fills its field only while it is
     * still null, so if setup runs again on the same instance the first parsed configuration is
     * kept.
     */
    private BannersParams mBannersParams;
    private ConfigurationFetcherParams mConfigurationFetcherParams;
    private LocationMgrParams mLocationMgrParams;
    private AppShelfParams mAppShelfParams;
    private PromotionPageParams mPromotionPageParams;
    private ChartboostParams mChartboostParams;
    private InterstitialParams mInterstitialParams;
    private RewardedAdsParams mRewardedAdsParams;
    private SocialGameParams mSocialGameParams;
    private RuntimeConfigParams mRuntimeConfigParams;
    private GameLevelDataParams mGameLevelDataParams;
    private DynamicAppExpansionParams mDynamicAppExpansionParams;
    private AnalyticsParams mAnalyticsParams;
    private SplashParams mSplashParams;

    private AppsFlyerParams mAppsFlyerParams;
    private ReferralsParams mReferralsParams;
    
    /**
     * Service objects created by wire. Any of them stays null when its section was disabled or
     * when wire failed before reaching it; getAnalytics and getAnalyticsExt replace a null with a
     * stub, the other getters return the null.
     */
    private Analytics mAnalytics;
    private AnalyticsExt mAnalyticsExt;
    private AppsFlyer mAppsFlyer;
    private Splash mSplash;
    private Banners mBanners;
    private AppShelfService mAppShelfService;
    private RewardedAdsService mRewardedAdsService;
    private SocialGameService mSocialGameService;
    private RuntimeConfig mRuntimeConfig;
    private GameLevelData mGameLevelData;
    private DynamicAppExpansion mDynamicAppExpansion;

    protected ConfigurationFetcher mConfigurationFetcher;
    /**
     * Created lazily by addYouTubeViewToService the first time a YouTube view is added, not by
     * wire.
     */
    private YouTubeWebView mYouTubeService;
    private ExternalConfigurationService mExtConfiguration;
    /**
     * Lifecycle hub created first in wire; the time manager, logger, analytics and chartboost are
     * registered with it, and most services get it through their constructors.
     */
    private AppLifeCycleMgr mAppLifeCycleMgr;
    private PSDKTimeManager mPsdkTimeManager;
    /**
     * Wraps the startup delegate and the static app delegates; services get this object wherever
     * their constructors declare a delegate type, except analytics, splash and app shelf, which
     * receive the raw delegates.
     */
    private DelegateSyncMgr mDelegateSyncMgr;
    private LocationMgr mLocationMgr;
    protected PublishingSDKAppLogger mLogger;
    /**
     * Singleton set by setup(Activity, Map) and cleared only by onDestroy.
     */
    protected static ServiceManager mServiceManager = null;

    /**
     * GlobalParams is built before LocalStorage because the storage needs the activity that
     * GlobalParams holds. The static mLocalStorage is replaced on every construction.
     */
    protected ServiceManager(Activity activity, Map<String, Object> params)
    {
        this.mWired = false;
        mGlobalParams = new GlobalParams(activity, params);

        mLocalStorage = new LocalStorage(mGlobalParams.activity);
    }

    /**
     * Each of these setters only stores the delegate in a static field; call them before start,
     * since setup and wire read them then.
     */
    public static void setAnalyticsDelegate(AnalyticsDelegate analyticsDelegate) {
        mAnalyticsDelegate = analyticsDelegate;
    }

    /**
     * Both the layout and the delegate must be non-null for setupBanners to accept the banners
     * section. unityStart can fill a missing layout from the activity content view when the
     * delegate is set.
     */
    public static void setBannersDelegateAndLayout(ViewGroup bannersLayout, BannersDelegate bannersDelegate) {
        mBannersLayout = bannersLayout;
        mBannersDelegate = bannersDelegate;
    }

    public static void setConfigurationDelegate(ConfigurationDelegate configurationDelegate) {
        mConfigurationDelegate = configurationDelegate;
    }

    /**
     * Must be set before start: setupDynamicAppExpansion ignores the section while this is null.
     */
    public static void setDynamicAppExpansionDelegate(DynamicAppExpansionDelegate dynamicAppExpansionDelegate) {
        mDynamicAppExpansionDelegate = dynamicAppExpansionDelegate;
    }

    /**
     * Must be set before start: without it isLocationMgrServiceIncluded is false, which also
     * blocks the app shelf, interstitial, chartboost and promotion page sections.
     */
    public static void setLocationMgrDelegate(LocationMgrDelegate locationMgrDelegate) {
        mLocationMgrDelegate = locationMgrDelegate;
    }

    /**
     * Must be set before start: setupRewardedAdsDelegate returns at once while this is null.
     */
    public static void setRewardedAdsDelegate(RewardedAdsDelegate rewardedAdsDelegate) {
        mRewardedAdsDelegate = rewardedAdsDelegate;
    }

    /**
     * Must be set before start: setupSocialGameService returns at once while this is null.
     */
    public static void setSocialGameDelegate(SocialGameDelegate socialGameDelegate) {
        mSocialGameDelegate = socialGameDelegate;
    }

    public static void setSplashDelegate(SplashDelegate splashDelegate) {
        mSplashDelegate = splashDelegate;
    }

    public static void setWebViewDelegate(WebViewDelegate webViewDelegate) {
        mWebViewDelegate = webViewDelegate;
    }

    /**
     * Resolves an ad provider class through the monetization_banners loader when multi-dex loading
     * is active, otherwise through Class.forName; ClassNotFoundException reaches the caller either
     * way.
     */
    public Class<?> loadAdProviderClass(String clsName) throws ClassNotFoundException  {
        if (MULTI_DEX_SUPPORT && !mGlobalParams.debugMode) {
            return mMonetizationBannersDexClassLoader.loadClass(clsName);
        }
        return  Class.forName(clsName);
    }

    /**
     * Null until wire runs, since wire creates the time manager.
     */
    public PSDKTimeManager getPsdkTimeManager() {
        return this.mPsdkTimeManager;
    }

    /**
     * No-op Analytics that getAnalytics substitutes when no real implementation was created, so
     * callers can log without null checks; requestEngagement always reports false.
     */
    public class AnalyticsFake implements Analytics {

        @Override
        public void logEvent(long agentFlags, String name, JSONObject parameters, boolean timed) {

        }

        @Override
        public void logEvent(String name, Map<String, String> parameters, boolean timed) {

        }

        @Override
        public void logComplexEvent(String name, JSONObject parameters) {

        }

        @Override
        public void endLogEvent(String eventName, Object flurryEvent) {

        }

        @Override
        public void reportPurchase(String price, String currency, String productId) {

        }

        @Override
        public boolean requestEngagement(String engagement, JSONObject metaData) {
            return false;
        }
    }

    /**
     * Stub that getAnalyticsExt substitutes: no active session, and null for the key and customer
     * user id.
     */
    public class AnalyticsExtFake implements AnalyticsExt {

        @Override
        public boolean isFlurrySessionActive() {
            return false;
        }

        @Override
        public String getFlurryAPIKey() {
            return null;
        }

        @Override
        public String getCustomerUserId() {
            return null;
        }
    }

    /**
     * Returns the singleton without creating it. Before a successful start, or after onDestroy, it
     * logs an error and returns null, so callers must have started the SDK first.
     */
    static public ServiceManager instance() {
        if ( null == mServiceManager)
        {
            Log.e(TAG, "critical error - service manager instance is null. Most likely result in unhandled NullPointerException.");
        }

        return mServiceManager;
    }

    /**
     * Creates the singleton only on the first call; later calls return the existing instance and
     * ignore the new params, so starting again cannot change the global values.
     */
    private static ServiceManager setup(Activity activity, Map<String, Object> params)
    {
        if (mServiceManager == null)
        {
            mServiceManager = new ServiceManager(activity, params);
        }

        return mServiceManager;
    }

    /**
     * Full start sequence: parse the JSON, create the instance from the global section, record the
     * first-install flag, fill the params for each section, then wire. Returns null on a JSON
     * parse error, a missing required global value or a wire failure.
     */
    private static ServiceManager setup(String psdkJson, Activity activity, StartupDelegate delegate, String language)
    {
        try
        {
            JSONObject psdkJsonObject = new JSONObject(psdkJson);
            // False means a required global value was missing; the reason has already been logged.
            if (!createServiceManager(psdkJsonObject, activity, language))
            {
                return null;
            }
            // The flag is true only on the run that first writes the key. Example: a fresh install
            // has no key, so it is stored as true; on the next launch the key exists and it is
            // overwritten with false. This must run before setupAnalytics, which reads it.
            if (!mLocalStorage.hasKey("psdkFirstInstall"))
            {
                mLocalStorage.setBoolean("psdkFirstInstall", true);
            }
            else
            {
                mLocalStorage.setBoolean("psdkFirstInstall", false);
            }
            Log.i(TAG, "PSDK VERSION " + PSDK_VERSION_VALUE);
            // setupConfigurationFetcher must run first: the analytics, location manager, banners,
            // rewarded ads, social game and appsFlyer setups throw a RuntimeException when
            // mConfigurationFetcherParams is still null at their check.
            mServiceManager.setupConfigurationFetcher(psdkJsonObject);
            mServiceManager.setupAnalytics(psdkJsonObject);
            mServiceManager.setupLocationMgrService(psdkJsonObject);
            mServiceManager.setupAppShelfService(psdkJsonObject);
            mServiceManager.setupInterstitialService(psdkJsonObject);
            mServiceManager.setupChartboostService(psdkJsonObject);
            mServiceManager.setupPromotionPageService(psdkJsonObject);
            mServiceManager.setupRewardedAdsDelegate(psdkJsonObject);
            mServiceManager.setupSocialGameService(psdkJsonObject);
            mServiceManager.setupSplash(psdkJsonObject);
            mServiceManager.setupRuntimeConfig(psdkJsonObject);
            mServiceManager.setupGameLevelData(psdkJsonObject);
            mServiceManager.setupBanners(psdkJsonObject);
            mServiceManager.setupAppsFlyer(psdkJsonObject);
            mServiceManager.setupReferrals(psdkJsonObject);
            mServiceManager.setupDynamicAppExpansion(psdkJsonObject);
        }
        catch (JSONException e)
        {
            Log.e(TAG, "failed to parse the file psdk.json, exception: " + e.getMessage());
            return null;
        }

        // Runs after parsing completes; any exception while creating a service makes wire return
        // false, and the caller then gets null instead of the partly wired instance.
        if (!mServiceManager.wire(delegate))
        {
            return null;
        }
        return mServiceManager;
    }

    /**
     * Accepts the analytics section only when it is present and its included flag is true. The
     * configuration fetcher check runs before the included flag is read, so a present but disabled
     * analytics section still throws when configurationFetcher is absent.
     */
    private void setupAnalytics(JSONObject psdkJsonObject) {
        if (!psdkJsonObject.has(PSDK_SERVICE_PARAM_ANALYTICS)) {
            Log.d(TAG, "do not setup Analytics, psdk do not contain the key analytics");
            return;
        }

        if (mConfigurationFetcherParams == null) {
            throw new RuntimeException("Invalid configuration, ConfigurationFetcher is disabled and Analytics is depended on it");
        }

        try
        {
            JSONObject analyticObject = psdkJsonObject.getJSONObject(PSDK_SERVICE_PARAM_ANALYTICS);

            if (!isServiceIncluded(analyticObject)) {
                Log.d(TAG, "Analytics is disabled");
                return;
            }

            // The config map is built once and enriched with the global store, sdkVersion (as
            // gamePlatformVersion) and language (as psdkLang), plus the first-session flag worked
            // out below.
            if (mAnalyticsParams == null) {
                mAnalyticsParams = new AnalyticsParams();

                ConfigurationFetcherHelper fetcherHelper = new ConfigurationFetcherHelper(analyticObject, null, null);

                mAnalyticsParams.config = fetcherHelper.getMap();
                mAnalyticsParams.config.put("store", mGlobalParams.store);
                mAnalyticsParams.config.put("gamePlatformVersion", mGlobalParams.sdkVersion);
                mAnalyticsParams.config.put("psdkLang", mGlobalParams.language);
                // Defaults to true when the key is absent; setup writes the key before this method
                // runs.
                boolean storedPsdkFirstInstallFlag = mLocalStorage.getBoolean("psdkFirstInstall", true);

                // A configuration.json cached under the app cache dir shows that an earlier
                // session already fetched config, so it overrides the stored flag. Example: flag
                // true and file present gives false; flag true and no file gives true; flag false
                // gives false either way.
                String configPath = mGlobalParams.appInfo.getCacheDir() + "/ttpsdk/configuration.json";
                boolean isFirstSessionAfterInstall;
                PublishingSDKFileUtils fileUtils = new PublishingSDKFileUtils();
                if (fileUtils.isFileExist(configPath)){
                    isFirstSessionAfterInstall = false;
                } else {
                    isFirstSessionAfterInstall = storedPsdkFirstInstallFlag;
                }
                mAnalyticsParams.config.put("isFirstSessionAfterInstall", isFirstSessionAfterInstall);
            }
        }
        catch (JSONException e)
        {
            Log.e(TAG, "failed to parse analytics config - " + e.toString());
        }
    }
    /**
     * Reads the runtimeConfig section. wire uses these params only when no gameLevelData params
     * exist, because the game level data path builds the runtime config itself.
     */
    private void setupRuntimeConfig(JSONObject psdkJsonObject) {

        if (!psdkJsonObject.has(PSDK_SERVICE_PARAM_RUNTIME_CONFIG))
            return;

        try
        {
            JSONObject runtimeConfigObject = psdkJsonObject.getJSONObject(PSDK_SERVICE_PARAM_RUNTIME_CONFIG);

            if (!isServiceIncluded(runtimeConfigObject)) {
                Log.d(TAG, "RuntimeConfig is disabled");
                return;
            }

            if (mRuntimeConfigParams == null) {
                mRuntimeConfigParams = new RuntimeConfigParams();

                ConfigurationFetcherHelper helper = new ConfigurationFetcherHelper(runtimeConfigObject, null, null);

                mRuntimeConfigParams.domain = helper.getString("domain");
                // getInt defaults to -1, then the value is capped at psdkReadyTimeout. Example:
                // timeout 8000 with psdkReadyTimeout 5000 gives 5000; a missing timeout gives -1,
                // since -1 is below any positive cap.
                mRuntimeConfigParams.timeout = Math.min(helper.getInt("timeout", -1), mGlobalParams.psdkReadyTimeout);
            }
        }
        catch (JSONException e)
        {
            Log.e(TAG, "failed to parse runtime config - " + e.toString());
        }
    }

    /**
     * Same parsing as setupRuntimeConfig plus localBaseDir. When these params exist, wire creates
     * the runtime config from them and ignores any runtimeConfig section.
     */
    private void setupGameLevelData(JSONObject psdkJsonObject) {

        if (!psdkJsonObject.has(PSDK_SERVICE_PARAM_GAME_LEVEL_DATA))
            return;

        try
        {
            JSONObject gameLevelObject = psdkJsonObject.getJSONObject(PSDK_SERVICE_PARAM_GAME_LEVEL_DATA);

            if (!isServiceIncluded(gameLevelObject)) {
                Log.d(TAG, "GameLevelData is disabled");
                return;
            }

            if (mGameLevelDataParams == null) {
                mGameLevelDataParams = new GameLevelDataParams();

                ConfigurationFetcherHelper helper = new ConfigurationFetcherHelper(gameLevelObject, null, null);

                mGameLevelDataParams.domain = helper.getString("domain");
                // Same cap as the runtime config: the smaller of the section timeout and
                // psdkReadyTimeout, or -1 when timeout is missing.
                mGameLevelDataParams.timeout = Math.min(helper.getInt("timeout", -1), mGlobalParams.psdkReadyTimeout);
                mGameLevelDataParams.localBaseDir = helper.getString("localBaseDir");
            }
        }
        catch (JSONException e)
        {
            Log.e(TAG, "failed to parse gld config - " + e.toString());
        }
    }

    /**
     * The section is considered only when the app has already set a DynamicAppExpansionDelegate
     * and the key exists; otherwise it is skipped without a log line.
     */
    private void setupDynamicAppExpansion(JSONObject psdkJsonObject) {

        if (mDynamicAppExpansionDelegate != null && psdkJsonObject.has(PSDK_SERVICE_PARAM_DYNAMIC_APP_EXPANSION)) {

            try
            {
                JSONObject dynamicAppExpansionObject = psdkJsonObject.getJSONObject(PSDK_SERVICE_PARAM_DYNAMIC_APP_EXPANSION);

                if (!isServiceIncluded(dynamicAppExpansionObject)) {
                    Log.d(TAG, "Dynamic App Expansion is disabled");
                    return;
                }

                if (mDynamicAppExpansionParams == null)
                {
                    mDynamicAppExpansionParams = new DynamicAppExpansionParams();

                    ConfigurationFetcherHelper fetcherHelper = new ConfigurationFetcherHelper(dynamicAppExpansionObject, null, null);
                    mDynamicAppExpansionParams.config = fetcherHelper.getMap();
                }
            }
            catch (JSONException e) {
                Log.e(TAG, "failed to parse dynamic app expansion config - " + e.toString());
            }
        }
    }

    
    /**
     * Banners need a layout to attach to and a delegate; without both set before start the section
     * is ignored.
     */
    private void setupBanners(JSONObject psdkJsonObject) {

        if (mBannersLayout == null || mBannersDelegate == null){
            return;
        }

        if (!psdkJsonObject.has(PSDK_SERVICE_PARAM_BANNERS)) {
            return;
        }

        try
        {
            JSONObject bannersObject = psdkJsonObject.getJSONObject(PSDK_SERVICE_PARAM_BANNERS);

            if (!isServiceIncluded(bannersObject)) {
                Log.d(TAG, "Banners is disabled");
                return;
            }

            // Checked only after the included flag, so a disabled banners section does not require
            // the configuration fetcher. The exception is not a JSONException, so the catch below
            // does not stop it.
            if (mConfigurationFetcherParams == null) {
                throw new RuntimeException("Invalid configuration, ConfigurationFetcher is disabled and Banners is depended on it");
            }

            if (mBannersParams == null) {
                mBannersParams = new BannersParams();

                ConfigurationFetcherHelper helper = new ConfigurationFetcherHelper(bannersObject, null, null);

                mBannersParams.config = helper.getMap();
            }
        }
        catch (JSONException e)
        {
            Log.e(TAG, "failed to parse banner config - " + e.toString());
        }
    }

    /**
     * Like setupAnalytics, the configuration fetcher check runs before the included flag, so any
     * appsFlyer key in psdk.json requires a configurationFetcher section.
     */
    private void setupAppsFlyer(JSONObject psdkJsonObject) {
        if (!psdkJsonObject.has(PSDK_SERVICE_PARAM_APPSFLYER)) {
            Log.d(TAG, "do not setup AppsFlyer, psdk do not contain the key appsFlyer");
            return;
        }
        if (mConfigurationFetcherParams == null) {
            throw new RuntimeException("Invalid configuration, ConfigurationFetcher is disabled and AppsFlyer is depended on it");
        }

        try
        {
            JSONObject appsFlyerObject = psdkJsonObject.getJSONObject(PSDK_SERVICE_PARAM_APPSFLYER);

            if (!isServiceIncluded(appsFlyerObject)) {
                Log.d(TAG, "AppsFlyer is disabled");
                return;
            }

            // Built before the null check, but it is only read when the params are created for the
            // first time.
            ConfigurationFetcherHelper fetcherHelper = new ConfigurationFetcherHelper(appsFlyerObject, null, null);
            if (mAppsFlyerParams == null) {
                mAppsFlyerParams = new AppsFlyerParams();
                mAppsFlyerParams.key =  fetcherHelper.getString("appsFlyerKey");
                mAppsFlyerParams.enablePurchaseTracking = fetcherHelper.getBool("enablePurchaseTracking", true);
            }
        }
        catch (JSONException e) {
            Log.e(TAG, "failed to parse appsflyer config - " + e.toString());
        }
    }

    /**
     * Referrals has no dependency checks; a present, included section with a trackingId is enough
     * for wire to create it.
     */
    private void setupReferrals(JSONObject psdkJsonObject) {

        if (!psdkJsonObject.has(PSDK_SERVICE_PARAM_REFERRALS))
            return;

        try
        {
            JSONObject referralsObj = psdkJsonObject.getJSONObject(PSDK_SERVICE_PARAM_REFERRALS);

            if (!isServiceIncluded(referralsObj)) {
                Log.d(TAG, "Referrals is disabled");
                return;
            }

            if (mReferralsParams == null) {
                mReferralsParams = new ReferralsParams();

                ConfigurationFetcherHelper helper = new ConfigurationFetcherHelper(referralsObj, null, null);
                mReferralsParams.trackingId = helper.getString("trackingId");
            }
        }
        catch (JSONException e)
        {
            Log.e(TAG, "failed to parse refferals config - " + e.toString());
        }
    }

    /**
     * Builds the splash screen list from the images array of the splash section. An included
     * section always yields at least one screen because of the fallback at the end.
     */
    private void setupSplash(JSONObject psdkJsonObject) {

        if (!psdkJsonObject.has(PSDK_SERVICE_PARAM_SPLASH))
            return;

        JSONObject splashObject = null;
        try
        {
            splashObject = psdkJsonObject.getJSONObject(PSDK_SERVICE_PARAM_SPLASH);

            // A disabled or missing-flag section returns here, so no SplashParams are created and
            // wire skips the splash.
            if (null == splashObject || !isServiceIncluded(splashObject)) {
                Log.d(TAG, "Splash is disabled");
                return;
            }

        }
        catch (JSONException e)
        {
            Log.e(TAG, "failed to parse splash params - "+ e.toString() );
        }

        if (mSplashParams == null) {
            mSplashParams = new SplashParams();

            // Every entry is parsed on its own so that one bad image does not discard the rest of
            // the array.
            ConfigurationFetcherHelper fetcherHelper = new ConfigurationFetcherHelper(splashObject, null, null);

            List<Pair<String, Long>> splashScreens = new ArrayList<Pair<String, Long>>();

            // A missing images array leaves the list empty, which triggers the default screen
            // below.
            JSONArray data = fetcherHelper.getJSONArray("images");

            if (null != data) {

                JSONObject imageObject;
                for (int i = 0; i < data.length(); i++) {
                    // Reset on every pass so that a failed parse of entry i is not mistaken for
                    // the previous entry.
                    imageObject = null;
                    try {
                        imageObject = data.getJSONObject(i);
                    } catch (JSONException e) {
                        Log.e(TAG, "failed to parse splash json image info - " + e.toString());
                    }

                    // Entries lacking either imagepath or mintime are skipped without a log line.
                    if (null != imageObject && imageObject.has("imagepath") && imageObject.has("mintime")) {
                        String imagepath = null;
                        // Used only if imagepath parsed and mintime then failed to parse as a
                        // long.
                        long mintime = 1;
                        try {
                            imagepath = imageObject.getString("imagepath");
                            mintime = imageObject.getLong("mintime");
                        } catch (JSONException e) {
                            Log.e(TAG, "failed to parse splash json image info - " + e.toString());
                        }
                        if (null != imagepath) {
                            // mintime is scaled by 1000 before storage. Example:
                            // {"imagepath":"a.png","mintime":3} becomes the pair ("a.png", 3000).
                            splashScreens.add(new Pair<String, Long>(imagepath, 1000 * mintime));
                        }

                    }
                }
            }

            // Fallback when no entry was usable: Default.png shown for 1 * 1000, the same scale as
            // a mintime of 1.
            if (splashScreens.isEmpty()) {
                splashScreens.add(new Pair<String, Long> ("Default.png", (long) 1 * 1000));
            }
            mSplashParams.splashScreens = splashScreens;
        }
    }

    /**
     * Turns the global section into the params map for GlobalParams and creates the singleton.
     * Returns false, and creates nothing, when global, store, orientation or a usable language is
     * missing; JSON type errors are thrown to setup.
     */
    private static boolean createServiceManager(JSONObject psdkJson, Activity activity, String language) throws JSONException {
        if (!psdkJson.has(PSDK_SERVICE_PARAM_GLOBAL))
        {
            Log.e(TAG, "failed to get global paramters from psdk.json, can't create ServiceManager");
            return false;
        }
        JSONObject global = psdkJson.getJSONObject(PSDK_SERVICE_PARAM_GLOBAL);

        HashMap<String, Object> params = new HashMap<String, Object>();

        if (!global.has("store"))
        {
            Log.e(TAG, "'store' is missing from the gloabl data at the file psdk.json, can't create ServiceManager");
            return false;
        }
        params.put("store", global.getString("store"));

        // A non-empty language argument overrides the file. Example: passing "fr" uses "fr" even
        // when global has no language key; passing null or "" makes the global language required.
        if (language != null && !language.isEmpty())
        {
            params.put("language", language);
        }
        else
        {
            if (!global.has("language"))
            {
                Log.e(TAG, "'language' is missing from the gloabl data at the file psdk.json, can't create ServiceManager");
                return false;
            }
            params.put("language", global.getString("language"));
        }


        if (!global.has("orientation"))
        {
            Log.e(TAG, "'orientation' is missing from the gloabl data at the file psdk.json, can't create ServiceManager");
            return false;
        }
        params.put("orientation", global.getString("orientation"));

        // The optional timing values fall back to the AppLifeCycleMgr defaults so GlobalParams
        // always finds a long for each of them.
        long sessionTime;
        if (global.has("sessionTime")){
            sessionTime = global.getLong("sessionTime");
        } else {
            sessionTime = AppLifeCycleMgr.DEFAULT_SESSION_TIME;
        }
        params.put("sessionTime", sessionTime);

        long restartTime;
        if (global.has("restartTime")){
            restartTime = global.getLong("restartTime");
        } else {
            restartTime = AppLifeCycleMgr.DEFAULT_RESTART_TIME;
        }
        params.put("restartTime", restartTime);


        // sdkVersion becomes "unknown" when absent; setupAnalytics later forwards it as
        // gamePlatformVersion and the configuration fetcher constructor receives it too.
        String sdkVersion;
        if (global.has("sdkVersion")){
            sdkVersion = global.getString("sdkVersion");
        } else {
            sdkVersion = "unknown";
        }
        params.put("sdkVersion", sdkVersion);

        String gameEngine;
        if (global.has("gameEngine")){
            gameEngine = global.getString("gameEngine");
        } else {
            // A missing gameEngine is stored as null and passed on as null to the configuration
            // fetcher constructor.
            gameEngine = null;
        }
        params.put("gameEngine", gameEngine);

        long psdkReadyTimeout;
        if (global.has("psdkReadyTimeout")){
            psdkReadyTimeout = global.getLong("psdkReadyTimeout");
        } else {
            psdkReadyTimeout = AppLifeCycleMgr.DEFAULT_PSDK_READY_TIMEOUT;
        }
        params.put("psdkReadyTimeout", psdkReadyTimeout);

        params.put("debugMode", true);

        // Creates the singleton only if none exists; when an instance already exists it is kept
        // and true is still returned.
        setup(activity, params);

        return true;
    }

    /**
     * Unlike the other sections there is no included flag: the key's presence alone enables the
     * configuration fetcher, which several other setups require.
     */
    private void setupConfigurationFetcher(JSONObject psdkJson) {
        if (!psdkJson.has(PSDK_SERVICE_PARAM_CONFIGURATION_FETCHER)) {
            return;
        }
        JSONObject configurationFetcher = null;
        try {
            configurationFetcher = psdkJson.getJSONObject(PSDK_SERVICE_PARAM_CONFIGURATION_FETCHER);

            if (mConfigurationFetcherParams == null) {
                mConfigurationFetcherParams = new ConfigurationFetcherParams();
                ConfigurationFetcherHelper helper = new ConfigurationFetcherHelper(configurationFetcher, null, null);
                mConfigurationFetcherParams.config = helper.getMap();
            }

            // optJSONObject returns null for a missing or non-object value instead of throwing, so
            // the external section stays optional.
            JSONObject extConfig = psdkJson.optJSONObject(PSDK_SERVICE_PARAM_EXT_CONFIGURATION);
            if (null == extConfig) {
                Log.v(TAG, "No External configuration section in configuration");
            } else {
                // Outside the null check, so extConfig is refreshed every time this runs, while
                // config keeps its first value.
                ConfigurationFetcherHelper helper = new ConfigurationFetcherHelper(extConfig, null, null);
                mConfigurationFetcherParams.extConfig = helper.getMap();
            }
        } catch (JSONException e) {
            Log.e(TAG, "failed to parse configuration fetcher config - " + e.toString());
        }
    }

    /**
     * Needs the RewardedAdsDelegate set before start; the included flag is checked before the
     * configuration fetcher requirement.
     */
    private void setupRewardedAdsDelegate(JSONObject psdkJsonObject) {

        if (mRewardedAdsDelegate == null) {
            return;
        }

        if (psdkJsonObject.has(PSDK_SERVICE_PARAM_REWARDEDADS)) {

            try
            {
                JSONObject rewardedAdsObject = psdkJsonObject.getJSONObject(PSDK_SERVICE_PARAM_REWARDEDADS);

                if (!isServiceIncluded(rewardedAdsObject)) {
                    Log.d(TAG, "RewardedAds is disabled");
                    return;
                }

                if (mConfigurationFetcherParams == null) {
                    throw new RuntimeException("Invalid configuration, ConfigurationFetcher is disabled and RewardedAds is depended on it");
                }


                if (mRewardedAdsParams == null) {
                    mRewardedAdsParams = new RewardedAdsParams();

                    ConfigurationFetcherHelper fetcherHelper = new ConfigurationFetcherHelper(rewardedAdsObject, null, null);

                    // store and the app version from appInfo are added to the section map before
                    // it is stored as the constructor's keys argument.
                    Map<String, Object> config = fetcherHelper.getMap();
                    config.put("store", mGlobalParams.store);
                    config.put("appVersion", mGlobalParams.appInfo.getAppVer());
                    mRewardedAdsParams.keys = config;
                }
            }
            catch (JSONException e) {
                Log.e(TAG, "failed to parse rewarded ads config - " + e.toString());
            }
        }
    }

    /**
     * Needs the SocialGameDelegate set before start; the included flag is checked before the
     * configuration fetcher requirement.
     */
    private void setupSocialGameService(JSONObject psdkJsonObject) {

        if (mSocialGameDelegate == null) {
            return;
        }

        if (psdkJsonObject.has(PSDK_SERVICE_PARAM_SOCIALGAME)) {

            try
            {
                JSONObject socialGameObject = psdkJsonObject.getJSONObject(PSDK_SERVICE_PARAM_SOCIALGAME);

                if (!isServiceIncluded(socialGameObject)) {
                    Log.d(TAG, "SocialGame is disabled");
                    return;
                }

                if (mConfigurationFetcherParams == null) {
                    throw new RuntimeException("Invalid configuration, ConfigurationFetcher is disabled and SocialGame is depended on it");
                }


                if (mSocialGameParams == null) {
                    mSocialGameParams = new SocialGameParams();

                    ConfigurationFetcherHelper fetcherHelper = new ConfigurationFetcherHelper(socialGameObject, null, null);

                    // Both sub-maps are read by name from the section; the helper decides what a
                    // missing sub-map yields.
                    mSocialGameParams.mLeaderboard = fetcherHelper.getMap("leaderboardsIds");
                    mSocialGameParams.mAchievement = fetcherHelper.getMap("achievementsIds");
                }
            }
            catch (JSONException e) {
                Log.e(TAG, "failed to parse social game config - " + e.toString());
            }
        }
    }

    /**
     * App shelf is accepted only when its own section is included and the location manager would
     * be included too, because createAppShelfService registers it with that manager.
     */
    private void setupAppShelfService(JSONObject psdkJsonObject) {

        if (!psdkJsonObject.has(PSDK_SERVICE_PARAM_APP_SHELF))
            return;

        try
        {
            JSONObject appShelfObject = psdkJsonObject.getJSONObject(PSDK_SERVICE_PARAM_APP_SHELF);

            if (!isServiceIncluded(appShelfObject)) {
                Log.d(TAG, "appShelf is disabled");
                return;
            }

            // Checks the JSON and delegate directly rather than mLocationMgrParams, so this does
            // not depend on setupLocationMgrService having run first.
            if (!isLocationMgrServiceIncluded(psdkJsonObject)) {
                Log.d(TAG, "do not setup appShelf, because LocationMgr is disabled");
                return;
            }

            if (mAppShelfParams == null) {
                mAppShelfParams = new AppShelfParams();

                ConfigurationFetcherHelper helper = new ConfigurationFetcherHelper(appShelfObject, null, null);

                mAppShelfParams.config = helper.getMap();
            }

        }
        catch (JSONException e) {
            Log.e(TAG, "falied to parse appshelf config - " + e.toString());
        }
    }

    /**
     * Same gating as the app shelf: the interstitial service is created only under the location
     * manager and registered with it as a source.
     */
    private void setupInterstitialService(JSONObject psdkJsonObject) {

        if (!psdkJsonObject.has(PSDK_SERVICE_PARAM_INTERSTITIAL))
            return;

        try {
            JSONObject InterstitialObject = psdkJsonObject.getJSONObject(PSDK_SERVICE_PARAM_INTERSTITIAL);

            if (!isServiceIncluded(InterstitialObject)) {
                Log.d(TAG, "interstitial is disabled");
                return;
            }

            if (!isLocationMgrServiceIncluded(psdkJsonObject)) {
                Log.d(TAG, "do not setup interstitial, because LocationMgr is disabled");
                return;
            }

            if (mInterstitialParams == null) {
                mInterstitialParams = new InterstitialParams();

                ConfigurationFetcherHelper helper = new ConfigurationFetcherHelper(InterstitialObject, null, null);

                mInterstitialParams.config = helper.getMap();
            }

        }
        catch (JSONException e) {
            Log.e(TAG, "falied to parse interstital config - " + e.toString());
        }
    }

    /**
     * Same gating as the app shelf; the chartboost instance is kept only by the location manager
     * and the lifecycle manager, not in a field here.
     */
    private void setupChartboostService(JSONObject psdkJsonObject) {

        if (!psdkJsonObject.has(PSDK_SERVICE_PARAM_CHARTBOOST))
            return;

        try {
            JSONObject ChartboostObject = psdkJsonObject.getJSONObject(PSDK_SERVICE_PARAM_CHARTBOOST);

            if (!isServiceIncluded(ChartboostObject)) {
                Log.d(TAG, "chartboost is disabled");
                return;
            }

            if (!isLocationMgrServiceIncluded(psdkJsonObject)) {
                Log.d(TAG, "do not setup chartboost, because LocationMgr is disabled");
                return;
            }

            if (mChartboostParams == null) {
                mChartboostParams = new ChartboostParams();

                ConfigurationFetcherHelper helper = new ConfigurationFetcherHelper(ChartboostObject, null, null);

                mChartboostParams.config = helper.getMap();
            }

        }
        catch (JSONException e) {
            Log.e(TAG, "falied to parse chartboost config - " + e.toString());
        }
    }

    /**
     * Same gating as the app shelf; the stored map also carries the global store and orientation.
     */
    private void setupPromotionPageService(JSONObject psdkJsonObject) {

        if (!psdkJsonObject.has(PSDK_SERVICE_PARAM_PROMOTIONPAGE))
            return;

        try {
            JSONObject PromotionPageObject = psdkJsonObject.getJSONObject(PSDK_SERVICE_PARAM_PROMOTIONPAGE);

            if (!isServiceIncluded(PromotionPageObject)) {
                Log.d(TAG, "promotionPage is disabled");
                return;
            }

            if (!isLocationMgrServiceIncluded(psdkJsonObject)) {
                Log.d(TAG, "do not setup promotionPage, because LocationMgr is disabled");
                return;
            }

            if (mPromotionPageParams == null) {
                mPromotionPageParams = new PromotionPageParams();

                ConfigurationFetcherHelper helper = new ConfigurationFetcherHelper(PromotionPageObject, null, null);

                mPromotionPageParams.config = helper.getMap();
                mPromotionPageParams.config.put("store", mGlobalParams.store);
                mPromotionPageParams.config.put("orientation", mGlobalParams.orientation);

            }

        }
        catch (JSONException e) {
            Log.e(TAG, "falied to parse appshelf config - " + e.toString());
        }
    }

    /**
     * Inclusion is decided by isLocationMgrServiceIncluded, which already requires the delegate,
     * the key and included set to true; only after that is the configuration fetcher required.
     */
    private void setupLocationMgrService(JSONObject psdkJsonObject) {

        if (!isLocationMgrServiceIncluded(psdkJsonObject)) {
            return;
        }

        try {
            JSONObject LocationMgrObject = psdkJsonObject.getJSONObject(PSDK_SERVICE_PARAM_LOCATION_MGR);

            if (mConfigurationFetcherParams == null) {
                throw new RuntimeException("Invalid configuration, ConfigurationFetcher is disabled and LocationMgr is depended on it");
            }

            if (mLocationMgrParams == null) {
                mLocationMgrParams = new LocationMgrParams();

                ConfigurationFetcherHelper helper = new ConfigurationFetcherHelper(LocationMgrObject, null, null);

                mLocationMgrParams.config = helper.getMap();
            }
        }
        catch (JSONException e) {
            Log.e(TAG, "failed to parse location manager config - " + e.toString());
        }
    }

    /**
     * True only when the LocationMgrDelegate was set, the locationMgr key exists and its included
     * flag is true. A parse error counts as not included, and the error is logged.
     */
    private boolean isLocationMgrServiceIncluded(JSONObject psdkJsonObject) {
        boolean included = false;

        if (mLocationMgrDelegate == null) {
            return false;
        }

        if (!psdkJsonObject.has(PSDK_SERVICE_PARAM_LOCATION_MGR)) {
            return false;
        }

        try {
            JSONObject LocationMgrObject = psdkJsonObject.getJSONObject(PSDK_SERVICE_PARAM_LOCATION_MGR);

            if (!isServiceIncluded(LocationMgrObject)) {
                Log.d(TAG, "LocationMgr is disabled");
                return false;
            }

            included = true;
        }
        catch (JSONException e) {
            Log.e(TAG, "failed to parse location manager config, setting included flag as false - " + e.toString());
        }
        return included;
    }

    /**
     * Services default to disabled: a missing included key, or a value that getBoolean cannot
     * read, both yield false. Example: {"included": true} is on, {} is off.
     */
    private boolean isServiceIncluded(JSONObject jsonObject)  {
        boolean isEnabled = false;
        if (jsonObject.has("included")){
            try {
                isEnabled = jsonObject.getBoolean("included");
            }
            catch (JSONException e) {
                Log.e(TAG, "failed to parse included flag, setting to false - " + e.toString());
            }
        }
        return isEnabled;
    }


    /**
     * Flat copy of the top-level keys; nested objects stay JSONObject values, unlike
     * JsonObjectToMap, which converts them.
     */
    private Map<String, Object> jsonKeyValueToMap(JSONObject jsonObject) throws JSONException {
        Map<String, Object> params = new HashMap<String, Object>();
        Iterator<String> keys = jsonObject.keys();

        while (keys.hasNext()) {
            String key = keys.next();
            Object value = jsonObject.get(key);
            params.put(key, value);
        }

        return params;
    }

    /**
     * Passes a null language, so the language must come from the global section of psdk.json.
     */
    @Deprecated
    public static ServiceManager start(Activity activity, StartupDelegate delegate){
        return start(activity, delegate, null);
    }

    /**
     * Reads psdk.json from the app assets and runs the full setup on the calling thread. Returns
     * null when the asset cannot be opened or setup fails.
     */
    public static ServiceManager start(Activity activity, StartupDelegate delegate, String language)
    {
        String psdkJson;
        final AssetManager am = activity.getAssets();
        InputStream assetsFile;
        try {
            assetsFile = am.open("psdk.json");
            // The whole file is read into one string before parsing.
            psdkJson = new PublishingSDKFileUtils().convertStreamToString(assetsFile);
        } catch (IOException e) {
            Log.e(TAG, "start: failed to get InputStrem for psdk.json (is the file missing from assets?), exception: " + e.getMessage());
            return null;
        }

        return setup(psdkJson, activity, delegate, language);
    }


    /**
     * Passes a null language, so the language must come from the global section of configJson.
     */
    @Deprecated
    public static ServiceManager unityStart(String configJson, final Activity activity, final StartupDelegate delegate) {
        return unityStart(configJson, activity, null, delegate);
    }

    /**
     * Entry point that takes the JSON text directly instead of reading assets, runs setup on the
     * UI thread and blocks the caller until it finishes. Returns null for a null activity, a
     * failed setup or an interrupted wait.
     */
    public static ServiceManager unityStart(final String configJson, final Activity activity, final String language, final StartupDelegate delegate) {
        ServiceManager res = null;
        if (activity == null)
        {
            Log.e(TAG, "unityStart:: null activity !!");
            res = null;
        }
        else
        {
            // Only when a banners delegate exists but no layout was given: the activity's content
            // view becomes the banner container, so setupBanners can accept the section.
            if (mBannersDelegate != null && mBannersLayout == null)
                mBannersLayout = (ViewGroup) activity.getWindow().getDecorView().findViewById(android.R.id.content);

            // One-element list and array, because the anonymous Runnable can only capture
            // effectively final locals and still needs to write the result and the done flag.
            final ArrayList<ServiceManager> resultHolder = new ArrayList<ServiceManager>();
            resultHolder.add(null);
            final boolean[] done = { false };

            // Runs setup on the UI thread while the caller waits for the result
            Runnable runnable = new Runnable() {
                @Override
                public void run() {
                    // this is the Runnable itself, the same object the caller locks and waits on,
                    // so the result is written and notify issued under that one monitor.
                    synchronized (this) {
                        resultHolder.set(0, setup(configJson, activity, delegate, language));
                        done[0] = true;
                        notify();
                        return;
                    }
                }
            };
            // The caller takes the runnable's monitor before posting, so the UI thread cannot
            // notify before wait releases it. When this method is already on the UI thread,
            // runOnUiThread runs the runnable at once; the monitor is reentrant, done becomes true
            // and the loop is skipped.
            synchronized (runnable) {
                activity.runOnUiThread(runnable);
                try {
                    // Looping on done guards against spurious wakeups; wait releases the monitor
                    // so the runnable can enter its synchronized block.
                    while (!done[0]) {
                        runnable.wait();
                    }
                } catch (InterruptedException e) {
                    e.printStackTrace();
                    // An interrupted wait gives up and reports null, even though setup may still
                    // finish on the UI thread.
                    resultHolder.set(0,null);
                }
            }
            Log.d(TAG, "unityStart return with " + resultHolder.get(0));
            res = resultHolder.get(0);
        }
        return res;
    }

    /**
     * Creates the shared managers and then every service whose params are non-null. Returns false
     * when any service creation throws; the exception is logged here.
     */
    private boolean wire(StartupDelegate delegate) {
        if ( true == mWired) {
            return true;
        }
        mWired = true;

        // DelegateSyncMgr takes the startup delegate and the static app delegates as they are at
        // this moment; several services later receive it in place of the raw delegates.
        mDelegateSyncMgr = new  DelegateSyncMgr(mGlobalParams.appInfo, delegate,
                mBannersDelegate,
                mWebViewDelegate,
                mRewardedAdsDelegate,
                mSocialGameDelegate,
                mLocationMgrDelegate,
                mDynamicAppExpansionDelegate);

        mAppLifeCycleMgr = new AppLifeCycleMgr(mDelegateSyncMgr, mGlobalParams.activity);
        // Timing values come from the global section or the AppLifeCycleMgr defaults chosen in
        // createServiceManager.
        mAppLifeCycleMgr.setConfigParams(mGlobalParams.sessionTime, mGlobalParams.restartTime, mGlobalParams.psdkReadyTimeout);

        mPsdkTimeManager = new PSDKTimeManager(mGlobalParams.appInfo);
        mAppLifeCycleMgr.register(mPsdkTimeManager);

        mLogger = new PublishingSDKAppLogger(mGlobalParams.store, mGlobalParams.appInfo);
        // Logging starts switched off; setLogLevel raises it later.
        mLogger.mLogLevel = PublishingSDKAppLogger.None;
        mAppLifeCycleMgr.register(mLogger);
        Utils.initAdvertisingId(mGlobalParams.appInfo.getActivity());

        try {
            // Splash is created first and handed to the lifecycle manager before any other service
            // exists.
            if (mSplashParams != null) {
                Log.d(TAG, "create and initialize SplashImpl object");
                createSplash();
                mAppLifeCycleMgr.setSplash(mSplash);
            }

            // Game level data params take precedence: they create the runtime config (they extend
            // RuntimeConfigParams) and then the game level data, and a separate runtimeConfig
            // section is then ignored.
            if (mGameLevelDataParams != null) {
                Log.d(TAG, "create and initialize GameLevelDataImpl and RuntimeConfigImpl objects");
                createRuntimeConfig(mGameLevelDataParams);
                initializeGameLevelData();
            } else if (mRuntimeConfigParams != null){
                Log.d(TAG, "create and initialize RuntimeConfigImpl object");
                createRuntimeConfig(mRuntimeConfigParams);
            }

            // Created after the runtime config and before analytics and the ad services.
            if (mConfigurationFetcherParams != null) {
                Log.d(TAG, "create and initialize ConfigurationFetcherImpl object");
                createConfigurationFetcherService();
            }

            if (mAnalyticsParams != null) {
                Log.d(TAG, "create and initialize AnalyticsImpl object");
                createAnalytics();
                // The analytics implementation must also implement AppLifeCycleDelegate, or this
                // cast throws and wire returns false.
                mAppLifeCycleMgr.register((AppLifeCycleDelegate)mAnalytics);
            }

            if (mBannersParams != null) {
                Log.d(TAG, "create and initialize BannersImpl object");
                createBannersService();
            }

            // The app shelf, interstitial, chartboost and promotion page services are nested under
            // the location manager because each takes mLocationMgr as a constructor argument and
            // registers with it through addSourceToLocationMgr.
            if (null != mLocationMgrParams){
                Log.d(TAG, "create and initialize LocationMgrImpl object");
                createLocationMgr();

                if (null != mAppShelfParams){
                    Log.d(TAG, "create and initialize AppShelfServiceImpl object");
                    createAppShelfService();
                }

                if (null != mInterstitialParams) {
                    Log.d(TAG, "create and initialize InterstitialsImpl object");
                    createInterstitialService();
                }

                if (null != mChartboostParams) {
                    Log.d(TAG, "create and initialize ChartboostImpl object");
                    createChartboostService();
                }

                if (null != mPromotionPageParams) {
                    Log.d(TAG, "create and initialize PromotionPageImpl object");
                    createPromotionPageService();
                }

            }

            if (null != mRewardedAdsParams) {
                Log.d(TAG, "create and initialize RewardedAdsImpl object");
                createRewardedAdsService();
            }

            if (null != mSocialGameParams) {
                Log.d(TAG, "create and initialize SocialGameImpl object");
                createSocialGameService();
            }

            if (null != mAppsFlyerParams) {
                createAppsFlyer();
            }
            if (null != mReferralsParams) {
                createReferrals();
            }

            if (null != mDynamicAppExpansionParams) {
                createDynamicAppExpansion();

            }

        }
        catch (Exception e){
            Log.e(TAG, e.toString());
            return false;
        }

        return true;
    }

    /**
     * Same reflective steps as the other create methods: optional dex loader, load the class by
     * name, find the declared constructor with the exact parameter types and make it accessible,
     * then construct with matching arguments. Each failure is logged and rethrown so that wire
     * returns false.
     */
    private void createAnalytics() throws Exception {

        AnalyticsParams params = mAnalyticsParams;

        // The loader is built at most once, because the static field is non-null afterwards.
        if (MULTI_DEX_SUPPORT && !mGlobalParams.debugMode && mAnalyticsDexClassLoader == null) {
            mAnalyticsDexClassLoader = createDexClassLoader("analytics.dex");
            if (mAnalyticsDexClassLoader == null) {
                Log.e(TAG, "failed to load analytics.dex");
            }
        }
        Class analyticsImplCls;
        try {
            analyticsImplCls = loadClass("com.privotec.publishingsdk.analytics.AnalyticsImpl", mAnalyticsDexClassLoader);
        } catch (ClassNotFoundException e) {
            Log.e(TAG,  Thread.currentThread().getStackTrace()[2].getMethodName() + ", ClassNotFoundException: " + e.getMessage() + ". is the file psdkanalytics.jar included in the project?");
            throw (e);
        }

        Constructor<?> constructor;
        try {
            // The parameter types must match the implementation's constructor exactly, or
            // NoSuchMethodException is thrown; setAccessible allows a non-public constructor.
            constructor = analyticsImplCls.getDeclaredConstructor(PublishingSDKAppInfo.class, Map.class, AnalyticsDelegate.class);
            constructor.setAccessible(true);
        } catch (NoSuchMethodException e) {
            Log.e(TAG,  Thread.currentThread().getStackTrace()[2].getMethodName() + ", NoSuchMethodException: " + e.getMessage());
            throw (e);
        } catch (SecurityException e) {
            Log.e(TAG,  Thread.currentThread().getStackTrace()[2].getMethodName() + ", SecurityException: " + e.getMessage());
            throw (e);
        }
        Object instance;
        try {
            // Receives the raw AnalyticsDelegate rather than DelegateSyncMgr.
            instance = constructor.newInstance(mGlobalParams.appInfo, params.config, mAnalyticsDelegate);
        } catch (IllegalArgumentException e) {
            Log.e(TAG,  Thread.currentThread().getStackTrace()[2].getMethodName() + ", IllegalArgumentException: " + e.getMessage());
            throw (e);
        } catch (InvocationTargetException e) {
            Log.e(TAG,  Thread.currentThread().getStackTrace()[2].getMethodName() + ", InvocationTargetException: " + e.getMessage());
            e.printStackTrace();
            throw (e);
        } catch (InstantiationException e) {
            Log.e(TAG,  Thread.currentThread().getStackTrace()[2].getMethodName() + ", InstantiationException: " + e.getMessage());
            throw (e);
        } catch (IllegalAccessException e) {
            Log.e(TAG,  Thread.currentThread().getStackTrace()[2].getMethodName() + ", InstantiationException: " + e.getMessage());
            throw (e);
        }


        // One object serves both roles, so the implementation must implement Analytics and
        // AnalyticsExt; a failing cast throws ClassCastException out to wire.
        mAnalytics = (Analytics)instance;
        mAnalyticsExt = (AnalyticsExt)instance;
    }

    /**
     * Creates the location manager that the ad services later receive as their
     * LocationInternalDelegate; wire calls this before any of them.
     */
    private void createLocationMgr() throws Exception {
        if (MULTI_DEX_SUPPORT && !mGlobalParams.debugMode && mMonetizationBannersDexClassLoader == null) {
            mMonetizationBannersDexClassLoader = createDexClassLoader("monetization_banners.dex");
            if (mMonetizationBannersDexClassLoader == null) {
                Log.e(TAG, "failed to load monetization_banners.dex");
            }
        };
        Class locationMgrImplCls;
        try {
            locationMgrImplCls = loadClass("com.privotec.publishingsdk.monetization.locationmgr.LocationMgrImpl", mMonetizationBannersDexClassLoader);
        } catch (ClassNotFoundException e) {
            Log.e(TAG,  Thread.currentThread().getStackTrace()[2].getMethodName() + ", ClassNotFoundException: " + e.getMessage() + ". is the file monetization.jar included in the project?");
            throw (e);
        }

        Constructor<?> constructor;
        try {
            constructor = locationMgrImplCls.getDeclaredConstructor(PublishingSDKAppInfo.class, Map.class, AppLifeCycleMgr.class, DelegateSyncMgr.class);
            constructor.setAccessible(true);
        } catch (NoSuchMethodException e) {
            Log.e(TAG,  Thread.currentThread().getStackTrace()[2].getMethodName() + ", NoSuchMethodException: " + e.getMessage());
            throw (e);
        } catch (SecurityException e) {
            Log.e(TAG,  Thread.currentThread().getStackTrace()[2].getMethodName() + ", SecurityException: " + e.getMessage());
            throw (e);
        }
        Object instance;
        try {
            // Gets the lifecycle manager and DelegateSyncMgr, so both must already exist, which
            // wire guarantees by creating them first.
            instance = constructor.newInstance(mGlobalParams.appInfo, mLocationMgrParams.config, mAppLifeCycleMgr, mDelegateSyncMgr);
        } catch (IllegalArgumentException e) {
            Log.e(TAG,  Thread.currentThread().getStackTrace()[2].getMethodName() + ", IllegalArgumentException: " + e.getMessage());
            throw (e);
        } catch (InvocationTargetException e) {
            Log.e(TAG,  Thread.currentThread().getStackTrace()[2].getMethodName() + ", InvocationTargetException: " + e.getMessage());
            throw (e);
        } catch (InstantiationException e) {
            Log.e(TAG,  Thread.currentThread().getStackTrace()[2].getMethodName() + ", InstantiationException: " + e.getMessage());
            throw (e);
        } catch (IllegalAccessException e) {
            Log.e(TAG,  Thread.currentThread().getStackTrace()[2].getMethodName() + ", InstantiationException: " + e.getMessage());
            throw (e);
        }


        // Other methods reach this instance reflectively through addSource and purchaseAd on
        // LocationMgrImpl.
        mLocationMgr = (LocationMgr) instance;
    }

    /**
     * Constructs the splash with the activity, lifecycle manager, orientation and raw
     * SplashDelegate, then passes the screen list in a separate reflective call.
     */
    private void createSplash() throws Exception {
        if (MULTI_DEX_SUPPORT && !mGlobalParams.debugMode && mSplashDexClassLoader == null) {
           mSplashDexClassLoader = createDexClassLoader("splash.dex");
            if (mSplashDexClassLoader == null) {
                Log.e(TAG, "failed to load splash.dex");
            }
        };
        Class splashImplCls;
        try {
            splashImplCls = loadClass( "com.privotec.publishingsdk.splash.SplashImpl",  mSplashDexClassLoader);

        } catch (ClassNotFoundException e) {
            Log.e(TAG,  Thread.currentThread().getStackTrace()[2].getMethodName() + ", ClassNotFoundException: " + e.getMessage() + ". is the file splash.jar included in the project?");
            throw (e);
        }
        
        Constructor<?> constructor;
        try {
            constructor = splashImplCls.getDeclaredConstructor(Activity.class, AppLifeCycleMgr.class, String.class, SplashDelegate.class);
            constructor.setAccessible(true);
        } catch (NoSuchMethodException e) {
            Log.e(TAG,  Thread.currentThread().getStackTrace()[2].getMethodName() + ", NoSuchMethodException: " + e.getMessage());
            throw (e);
        } catch (SecurityException e) {
            Log.e(TAG,  Thread.currentThread().getStackTrace()[2].getMethodName() + ", SecurityException: " + e.getMessage());
            throw (e);
        }
        Object instance;
        try {
            instance = constructor.newInstance( mGlobalParams.activity, mAppLifeCycleMgr, mGlobalParams.orientation, mSplashDelegate);
        } catch (IllegalArgumentException e) {
            Log.e(TAG,  Thread.currentThread().getStackTrace()[2].getMethodName() + ", IllegalArgumentException: " + e.getMessage());
            throw (e);
        } catch (InvocationTargetException e) {
            Log.e(TAG,  Thread.currentThread().getStackTrace()[2].getMethodName() + ", InvocationTargetException: " + e.getMessage());

            throw (e);
        } catch (InstantiationException e) {
            Log.e(TAG,  Thread.currentThread().getStackTrace()[2].getMethodName() + ", InstantiationException: " + e.getMessage());
            throw (e);
        } catch (IllegalAccessException e) {
            Log.e(TAG,  Thread.currentThread().getStackTrace()[2].getMethodName() + ", InstantiationException: " + e.getMessage());
            throw (e);
        }

        Method method;
        try {
            // getDeclaredMethod plus setAccessible, so setSplashScreens may be non-public; its
            // only parameter must be declared as List.
            method = splashImplCls.getDeclaredMethod("setSplashScreens", List.class);
            method.setAccessible(true);
        } catch (SecurityException e) {
            Log.e(TAG,  Thread.currentThread().getStackTrace()[2].getMethodName() + ", SecurityException: " + e.getMessage());
            throw (e);
        } catch (NoSuchMethodException e) {
            Log.e(TAG,  Thread.currentThread().getStackTrace()[2].getMethodName() + ", NoSuchMethodException: " + e.getMessage());
            throw (e);
        }

        try {
            // The list always holds at least one entry because setupSplash adds the default screen
            // when needed.
            method.invoke(instance, mSplashParams.splashScreens);
        } catch (IllegalArgumentException e) {
            Log.e(TAG,  Thread.currentThread().getStackTrace()[2].getMethodName() + ", IllegalArgumentException: " + e.getMessage());
            throw (e);
        } catch (IllegalAccessException e) {
            Log.e(TAG,  Thread.currentThread().getStackTrace()[2].getMethodName() + ", IllegalAccessException: " + e.getMessage());
            throw (e);
        } catch (InvocationTargetException e) {
            Log.e(TAG,  Thread.currentThread().getStackTrace()[2].getMethodName() + ", InvocationTargetException: " + e.getMessage());
            throw (e);
        }

        mSplash = (Splash) instance;
    }

    /**
     * Builds the game level data object from a Context constructor, then calls its init with the
     * language and localBaseDir.
     */
    private void initializeGameLevelData() throws Exception {
        if (MULTI_DEX_SUPPORT && !mGlobalParams.debugMode && mRuntimeConfigGameLevelDataDexClassLoader == null) {
            mRuntimeConfigGameLevelDataDexClassLoader = createDexClassLoader("rtc_gld.dex");
            if (mRuntimeConfigGameLevelDataDexClassLoader == null) {
                Log.e(TAG, "failed to load rtc_gld.dex");
            }
        };
        Class gldImplCls;
        try {
            gldImplCls = loadClass( "com.privotec.publishingsdk.gld.GameLevelDataImpl",  mRuntimeConfigGameLevelDataDexClassLoader);
            
        } catch (ClassNotFoundException e) {
            Log.e(TAG,  Thread.currentThread().getStackTrace()[2].getMethodName() + ", ClassNotFoundException: " + e.getMessage() + ". is the file gameleveldata.jar included in the project?");
            throw (e);
        }

        Constructor<?> constructor;
        try {
            constructor = gldImplCls.getDeclaredConstructor(Context.class);
            constructor.setAccessible(true);
        } catch (NoSuchMethodException e) {
            Log.e(TAG,  Thread.currentThread().getStackTrace()[2].getMethodName() + ", NoSuchMethodException: " + e.getMessage());
            throw (e);
        } catch (SecurityException e) {
            Log.e(TAG,  Thread.currentThread().getStackTrace()[2].getMethodName() + ", SecurityException: " + e.getMessage());
            throw (e);
        }
        Object instance;
        try {
            instance = constructor.newInstance( mGlobalParams.activity);
        } catch (IllegalArgumentException e) {
            Log.e(TAG,  Thread.currentThread().getStackTrace()[2].getMethodName() + ", IllegalArgumentException: " + e.getMessage());
            throw (e);
        } catch (InvocationTargetException e) {
            Log.e(TAG,  Thread.currentThread().getStackTrace()[2].getMethodName() + ", InvocationTargetException: " + e.getMessage());
            throw (e);
        } catch (InstantiationException e) {
            Log.e(TAG,  Thread.currentThread().getStackTrace()[2].getMethodName() + ", InstantiationException: " + e.getMessage());
            throw (e);
        } catch (IllegalAccessException e) {
            Log.e(TAG,  Thread.currentThread().getStackTrace()[2].getMethodName() + ", InstantiationException: " + e.getMessage());
            throw (e);
        }

        Method method;
        try {
            // getMethod, unlike the getDeclaredMethod calls elsewhere, finds only public methods,
            // so init(String, String) must be public on the implementation.
            method = gldImplCls.getMethod("init", String.class, String.class);
        } catch (SecurityException e) {
            Log.e(TAG,  Thread.currentThread().getStackTrace()[2].getMethodName() + ", SecurityException: " + e.getMessage());
            throw (e);
        } catch (NoSuchMethodException e) {
            Log.e(TAG,  Thread.currentThread().getStackTrace()[2].getMethodName() + ", NoSuchMethodException: " + e.getMessage());
            throw (e);
        }

        try {
            // Uses the language as it stands at wire time; setLanguage later pushes changes
            // through the Language interface.
            method.invoke(instance, mGlobalParams.language, mGameLevelDataParams.localBaseDir);
        } catch (IllegalArgumentException e) {
            Log.e(TAG,  Thread.currentThread().getStackTrace()[2].getMethodName() + ", IllegalArgumentException: " + e.getMessage());
            throw (e);
        } catch (IllegalAccessException e) {
            Log.e(TAG,  Thread.currentThread().getStackTrace()[2].getMethodName() + ", IllegalAccessException: " + e.getMessage());
            throw (e);
        } catch (InvocationTargetException e) {
            Log.e(TAG,  Thread.currentThread().getStackTrace()[2].getMethodName() + ", InvocationTargetException: " + e.getMessage());
            throw (e);
        }


        mGameLevelData = (GameLevelData) instance;
    }

    /**
     * Constructs the AppsFlyer implementation from appInfo, the key, the purchase-tracking flag
     * and the lifecycle manager.
     */
    private void createAppsFlyer() throws Exception {
        AppsFlyerParams params = mAppsFlyerParams;
        if (MULTI_DEX_SUPPORT && !mGlobalParams.debugMode && mAppsFlyerDexClassLoader == null) {
            mAppsFlyerDexClassLoader = createDexClassLoader("appsflyer.dex");
            if (mAppsFlyerDexClassLoader == null) {
                Log.e(TAG, "failed to load appsflyer.dex");
            }
        }
        Class appsFlyerImplCls;

        try {
            appsFlyerImplCls = loadClass( "com.privotec.publishingsdk.appsflyer.AppsFlyerImpl",  mAppsFlyerDexClassLoader);
        } catch (ClassNotFoundException e) {
            Log.e(TAG,  Thread.currentThread().getStackTrace()[2].getMethodName() + ", ClassNotFoundException: " + e.getMessage() + ". is the file psdkappsflyer.jar included in the project?");
            throw (e);
        }

        Constructor<?> constructor;
        try {
            // boolean.class is the primitive type; newInstance unboxes the Boolean argument to
            // match it.
            constructor = appsFlyerImplCls.getDeclaredConstructor(PublishingSDKAppInfo.class, String.class, boolean.class, AppLifeCycleMgr.class);
            constructor.setAccessible(true);
        } catch (NoSuchMethodException e) {
            Log.e(TAG,  Thread.currentThread().getStackTrace()[2].getMethodName() + ", NoSuchMethodException: " + e.getMessage());
            throw (e);
        } catch (SecurityException e) {
            Log.e(TAG,  Thread.currentThread().getStackTrace()[2].getMethodName() + ", SecurityException: " + e.getMessage());
            throw (e);
        }
        Object instance;
        try {
            instance = constructor.newInstance(mGlobalParams.appInfo, params.key, params.enablePurchaseTracking, mAppLifeCycleMgr);
        } catch (IllegalArgumentException e) {
            Log.e(TAG,  Thread.currentThread().getStackTrace()[2].getMethodName() + ", IllegalArgumentException: " + e.getMessage());
            throw (e);
        } catch (InvocationTargetException e) {
            Log.e(TAG,  Thread.currentThread().getStackTrace()[2].getMethodName() + ", InvocationTargetException: " + e.getMessage());
            e.printStackTrace();
            throw (e);
        } catch (InstantiationException e) {
            Log.e(TAG,  Thread.currentThread().getStackTrace()[2].getMethodName() + ", InstantiationException: " + e.getMessage());
            throw (e);
        } catch (IllegalAccessException e) {
            Log.e(TAG,  Thread.currentThread().getStackTrace()[2].getMethodName() + ", InstantiationException: " + e.getMessage());
            throw (e);
        }

        mAppsFlyer = (AppsFlyer)instance;
    }

    /**
     * The Referrals object is constructed for its constructor's effects only; nothing keeps a
     * reference to it here.
     */
    private void createReferrals() throws Exception {

        if (MULTI_DEX_SUPPORT && !mGlobalParams.debugMode && mReferralsDexClassLoader == null) {
            mReferralsDexClassLoader = createDexClassLoader("referrals.dex");
            if (mReferralsDexClassLoader == null) {
                Log.e(TAG, "failed to load analytics.dex");
            }
        }
        Class referralsCls;
        try {
            referralsCls = loadClass( "com.privotec.publishingsdk.googleanalytics.Referrals",  mReferralsDexClassLoader);
        } catch (ClassNotFoundException e) {
            Log.e(TAG,  Thread.currentThread().getStackTrace()[2].getMethodName() + ", ClassNotFoundException: " + e.getMessage() + ". is the file psdkgoogleanalytics.jar included in the project?");
            throw (e);
        }

        Constructor<?> constructor;
        try {
            constructor = referralsCls.getDeclaredConstructor(Activity.class, String.class);
            constructor.setAccessible(true);
        } catch (NoSuchMethodException e) {
            Log.e(TAG,  Thread.currentThread().getStackTrace()[2].getMethodName() + ", NoSuchMethodException: " + e.getMessage());
            throw (e);
        } catch (SecurityException e) {
            Log.e(TAG,  Thread.currentThread().getStackTrace()[2].getMethodName() + ", SecurityException: " + e.getMessage());
            throw (e);
        }
        try {
            constructor.newInstance(mGlobalParams.appInfo.getActivity(), mReferralsParams.trackingId);
        } catch (IllegalArgumentException e) {
            Log.e(TAG,  Thread.currentThread().getStackTrace()[2].getMethodName() + ", IllegalArgumentException: " + e.getMessage());
            throw (e);
        } catch (InvocationTargetException e) {
            Log.e(TAG,  Thread.currentThread().getStackTrace()[2].getMethodName() + ", InvocationTargetException: " + e.getMessage());
            e.printStackTrace();
            throw (e);
        } catch (InstantiationException e) {
            Log.e(TAG,  Thread.currentThread().getStackTrace()[2].getMethodName() + ", InstantiationException: " + e.getMessage());
            throw (e);
        } catch (IllegalAccessException e) {
            Log.e(TAG,  Thread.currentThread().getStackTrace()[2].getMethodName() + ", InstantiationException: " + e.getMessage());
            throw (e);
        }
    }

    /**
     * Builds the banners service into the layout given before start.
     */
    private void createBannersService() throws Exception {
        BannersParams params = mBannersParams;

        if (MULTI_DEX_SUPPORT && !mGlobalParams.debugMode && mMonetizationBannersDexClassLoader == null) {
            mMonetizationBannersDexClassLoader = createDexClassLoader("monetization_banners.dex");
            if (mMonetizationBannersDexClassLoader == null) {
                Log.e(TAG, "failed to load monetization_banners.dex");
            }
        };
        Class bannersImplCls;
        try {
            bannersImplCls = loadClass("com.privotec.publishingsdk.banners.BannersImpl", mMonetizationBannersDexClassLoader);
        } catch (ClassNotFoundException e) {
            Log.e(TAG,  Thread.currentThread().getStackTrace()[2].getMethodName() + ", ClassNotFoundException: " + e.getMessage() + ". is the file banners.jar included in the project?");
            throw (e);
        }

        Constructor<?> constructor;

        try {
            constructor = bannersImplCls.getDeclaredConstructor(PublishingSDKAppInfo.class, Map.class,
                    AppLifeCycleMgr.class, ViewGroup.class,
                    String.class, String.class, String.class, BannersDelegate.class);
            constructor.setAccessible(true);
        } catch (NoSuchMethodException e) {
            Log.e(TAG,  Thread.currentThread().getStackTrace()[2].getMethodName() + ", NoSuchMethodException: " + e.getMessage());
            throw (e);
        } catch (SecurityException e) {
            Log.e(TAG,  Thread.currentThread().getStackTrace()[2].getMethodName() + ", SecurityException: " + e.getMessage());
            throw (e);
        }
        Object instance;
        try {
            // The parameters are ordered language, orientation, then store, matching the three
            // String slots in the constructor lookup. mDelegateSyncMgr fills the BannersDelegate
            // slot, so DelegateSyncMgr must be assignable to BannersDelegate or newInstance throws
            // IllegalArgumentException.
            instance = constructor.newInstance(mGlobalParams.appInfo, params.config, mAppLifeCycleMgr, mBannersLayout, mGlobalParams.language, mGlobalParams.orientation, mGlobalParams.store, mDelegateSyncMgr);
        } catch (IllegalArgumentException e) {
            Log.e(TAG,  Thread.currentThread().getStackTrace()[2].getMethodName() + ", IllegalArgumentException: " + e.getMessage());
            throw (e);
        } catch (InvocationTargetException e) {
            Log.e(TAG,  Thread.currentThread().getStackTrace()[2].getMethodName() + ", InvocationTargetException: " + e.getMessage());
            e.printStackTrace();
            throw (e);
        } catch (InstantiationException e) {
            Log.e(TAG,  Thread.currentThread().getStackTrace()[2].getMethodName() + ", InstantiationException: " + e.getMessage());
            throw (e);
        } catch (IllegalAccessException e) {
            Log.e(TAG,  Thread.currentThread().getStackTrace()[2].getMethodName() + ", InstantiationException: " + e.getMessage());
            throw (e);
        }

        mBanners = (Banners) instance;
    }

    /**
     * The chartboost instance gets the location manager as its LocationInternalDelegate and is
     * then registered twice: as a location manager source and as a lifecycle delegate.
     */
    private void createChartboostService() throws Exception {
        ChartboostParams params = mChartboostParams;

        if (MULTI_DEX_SUPPORT && !mGlobalParams.debugMode && mMonetizationBannersDexClassLoader == null) {
            mMonetizationBannersDexClassLoader = createDexClassLoader("monetization_banners.dex");
            if (mMonetizationBannersDexClassLoader == null) {
                Log.e(TAG, "failed to load monetization_banners.dex");
            }
        };
        Class chartboostImplCls;
        try {
            chartboostImplCls = loadClass("com.privotec.publishingsdk.monetization.chartboost.ChartboostImpl", mMonetizationBannersDexClassLoader);
        } catch (ClassNotFoundException e) {
            Log.e(TAG,  Thread.currentThread().getStackTrace()[2].getMethodName() + ", ClassNotFoundException: " + e.getMessage() + ". is the file monetization.jar included in the project?");
            throw (e);
        }

        Constructor<?> constructor;
        try {
            constructor = chartboostImplCls.getDeclaredConstructor(PublishingSDKAppInfo.class, Map.class, LocationInternalDelegate.class);
            constructor.setAccessible(true);
        } catch (NoSuchMethodException e) {
            Log.e(TAG,  Thread.currentThread().getStackTrace()[2].getMethodName() + ", NoSuchMethodException: " + e.getMessage());
            throw (e);
        } catch (SecurityException e) {
            Log.e(TAG,  Thread.currentThread().getStackTrace()[2].getMethodName() + ", SecurityException: " + e.getMessage());
            throw (e);
        }
        Object instance;
        try {
            instance = constructor.newInstance(mGlobalParams.appInfo, params.config, mLocationMgr);
        } catch (IllegalArgumentException e) {
            Log.e(TAG,  Thread.currentThread().getStackTrace()[2].getMethodName() + ", IllegalArgumentException: " + e.getMessage());
            throw (e);
        } catch (InvocationTargetException e) {
            Log.e(TAG,  Thread.currentThread().getStackTrace()[2].getMethodName() + ", InvocationTargetException: " + e.getMessage());
            throw (e);
        } catch (InstantiationException e) {
            Log.e(TAG,  Thread.currentThread().getStackTrace()[2].getMethodName() + ", InstantiationException: " + e.getMessage());
            throw (e);
        } catch (IllegalAccessException e) {
            Log.e(TAG,  Thread.currentThread().getStackTrace()[2].getMethodName() + ", InstantiationException: " + e.getMessage());
            throw (e);
        }

        addSourceToLocationMgr("chartboost", instance);
        // The implementation must also be an AppLifeCycleDelegate for this cast to succeed.
        mAppLifeCycleMgr.register((AppLifeCycleDelegate)instance);
    }

    /**
     * Calls addSource(String, Object) reflectively on the live location manager, so
     * createLocationMgr must already have run; the method is looked up again on every call.
     */
    private void addSourceToLocationMgr(String sourceName, Object source)  throws Exception {

        if (MULTI_DEX_SUPPORT && !mGlobalParams.debugMode && mMonetizationBannersDexClassLoader == null) {
            mMonetizationBannersDexClassLoader = createDexClassLoader("monetization_banners.dex");
            if (mMonetizationBannersDexClassLoader == null) {
                Log.e(TAG, "failed to load monetization_banners.dex");
            }
        };
        Class locationMgrImplCls;
        try{
            locationMgrImplCls = loadClass("com.privotec.publishingsdk.monetization.locationmgr.LocationMgrImpl", mMonetizationBannersDexClassLoader);
        } catch (ClassNotFoundException e) {
            Log.e(TAG,  Thread.currentThread().getStackTrace()[2].getMethodName() + ", ClassNotFoundException: " + e.getMessage() + ". is the file monetization.jar included in the project?");
            throw (e);
        }


        Method addSourceMethod;
        try {
            addSourceMethod = locationMgrImplCls.getDeclaredMethod("addSource", String.class, Object.class);
            addSourceMethod.setAccessible(true);
         } catch (SecurityException e) {
            Log.e(TAG,  Thread.currentThread().getStackTrace()[2].getMethodName() + ", SecurityException: " + e.getMessage());
             throw (e);
         } catch (NoSuchMethodException e) {
             Log.e(TAG,  Thread.currentThread().getStackTrace()[2].getMethodName() + ", NoSuchMethodException: " + e.getMessage());
             throw (e);
          }

        try {
            // Invoked on mLocationMgr, which must be an instance of the LocationMgrImpl class
            // loaded above; otherwise invoke throws IllegalArgumentException.
            addSourceMethod.invoke(mLocationMgr, sourceName, source);
        } catch (IllegalArgumentException e) {
            Log.e(TAG,  Thread.currentThread().getStackTrace()[2].getMethodName() + ", IllegalArgumentException: " + e.getMessage());
            throw (e);
        } catch (IllegalAccessException e) {
            Log.e(TAG,  Thread.currentThread().getStackTrace()[2].getMethodName() + ", IllegalAccessException: " + e.getMessage());
            throw (e);
        } catch (InvocationTargetException e) {
            Log.e(TAG,  Thread.currentThread().getStackTrace()[2].getMethodName() + ", InvocationTargetException: " + e.getMessage());
            throw (e);
        }

    }

    /**
     * The app shelf gets store, language and orientation as separate strings, the location manager
     * and the raw WebViewDelegate, and is registered as the appShelf source after it is stored.
     */
    private void createAppShelfService() throws Exception {
        if (MULTI_DEX_SUPPORT && !mGlobalParams.debugMode && mMonetizationBannersDexClassLoader == null) {
            mMonetizationBannersDexClassLoader = createDexClassLoader("monetization_banners.dex");
            if (mMonetizationBannersDexClassLoader == null) {
                Log.e(TAG, "failed to load monetization_banners.dex");
            }
        };
        Class appShelfImplCls;
        try{
            appShelfImplCls = loadClass("com.privotec.publishingsdk.monetization.appshelf.AppShelfServiceImpl", mMonetizationBannersDexClassLoader);
        } catch (ClassNotFoundException e) {
            Log.e(TAG,  Thread.currentThread().getStackTrace()[2].getMethodName() + ", ClassNotFoundException: " + e.getMessage() + ". is the file monetization.jar included in the project?");
            throw (e);
        }

        Constructor<?> constructor;
        try {
            constructor = appShelfImplCls.getDeclaredConstructor(AppLifeCycleMgr.class, String.class, Map.class, String.class, String.class, PublishingSDKAppInfo.class, LocationInternalDelegate.class, WebViewDelegate.class);
            constructor.setAccessible(true);
        } catch (NoSuchMethodException e) {
            Log.e(TAG,  Thread.currentThread().getStackTrace()[2].getMethodName() + ", NoSuchMethodException: " + e.getMessage());
            throw (e);
        } catch (SecurityException e) {
            Log.e(TAG,  Thread.currentThread().getStackTrace()[2].getMethodName() + ", SecurityException: " + e.getMessage());
            throw (e);
        }
        Object instance;
        try {
            // The argument order must follow the constructor lookup above: the AppLifeCycleMgr
            // first, then store, the section map, language and orientation.
            instance = constructor.newInstance(mAppLifeCycleMgr,mGlobalParams.store, mAppShelfParams.config, mGlobalParams.language, mGlobalParams.orientation, mGlobalParams.appInfo, mLocationMgr, mWebViewDelegate);
        } catch (IllegalArgumentException e) {
            Log.e(TAG,  Thread.currentThread().getStackTrace()[2].getMethodName() + ", IllegalArgumentException: " + e.getMessage());
            throw (e);
        } catch (InvocationTargetException e) {
            Log.e(TAG,  Thread.currentThread().getStackTrace()[2].getMethodName() + ", InvocationTargetException: " + e.getMessage());
            throw (e);
        } catch (InstantiationException e) {
            Log.e(TAG,  Thread.currentThread().getStackTrace()[2].getMethodName() + ", InstantiationException: " + e.getMessage());
            throw (e);
        } catch (IllegalAccessException e) {
            Log.e(TAG,  Thread.currentThread().getStackTrace()[2].getMethodName() + ", InstantiationException: " + e.getMessage());
            throw (e);
        }


        mAppShelfService = (AppShelfService) instance;
        addSourceToLocationMgr("appShelf", mAppShelfService);
    }

    /**
     * The interstitial instance is kept only by the location manager, under the source name
     * interstitial.
     */
    private void createInterstitialService() throws Exception {
        InterstitialParams params = mInterstitialParams;
        if (MULTI_DEX_SUPPORT && !mGlobalParams.debugMode && mMonetizationBannersDexClassLoader == null) {
            mMonetizationBannersDexClassLoader = createDexClassLoader("monetization_banners.dex");
            if (mMonetizationBannersDexClassLoader == null) {
                Log.e(TAG, "failed to load monetization_banners.dex");
            }
        };
        Class interstitialsImplCls;
        try{
            interstitialsImplCls = loadClass("com.privotec.publishingsdk.monetization.interstitials.InterstitialsImpl", mMonetizationBannersDexClassLoader);
        } catch (ClassNotFoundException e) {
            Log.e(TAG,  Thread.currentThread().getStackTrace()[2].getMethodName() + ", ClassNotFoundException: " + e.getMessage() + ". is the file monetization.jar included in the project?");
            throw (e);
        }

        Constructor<?> constructor;
        try {
            constructor = interstitialsImplCls.getDeclaredConstructor(PublishingSDKAppInfo.class, Map.class, AppLifeCycleMgr.class, String.class, LocationInternalDelegate.class);
            constructor.setAccessible(true);
        } catch (NoSuchMethodException e) {
            Log.e(TAG,  Thread.currentThread().getStackTrace()[2].getMethodName() + ", NoSuchMethodException: " + e.getMessage());
            throw (e);
        } catch (SecurityException e) {
            Log.e(TAG,  Thread.currentThread().getStackTrace()[2].getMethodName() + ", SecurityException: " + e.getMessage());
            throw (e);
        }
        Object instance;
        try {
            instance = constructor.newInstance(mGlobalParams.appInfo, params.config, mAppLifeCycleMgr, mGlobalParams.language,mLocationMgr);
        } catch (IllegalArgumentException e) {
            Log.e(TAG,  Thread.currentThread().getStackTrace()[2].getMethodName() + ", IllegalArgumentException: " + e.getMessage());
            throw (e);
        } catch (InvocationTargetException e) {
            Log.e(TAG,  Thread.currentThread().getStackTrace()[2].getMethodName() + ", InvocationTargetException: " + e.getMessage());
            throw (e);
        } catch (InstantiationException e) {
            Log.e(TAG,  Thread.currentThread().getStackTrace()[2].getMethodName() + ", InstantiationException: " + e.getMessage());
            throw (e);
        } catch (IllegalAccessException e) {
            Log.e(TAG,  Thread.currentThread().getStackTrace()[2].getMethodName() + ", InstantiationException: " + e.getMessage());
            throw (e);
        }


        addSourceToLocationMgr("interstitial", instance);
    }

    /**
     * Always resolves through Class.forName, without the dex loader check the other monetization
     * services make.
     */
    private void createPromotionPageService() throws Exception {

        Class promotionPageImplCls;
        try{
            promotionPageImplCls = Class.forName("com.privotec.publishingsdk.monetization.promotionpage.PromotionPageImpl");
        } catch (ClassNotFoundException e) {
            Log.e(TAG,  Thread.currentThread().getStackTrace()[2].getMethodName() + ", ClassNotFoundException: " + e.getMessage() + ". is the file monetization.jar included in the project?");
            throw (e);
        }

        Constructor<?> constructor;
        try {
            constructor = promotionPageImplCls.getDeclaredConstructor(AppLifeCycleMgr.class, Map.class, PublishingSDKAppInfo.class, WebViewDelegate.class, LocationInternalDelegate.class);
            constructor.setAccessible(true);
        } catch (NoSuchMethodException e) {
            Log.e(TAG,  Thread.currentThread().getStackTrace()[2].getMethodName() + ", NoSuchMethodException: " + e.getMessage());
            throw (e);
        } catch (SecurityException e) {
            Log.e(TAG,  Thread.currentThread().getStackTrace()[2].getMethodName() + ", SecurityException: " + e.getMessage());
            throw (e);
        }
        Object instance;
        try {
            // Gets the section map that setup already extended with store and orientation, plus
            // the raw WebViewDelegate and the location manager.
            instance = constructor.newInstance(mAppLifeCycleMgr, mPromotionPageParams.config, mGlobalParams.appInfo, mWebViewDelegate, mLocationMgr);
        } catch (IllegalArgumentException e) {
            Log.e(TAG,  Thread.currentThread().getStackTrace()[2].getMethodName() + ", IllegalArgumentException: " + e.getMessage());
            throw (e);
        } catch (InvocationTargetException e) {
            Log.e(TAG,  Thread.currentThread().getStackTrace()[2].getMethodName() + ", InvocationTargetException: " + e.getMessage());
            throw (e);
        } catch (InstantiationException e) {
            Log.e(TAG,  Thread.currentThread().getStackTrace()[2].getMethodName() + ", InstantiationException: " + e.getMessage());
            throw (e);
        } catch (IllegalAccessException e) {
            Log.e(TAG,  Thread.currentThread().getStackTrace()[2].getMethodName() + ", InstantiationException: " + e.getMessage());
            throw (e);
        }


        addSourceToLocationMgr("promotionPage", instance);
    }

    /**
     * Builds the rewarded ads service; mDelegateSyncMgr fills the RewardedAdsDelegate slot, so
     * DelegateSyncMgr must be assignable to that type.
     */
    private void createRewardedAdsService() throws Exception {
        if (MULTI_DEX_SUPPORT && !mGlobalParams.debugMode && mRewardedAdsDexClassLoader == null) {
            mRewardedAdsDexClassLoader = createDexClassLoader("rewardedads.dex");
            if (mRewardedAdsDexClassLoader == null) {
                Log.e(TAG, "failed to load rewardedads.dex");
            }
        };
        Class rewardedAdsImplCls;

        try {
            rewardedAdsImplCls = loadClass( "com.privotec.publishingsdk.rewardedads.RewardedAdsServiceImpl", mRewardedAdsDexClassLoader);            
        } catch (ClassNotFoundException e) {
            Log.e(TAG,  Thread.currentThread().getStackTrace()[2].getMethodName() + ", ClassNotFoundException: " + e.getMessage() + ". is the file rewardedads.jar included in the project?");
            throw (e);
        }

        Constructor<?> constructor;
        try {
            constructor = rewardedAdsImplCls.getDeclaredConstructor(RewardedAdsDelegate.class, Map.class, Activity.class, AppLifeCycleMgr.class);
            constructor.setAccessible(true);
        } catch (NoSuchMethodException e) {
            Log.e(TAG,  Thread.currentThread().getStackTrace()[2].getMethodName() + ", NoSuchMethodException: " + e.getMessage());
            throw (e);
        } catch (SecurityException e) {
            Log.e(TAG,  Thread.currentThread().getStackTrace()[2].getMethodName() + ", SecurityException: " + e.getMessage());
            throw (e);
        }
        Object instance;
        try {
            // keys is the section map with store and appVersion added during setup.
            instance = constructor.newInstance(mDelegateSyncMgr, mRewardedAdsParams.keys, mGlobalParams.activity, mAppLifeCycleMgr);
        } catch (IllegalArgumentException e) {
            Log.e(TAG,  Thread.currentThread().getStackTrace()[2].getMethodName() + ", IllegalArgumentException: " + e.getMessage());
            throw (e);
        } catch (InvocationTargetException e) {
            Log.e(TAG,  Thread.currentThread().getStackTrace()[2].getMethodName() + ", InvocationTargetException: " + e.getMessage());
            e.printStackTrace();
            throw (e);
        } catch (InstantiationException e) {
            Log.e(TAG,  Thread.currentThread().getStackTrace()[2].getMethodName() + ", InstantiationException: " + e.getMessage());
            throw (e);
        } catch (IllegalAccessException e) {
            Log.e(TAG,  Thread.currentThread().getStackTrace()[2].getMethodName() + ", InstantiationException: " + e.getMessage());
            throw (e);
        }
       
        mRewardedAdsService = (RewardedAdsService) instance;
    }

    /**
     * Builds the social game service with DelegateSyncMgr in the SocialGameDelegate slot, followed
     * by the leaderboard and achievement maps in that order.
     */
    private void createSocialGameService() throws Exception {
        if (MULTI_DEX_SUPPORT && !mGlobalParams.debugMode && mSocialGameDexClassLoader == null) {
            mSocialGameDexClassLoader = createDexClassLoader("socialgame.dex");
            if (mSocialGameDexClassLoader == null) {
                Log.e(TAG, "failed to load socialgame.dex");
            }
        };
        Class socialGameImplCls;

        try {
            socialGameImplCls = loadClass("com.privotec.publishingsdk.socialgame.SocialGameServiceImpl", mSocialGameDexClassLoader);
        } catch (ClassNotFoundException e) {
            Log.e(TAG,  Thread.currentThread().getStackTrace()[2].getMethodName() + ", ClassNotFoundException: " + e.getMessage() + ". is the file socialgame.jar included in the project?");
            throw (e);
        }

        Constructor<?> constructor;
        try {
            constructor = socialGameImplCls.getDeclaredConstructor(SocialGameDelegate.class, Map.class, Map.class, Activity.class);
            constructor.setAccessible(true);
        } catch (NoSuchMethodException e) {
            Log.e(TAG,  Thread.currentThread().getStackTrace()[2].getMethodName() + ", NoSuchMethodException: " + e.getMessage());
            throw (e);
        } catch (SecurityException e) {
            Log.e(TAG,  Thread.currentThread().getStackTrace()[2].getMethodName() + ", SecurityException: " + e.getMessage());
            throw (e);
        }
        Object instance;
        try {
            instance = constructor.newInstance(mDelegateSyncMgr, mSocialGameParams.mLeaderboard, mSocialGameParams.mAchievement, mGlobalParams.activity);
        } catch (IllegalArgumentException e) {
            Log.e(TAG,  Thread.currentThread().getStackTrace()[2].getMethodName() + ", IllegalArgumentException: " + e.getMessage());
            throw (e);
        } catch (InvocationTargetException e) {
            Log.e(TAG,  Thread.currentThread().getStackTrace()[2].getMethodName() + ", InvocationTargetException: " + e.getMessage());
            e.printStackTrace();
            throw (e);
        } catch (InstantiationException e) {
            Log.e(TAG,  Thread.currentThread().getStackTrace()[2].getMethodName() + ", InstantiationException: " + e.getMessage());
            throw (e);
        } catch (IllegalAccessException e) {
            Log.e(TAG,  Thread.currentThread().getStackTrace()[2].getMethodName() + ", InstantiationException: " + e.getMessage());
            throw (e);
        }

        mSocialGameService = (SocialGameService) instance;

    }


    /**
     * Takes either RuntimeConfigParams or GameLevelDataParams, which extends it; only domain and
     * timeout are read. Construction needs only the lifecycle manager, and the configuration comes
     * through a separate initialize call.
     */
    private void createRuntimeConfig(RuntimeConfigParams params) throws Exception {
        if (MULTI_DEX_SUPPORT && !mGlobalParams.debugMode && mRuntimeConfigGameLevelDataDexClassLoader == null) {
            mRuntimeConfigGameLevelDataDexClassLoader = createDexClassLoader("rtc_gld.dex");
            if (mRuntimeConfigGameLevelDataDexClassLoader == null) {
                Log.e(TAG, "failed to load rtc_gld.dex");
            }
        };
        Class runtimeConfigImplCls;

         try {
             runtimeConfigImplCls = loadClass( "com.privotec.publishingsdk.runtimeconfig.RuntimeConfigImpl",  mRuntimeConfigGameLevelDataDexClassLoader);
        } catch (ClassNotFoundException e) {
            Log.e(TAG,  Thread.currentThread().getStackTrace()[2].getMethodName() + ", ClassNotFoundException: " + e.getMessage() + ". is the file runtimeconfig.jar included in the project?");
            throw (e);
        }


        Constructor<?> constructor;
        try {
            constructor = runtimeConfigImplCls.getDeclaredConstructor(AppLifeCycleMgr.class);
            constructor.setAccessible(true);
        } catch (NoSuchMethodException e) {
            Log.e(TAG,  Thread.currentThread().getStackTrace()[2].getMethodName() + ", NoSuchMethodException: " + e.getMessage());
            throw (e);
        } catch (SecurityException e) {
            Log.e(TAG,  Thread.currentThread().getStackTrace()[2].getMethodName() + ", SecurityException: " + e.getMessage());
            throw (e);
        }
        Object instance;
        try {
            instance = constructor.newInstance(mAppLifeCycleMgr);
        } catch (IllegalArgumentException e) {
            Log.e(TAG,  Thread.currentThread().getStackTrace()[2].getMethodName() + ", IllegalArgumentException: " + e.getMessage());
            throw (e);
        } catch (InvocationTargetException e) {
            Log.e(TAG,  Thread.currentThread().getStackTrace()[2].getMethodName() + ", InvocationTargetException: " + e.getMessage());
            throw (e);
        } catch (InstantiationException e) {
            Log.e(TAG,  Thread.currentThread().getStackTrace()[2].getMethodName() + ", InstantiationException: " + e.getMessage());
            throw (e);
        } catch (IllegalAccessException e) {
            Log.e(TAG,  Thread.currentThread().getStackTrace()[2].getMethodName() + ", InstantiationException: " + e.getMessage());
            throw (e);
        }

        Method initMethod;
        try {
            // initialize takes a Connector, the store, appInfo and a primitive long timeout;
            // getDeclaredMethod plus setAccessible allows it to be non-public.
            initMethod = runtimeConfigImplCls.getDeclaredMethod("initialize", Connector.class, String.class, PublishingSDKAppInfo.class, long.class);
            initMethod.setAccessible(true);
        } catch (SecurityException e) {
            Log.e(TAG,  Thread.currentThread().getStackTrace()[2].getMethodName() + ", SecurityException: " + e.getMessage());
            throw (e);
        } catch (NoSuchMethodException e) {
            Log.e(TAG,  Thread.currentThread().getStackTrace()[2].getMethodName() + ", NoSuchMethodException: " + e.getMessage());
            throw (e);
        }

        try {
            // A fresh HttpConnector per call, built on the section's domain. The timeout is capped
            // again at psdkReadyTimeout; since setup already applied the same cap, the value does
            // not change. Example: 5000 after setup gives min(5000, 5000) = 5000, and -1 stays -1.
            initMethod.invoke(instance, new HttpConnector(params.domain), mGlobalParams.store, mGlobalParams.appInfo, Math.min(params.timeout, mGlobalParams.psdkReadyTimeout));
        } catch (IllegalArgumentException e) {
            Log.e(TAG,  Thread.currentThread().getStackTrace()[2].getMethodName() + ", IllegalArgumentException: " + e.getMessage());
            throw (e);
        } catch (IllegalAccessException e) {
            Log.e(TAG,  Thread.currentThread().getStackTrace()[2].getMethodName() + ", IllegalAccessException: " + e.getMessage());
            throw (e);
        } catch (InvocationTargetException e) {
            Log.e(TAG,  Thread.currentThread().getStackTrace()[2].getMethodName() + ", InvocationTargetException: " + e.getMessage());
            throw (e);
        }

        mRuntimeConfig = (RuntimeConfig) instance;
    }

    /**
     * Creates the configuration fetcher and then the external configuration object from the same
     * params; both must succeed for wire to continue.
     */
    private void createConfigurationFetcherService() throws Exception {
        ConfigurationFetcherParams cfParams = mConfigurationFetcherParams;

        if (MULTI_DEX_SUPPORT && !mGlobalParams.debugMode && mConfigurationFetcherDexClassLoader == null) {
            mConfigurationFetcherDexClassLoader = createDexClassLoader("configurationfetcher.dex");
            if (mConfigurationFetcherDexClassLoader == null) {
                Log.e(TAG, "failed to load configurationfetcher.dex");
            }
        };
        Class configurationFetcherImplCls;

        try {
            configurationFetcherImplCls = loadClass( "com.privotec.publishingsdk.configurationfetcher.ConfigurationFetcherImpl",  mConfigurationFetcherDexClassLoader);            
        } catch (ClassNotFoundException e) {
            Log.e(TAG,  Thread.currentThread().getStackTrace()[2].getMethodName() + ", ClassNotFoundException: " + e.getMessage() + ". is the file configurationfetcher.jar included in the project?");
            throw (e);
        }

        Constructor<?> constructor;
        try {
            constructor = configurationFetcherImplCls.getDeclaredConstructor(PublishingSDKAppInfo.class,  AppLifeCycleMgr.class, String.class, String.class, Map.class, String.class, String.class, String.class, ConfigurationDelegate.class);
            constructor.setAccessible(true);
        } catch (NoSuchMethodException e) {
            Log.e(TAG,  Thread.currentThread().getStackTrace()[2].getMethodName() + ", NoSuchMethodException: " + e.getMessage());
            throw (e);
        } catch (SecurityException e) {
            Log.e(TAG,  Thread.currentThread().getStackTrace()[2].getMethodName() + ", SecurityException: " + e.getMessage());
            throw (e);
        }
        Object instance;
        try {
            // Delegate choice: a set ConfigurationDelegate is always passed; with none set, a set
            // LocationMgrDelegate routes DelegateSyncMgr instead, and with neither set the null
            // ConfigurationDelegate is passed.
            instance = constructor.newInstance( mGlobalParams.appInfo, mAppLifeCycleMgr,  mGlobalParams.language, mGlobalParams.store, cfParams.config, mGlobalParams.sdkVersion, mGlobalParams.gameEngine, mGlobalParams.orientation,
                    mConfigurationDelegate != null || mLocationMgrDelegate == null ? mConfigurationDelegate : mDelegateSyncMgr);
        } catch (IllegalArgumentException e) {
            Log.e(TAG,  Thread.currentThread().getStackTrace()[2].getMethodName() + ", IllegalArgumentException: " + e.getMessage());
            throw (e);
        } catch (InvocationTargetException e) {
            Log.e(TAG,  Thread.currentThread().getStackTrace()[2].getMethodName() + ", InvocationTargetException: " + e.getMessage());
            e.printStackTrace();
            throw (e);
        } catch (InstantiationException e) {
            Log.e(TAG,  Thread.currentThread().getStackTrace()[2].getMethodName() + ", InstantiationException: " + e.getMessage());
            throw (e);
        } catch (IllegalAccessException e) {
            Log.e(TAG,  Thread.currentThread().getStackTrace()[2].getMethodName() + ", InstantiationException: " + e.getMessage());
            throw (e);
        }

        mConfigurationFetcher = (ConfigurationFetcher) instance;

        Class externalConfigurationFetcherImplCls;
        try {
            // Resolved with Class.forName directly, without the configuration fetcher dex loader.
            externalConfigurationFetcherImplCls = Class.forName( "com.privotec.publishingsdk.configurationfetcher.ExternalConfiguration");
        } catch (ClassNotFoundException e) {
            Log.e(TAG,  Thread.currentThread().getStackTrace()[2].getMethodName() + ", ClassNotFoundException: " + e.getMessage() + ". is the file configurationfetcher.jar included in the project?");
            throw (e);
        }

        Constructor<?> externalConstructor;
        try {
            externalConstructor = externalConfigurationFetcherImplCls.getDeclaredConstructor(Map.class);
            externalConstructor.setAccessible(true);
        } catch (NoSuchMethodException e) {
            Log.e(TAG,  Thread.currentThread().getStackTrace()[2].getMethodName() + ", NoSuchMethodException: " + e.getMessage());
            throw (e);
        } catch (SecurityException e) {
            Log.e(TAG,  Thread.currentThread().getStackTrace()[2].getMethodName() + ", SecurityException: " + e.getMessage());
            throw (e);
        }
        Object externalInstance;
        try {
            // extConfig is null when psdk.json has no externalConfiguration object, and the
            // constructor receives that null.
            externalInstance = externalConstructor.newInstance(cfParams.extConfig);
        } catch (IllegalArgumentException e) {
            Log.e(TAG,  Thread.currentThread().getStackTrace()[2].getMethodName() + ", IllegalArgumentException: " + e.getMessage());
            throw (e);
        } catch (InvocationTargetException e) {
            Log.e(TAG,  Thread.currentThread().getStackTrace()[2].getMethodName() + ", InvocationTargetException: " + e.getMessage());
            e.printStackTrace();
            throw (e);
        } catch (InstantiationException e) {
            Log.e(TAG,  Thread.currentThread().getStackTrace()[2].getMethodName() + ", InstantiationException: " + e.getMessage());
            throw (e);
        } catch (IllegalAccessException e) {
            Log.e(TAG,  Thread.currentThread().getStackTrace()[2].getMethodName() + ", InstantiationException: " + e.getMessage());
            throw (e);
        }


        mExtConfiguration = (ExternalConfigurationService) externalInstance;
    }

    /**
     * Builds the implementation with its no-argument constructor, then configures it through
     * initialize with store, appInfo, the section map and DelegateSyncMgr in the
     * DynamicAppExpansionDelegate slot.
     */
    private void createDynamicAppExpansion() throws Exception {
        if (MULTI_DEX_SUPPORT && !mGlobalParams.debugMode && mDynamicAppExpansionDexClassLoader == null) {
            mDynamicAppExpansionDexClassLoader = createDexClassLoader("dynamicappexpansion.dex");
            if (mDynamicAppExpansionDexClassLoader == null) {
                Log.e(TAG, "failed to load dynamicappexpansion.dex");
            }
        }
        Class dynamicAppExpansionImplCls;
        try {
            dynamicAppExpansionImplCls = loadClass("com.privotec.publishingsdk.dynamicappexpansion.DynamicAppExpansionImpl", mDynamicAppExpansionDexClassLoader);
        } catch (ClassNotFoundException e) {
            Log.e(TAG, Thread.currentThread().getStackTrace()[2].getMethodName() + ", ClassNotFoundException: " + e.getMessage() + ". is the file dynamicappexpansion.jar included in the project?");
            throw (e);
        }

        Constructor<?> constructor;
        try {
            constructor = dynamicAppExpansionImplCls.getDeclaredConstructor();
            constructor.setAccessible(true);
        } catch (NoSuchMethodException e) {
            Log.e(TAG, Thread.currentThread().getStackTrace()[2].getMethodName() + ", NoSuchMethodException: " + e.getMessage());
            throw (e);
        } catch (SecurityException e) {
            Log.e(TAG, Thread.currentThread().getStackTrace()[2].getMethodName() + ", SecurityException: " + e.getMessage());
            throw (e);
        }
        Object instance;
        try {
            instance = constructor.newInstance();
        } catch (IllegalArgumentException e) {
            Log.e(TAG, Thread.currentThread().getStackTrace()[2].getMethodName() + ", IllegalArgumentException: " + e.getMessage());
            throw (e);
        } catch (InvocationTargetException e) {
            Log.e(TAG, Thread.currentThread().getStackTrace()[2].getMethodName() + ", InvocationTargetException: " + e.getMessage());
            e.printStackTrace();
            throw (e);
        } catch (InstantiationException e) {
            Log.e(TAG, Thread.currentThread().getStackTrace()[2].getMethodName() + ", InstantiationException: " + e.getMessage());
            throw (e);
        } catch (IllegalAccessException e) {
            Log.e(TAG, Thread.currentThread().getStackTrace()[2].getMethodName() + ", InstantiationException: " + e.getMessage());
            throw (e);
        }


        Method initializeMethod;
        try {
            initializeMethod = dynamicAppExpansionImplCls.getDeclaredMethod("initialize", String.class, PublishingSDKAppInfo.class, Map.class, DynamicAppExpansionDelegate.class);
            initializeMethod.setAccessible(true);
        } catch (SecurityException e) {
            Log.e(TAG, Thread.currentThread().getStackTrace()[2].getMethodName() + ", SecurityException: " + e.getMessage());
            throw (e);
        } catch (NoSuchMethodException e) {
            Log.e(TAG, Thread.currentThread().getStackTrace()[2].getMethodName() + ", NoSuchMethodException: " + e.getMessage());
            throw (e);
        }

        try {
            initializeMethod.invoke(instance, mGlobalParams.store, mGlobalParams.appInfo,  mDynamicAppExpansionParams.config, mDelegateSyncMgr);
        } catch (IllegalArgumentException e) {
            Log.e(TAG, Thread.currentThread().getStackTrace()[2].getMethodName() + ", IllegalArgumentException: " + e.getMessage());
            throw (e);
        } catch (IllegalAccessException e) {
            Log.e(TAG, Thread.currentThread().getStackTrace()[2].getMethodName() + ", IllegalAccessException: " + e.getMessage());
            throw (e);
        } catch (InvocationTargetException e) {
            Log.e(TAG, Thread.currentThread().getStackTrace()[2].getMethodName() + ", InvocationTargetException: " + e.getMessage());
            throw (e);
        }

        mDynamicAppExpansion = (DynamicAppExpansion) instance;
    }

    /**
     * Substitutes and keeps a stub when no analytics implementation was created, so the result is
     * never null; unlike getAnalytics it logs nothing.
     */
    public AnalyticsExt getAnalyticsExt() {
        if (mAnalyticsExt == null) {
            mAnalyticsExt = new AnalyticsExtFake();
        }
        return mAnalyticsExt;
    }

    /**
     * Substitutes and keeps a no-op stub with a warning when analytics was not created, so the
     * result is never null. createAnalytics assigns the field directly, so a stub stored before
     * wire is replaced by the real implementation.
     */
    public Analytics getAnalytics() {
        if (mAnalytics == null) {
            Log.w(TAG, "analytics service was not initiated - a stub place holder will recieve all analytics calls");
            mAnalytics = new AnalyticsFake();
        }
        return mAnalytics;
    }
    
    /**
     * Reflects the latest setLanguage call, or the start-time language otherwise.
     */
    public String getLanguage() {return mGlobalParams.language;};

    /**
     * These getters return null when the section was disabled, when start failed, or before wire
     * reached that service.
     */
    public AppsFlyer getAppsFlyer() { return mAppsFlyer;}
    
    public Banners getBanners() {return mBanners;};
    
    public AppShelfService getAppShelfService() { return mAppShelfService;}
    
    public GameLevelData getGameLevelData() {return mGameLevelData;};

    public RuntimeConfig getRuntimeConfig() {return mRuntimeConfig;};
    
    public ConfigurationFetcher getConfigurationFetcher() {return mConfigurationFetcher;};

    public RewardedAdsService getRewardedAdsService() {return mRewardedAdsService;};
    public SocialGameService getSocialGameService() {return mSocialGameService;};
    public LocationMgr getLocationMgr() {return mLocationMgr;};

    /**
     * Null until createYouTubeWebView has succeeded at least once.
     */
    public YouTubeWebView getYouTubeService() {return mYouTubeService;};

    /**
     * Null whenever the configuration fetcher was not created, because both are built by
     * createConfigurationFetcherService.
     */
    public ExternalConfigurationService getExtConfiguration() {return mExtConfiguration;};

    public DynamicAppExpansion getDynamicAppExpansion() {return mDynamicAppExpansion;}

    public AppLifeCycleMgr getAppLifeCycleMgr() {return mAppLifeCycleMgr;}

    public PublishingSDKAppLogger getLogger() {return mLogger;}

    /**
     * Unlike the wire-time create methods, the YouTube helpers log and return null instead of
     * throwing, so createYouTubeWebView can report false.
     */
    private YouTubeWebView createYouTubeService(YouTubeWebViewDelegate delegate)
    {
        Class youtubeServiceImplCls;
        try {
            youtubeServiceImplCls = loadClass( "com.privotec.publishingsdk.youtube.YouTubeWebViewService", mYoutubeDexClassLoader);
        } catch (ClassNotFoundException e) {
            Log.e(TAG,  Thread.currentThread().getStackTrace()[2].getMethodName() + ", ClassNotFoundException: " + e.getMessage() + ". is the file psdkyoutube.jar included in the project?");
            return null;
        }

        Constructor<?> constructor;
        try {
            constructor = youtubeServiceImplCls.getDeclaredConstructor(YouTubeWebViewDelegate.class);
            constructor.setAccessible(true);
        } catch (NoSuchMethodException e) {
            Log.e(TAG,  Thread.currentThread().getStackTrace()[2].getMethodName() + ", NoSuchMethodException: " + e.getMessage());
            return null;
        } catch (SecurityException e) {
            Log.e(TAG,  Thread.currentThread().getStackTrace()[2].getMethodName() + ", SecurityException: " + e.getMessage());
            return null;
        }
        Object instance;
        try {
            instance = constructor.newInstance(delegate);
        } catch (IllegalArgumentException e) {
            Log.e(TAG,  Thread.currentThread().getStackTrace()[2].getMethodName() + ", IllegalArgumentException: " + e.getMessage());
            return null;
        } catch (InvocationTargetException e) {
            Log.e(TAG,  Thread.currentThread().getStackTrace()[2].getMethodName() + ", InvocationTargetException: " + e.getMessage());
            return null;
        } catch (InstantiationException e) {
            Log.e(TAG,  Thread.currentThread().getStackTrace()[2].getMethodName() + ", InstantiationException: " + e.getMessage());
            return null;
        } catch (IllegalAccessException e) {
            Log.e(TAG,  Thread.currentThread().getStackTrace()[2].getMethodName() + ", InstantiationException: " + e.getMessage());
            return null;
        }

        return (YouTubeWebView) instance;
    }

    /**
     * Builds one view at the given position and size, using the activity from GlobalParams;
     * returns null on any reflection failure.
     */
    private YouTubeWebView createYouTubeWebViewImpl(int posx, int posy, int width, int height, YouTubeWebViewDelegate delegate)
    {
        Class youtubeWebViewImplCls;
        try {
            youtubeWebViewImplCls = loadClass( "com.privotec.publishingsdk.youtube.YouTubeWebViewImpl", mYoutubeDexClassLoader);
        } catch (ClassNotFoundException e) {
            Log.e(TAG,  Thread.currentThread().getStackTrace()[2].getMethodName() + ", ClassNotFoundException: " + e.getMessage() + ". is the file psdkyoutube.jar included in the project?");
            return null;
        }

        Constructor<?> constructor;
        try {
            constructor = youtubeWebViewImplCls.getDeclaredConstructor(Activity.class, int.class, int.class, int.class, int.class, YouTubeWebViewDelegate.class);
            constructor.setAccessible(true);
        } catch (NoSuchMethodException e) {
            Log.e(TAG,  Thread.currentThread().getStackTrace()[2].getMethodName() + ", NoSuchMethodException: " + e.getMessage());
            return null;
        } catch (SecurityException e) {
            Log.e(TAG,  Thread.currentThread().getStackTrace()[2].getMethodName() + ", SecurityException: " + e.getMessage());
            return null;
        }
        Object instance;
        try {
            instance = constructor.newInstance( mGlobalParams.activity, posx, posy, width, height, delegate);
        } catch (IllegalArgumentException e) {
            Log.e(TAG,  Thread.currentThread().getStackTrace()[2].getMethodName() + ", IllegalArgumentException: " + e.getMessage());
            return null;
        } catch (InvocationTargetException e) {
            Log.e(TAG,  Thread.currentThread().getStackTrace()[2].getMethodName() + ", InvocationTargetException: " + e.getMessage());
            return null;
        } catch (InstantiationException e) {
            Log.e(TAG,  Thread.currentThread().getStackTrace()[2].getMethodName() + ", InstantiationException: " + e.getMessage());
            return null;
        } catch (IllegalAccessException e) {
            Log.e(TAG,  Thread.currentThread().getStackTrace()[2].getMethodName() + ", InstantiationException: " + e.getMessage());
            return null;
        }


        return (YouTubeWebView) instance;
    }

    /**
     * Creates the shared YouTube service lazily with the first view's delegate, then adds the view
     * to it through a reflective addView call. Returns the view on success and null on failure; a
     * created service stays assigned even when adding the view fails.
     */
    private YouTubeWebView addYouTubeViewToService(YouTubeWebView ytwv, YouTubeWebViewDelegate delegate)
    {
        YouTubeWebView res = null;
        if (null == mYouTubeService)
        {
            mYouTubeService = createYouTubeService(delegate);
            if (null == mYouTubeService)
            {
                return null;
            }
        }

        Class<?> youtubeServiceImplCls;
        try {
            youtubeServiceImplCls = loadClass( "com.privotec.publishingsdk.youtube.YouTubeWebViewService", mYoutubeDexClassLoader);
            
        } catch (ClassNotFoundException e) {
            Log.e(TAG,  Thread.currentThread().getStackTrace()[2].getMethodName() + ", ClassNotFoundException: " + e.getMessage() + ". is the file psdkyoutube.jar included in the project?");
            return null;
        }

        Method addViewMethod;
        try {
            addViewMethod = youtubeServiceImplCls.getDeclaredMethod("addView", YouTubeWebView.class);
            addViewMethod.setAccessible(true);
        } catch (SecurityException e) {
            Log.e(TAG,  Thread.currentThread().getStackTrace()[2].getMethodName() + ", SecurityException: " + e.getMessage());
            return null;
        } catch (NoSuchMethodException e) {
            Log.e(TAG,  Thread.currentThread().getStackTrace()[2].getMethodName() + ", NoSuchMethodException: " + e.getMessage());
            return null;
        }

        try {
            addViewMethod.invoke(mYouTubeService, ytwv);
            // res is set only after invoke returns, so any exception below leaves the null result.
            res = ytwv;
        } catch (IllegalArgumentException e) {
            Log.e(TAG,  Thread.currentThread().getStackTrace()[2].getMethodName() + ", IllegalArgumentException: " + e.getMessage());
        } catch (IllegalAccessException e) {
            Log.e(TAG,  Thread.currentThread().getStackTrace()[2].getMethodName() + ", IllegalAccessException: " + e.getMessage());
        } catch (InvocationTargetException e) {
            Log.e(TAG,  Thread.currentThread().getStackTrace()[2].getMethodName() + ", InvocationTargetException: " + e.getMessage());
        }



        return res;
    }

    /**
     * Stores the new language and pushes it to each created service that takes language changes.
     * Analytics is checked with instanceof so the AnalyticsFake stub is skipped; the other
     * services are cast directly, so each must implement Language.
     */
    public void setLanguage(String language) {
        mGlobalParams.language = language;

        if (mAnalytics instanceof Language) {
            ((Language) mAnalytics).setLanguage(language);
        }

        if (null != mAppShelfService) {
            ((Language)mAppShelfService).setLanguage(language);
        }

        if (null != mGameLevelData) {
            ((Language)mGameLevelData).setLanguage(language);
        }

        if (null != mConfigurationFetcher) {
            ((Language)mConfigurationFetcher).setLanguage(language);
        }

        if (null != mBanners) {
            ((Language)mBanners).setLanguage(language);
        }
    }

    /**
     * Accepts levels from None through Info inclusive; anything outside that range switches
     * logging off instead of being clamped. Example: a level above Info sets None. Before wire
     * there is no logger and the call does nothing.
     */
    public void setLogLevel(int newLogLevel) {

        if (null != mLogger) {
            if (newLogLevel < PublishingSDKAppLogger.None || newLogLevel > PublishingSDKAppLogger.Info) {
                mLogger.mLogLevel = PublishingSDKAppLogger.None;
                return;
            }

            mLogger.mLogLevel = newLogLevel;
        }
    }

    public boolean isYoutubeSupported() {
        return false;
    }

    /**
     * Returns true only when both the view was created and it was added to the shared service; a
     * view that fails to be added is dropped.
     */
    public boolean createYouTubeWebView(int posx, int posy, int width, int height, YouTubeWebViewDelegate delegate)
    {
        boolean res = true;

        // The YouTube loader is built here rather than in wire, because YouTube views are created
        // on demand.
        if (MULTI_DEX_SUPPORT && !mGlobalParams.debugMode && mYoutubeDexClassLoader == null) {
            mYoutubeDexClassLoader = createDexClassLoader("youtube.dex");
            if (mYoutubeDexClassLoader == null) {
                Log.e(TAG, "failed to load youtube.dex");
            }
        }
        YouTubeWebView ytwv = createYouTubeWebViewImpl(posx, posy, width, height, delegate);
        if (null == ytwv)
        {
            res = false;
        }
        else
        {
            ytwv = addYouTubeViewToService(ytwv, delegate);
            if (null == ytwv)
            {
                res = false;
            }
        }
        return res;
    }

    /**
     * Forwards to purchaseAd on the location manager by reflection when one was created; with no
     * location manager nothing happens, and reflection errors are only logged.
     */
    public void purchaseAd() {
        if (null != mLocationMgr) {
            if (MULTI_DEX_SUPPORT && !mGlobalParams.debugMode && mMonetizationBannersDexClassLoader == null) {
                mMonetizationBannersDexClassLoader = createDexClassLoader("monetization_banners.dex");
                if (mMonetizationBannersDexClassLoader == null) {
                    Log.e(TAG, "failed to load monetization_banners.dex");
                }
            };
            Class locationMgrImplCls = null;
            try {
                locationMgrImplCls = loadClass("com.privotec.publishingsdk.monetization.locationmgr.LocationMgrImpl", mMonetizationBannersDexClassLoader);
            } catch (ClassNotFoundException e) {
                Log.e(TAG,  Thread.currentThread().getStackTrace()[2].getMethodName() + ", ClassNotFoundException: " + e.getMessage() + ". is the file monetization.jar included in the project?");
            }

            Method purchaseAdMethod = null;
            try {
                purchaseAdMethod = locationMgrImplCls.getDeclaredMethod("purchaseAd");
                purchaseAdMethod.setAccessible(true);
            } catch (SecurityException e) {
                Log.e(TAG,  Thread.currentThread().getStackTrace()[2].getMethodName() + ", SecurityException: " + e.getMessage());
            } catch (NoSuchMethodException e) {
                Log.e(TAG,  Thread.currentThread().getStackTrace()[2].getMethodName() + ", NoSuchMethodException: " + e.getMessage());
            }

            try {
                purchaseAdMethod.invoke(mLocationMgr);
            } catch (IllegalArgumentException e) {
                Log.e(TAG,  Thread.currentThread().getStackTrace()[2].getMethodName() + ", IllegalArgumentException: " + e.getMessage());
            } catch (IllegalAccessException e) {
                Log.e(TAG,  Thread.currentThread().getStackTrace()[2].getMethodName() + ", IllegalAccessException: " + e.getMessage());
            } catch (InvocationTargetException e) {
                Log.e(TAG,  Thread.currentThread().getStackTrace()[2].getMethodName() + ", InvocationTargetException: " + e.getMessage());
            }
        }

    }

    /**
     * Recursive map conversion: nested JSONObject values become nested maps, while JSONArray and
     * other values are kept as they are. Example: {"a":{"b":1}} becomes {a={b=1}}.
     */
    public Map<String, Object> JsonObjectToMap(JSONObject json) throws JSONException {

        Iterator<String> keysItr = json.keys();
        Map<String, Object> map = new HashMap<String, Object>();

        while(keysItr.hasNext()) {
            String key = keysItr.next();
            Object value = json.get(key);

            if(value instanceof JSONObject) {
                value = JsonObjectToMap((JSONObject)value);
            }
            map.put(key, value);
        }
        return map;

    }

    /**
     * Clears the singleton, the banner layout and the banner, web view, rewarded ads, social game
     * and location delegates; afterwards instance() returns null and the next setup builds a new
     * ServiceManager.
     */
    private void onDestroy() {
        mServiceManager = null;
        mBannersLayout = null;
        mBannersDelegate = null;
        mWebViewDelegate = null;
        mRewardedAdsDelegate = null;
        mSocialGameDelegate = null;
        mLocationMgrDelegate = null;
    }

    /**
     * Copies the asset ttpsdk/dex/<dexName> into the app-private dex directory in 8 KiB chunks,
     * then builds a DexClassLoader over that file with the private outdex directory for optimized
     * output and the activity's class loader as parent. A failed copy is only logged, and the
     * loader is still built over the target path.
     */
    private DexClassLoader createDexClassLoader(String dexName) {
        File dexInternalStoragePath = new File(mGlobalParams.activity.getDir("dex", Context.MODE_PRIVATE), dexName);
        try {
            BufferedInputStream bis = null;
            OutputStream dexWriter = null;

            AssetManager am = mGlobalParams.activity.getAssets();

            final int BUF_SIZE = 8 * 1024;
            bis = new BufferedInputStream(am.open("ttpsdk/dex/" + dexName));
            dexWriter = new BufferedOutputStream(new FileOutputStream(dexInternalStoragePath));
            byte[] buf = new byte[BUF_SIZE];
            int len;
            // read returns -1 at the end of the stream, which ends the loop; 0 cannot occur for a
            // positive length, so > 0 and != -1 behave the same here.
            while ((len = bis.read(buf, 0, BUF_SIZE)) > 0) {
                dexWriter.write(buf, 0, len);
            }
            dexWriter.close();
            bis.close();
        } catch (Exception e) {
            Log.e(TAG,  Thread.currentThread().getStackTrace()[2].getMethodName() + ", Exception: " + e.getMessage());
        }

        final File optimizedDexOutputPath = mGlobalParams.activity.getDir("outdex", Context.MODE_PRIVATE);
        return new DexClassLoader(dexInternalStoragePath.getAbsolutePath(),
                optimizedDexOutputPath.getAbsolutePath(), null,
                mGlobalParams.activity.getClassLoader());
    }

    /**
     * The same condition that decides whether a loader is built also decides whether it is used;
     * otherwise the class comes from Class.forName and the loader argument is ignored.
     */
    private Class<?> loadClass(String clsName, DexClassLoader classLoader) throws ClassNotFoundException {

        if (MULTI_DEX_SUPPORT && !mGlobalParams.debugMode) {
            return classLoader.loadClass(clsName);
        }
        return  Class.forName(clsName);
     }
}
