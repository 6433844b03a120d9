/*
 * Drives a banner ad waterfall: it builds an ordered list of ad services from the bannersProviders
 * configuration, always with house ads last, and shows the first one that is ready. Each service
 * reports back through onBannerReady and onBannerFailed. A failure moves to the next index. A
 * success shows the banner and starts a one-shot timer that restarts the waterfall from index 0
 * after adDisplayTime. Configuration updates rebuild the list when the provider array changes,
 * pause and resume cancel and restore the pending timer, and a connectivity receiver writes a
 * one-element flag array shared with the services. View work is posted to the activity's UI
 * thread, while timers fire on their own threads.
 */
package com.privotec.publishingsdk.banners;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.ViewGroup;

import com.privotec.publishingsdk.core.AppLifeCycleDelegate;
import com.privotec.publishingsdk.core.AppLifeCycleMgr;
import com.privotec.publishingsdk.core.AppLifeCycleResumeState;
import com.privotec.publishingsdk.core.Language;
import com.privotec.publishingsdk.core.PublishingSDKAppInfo;
import com.privotec.publishingsdk.core.ServiceManager;
import com.privotec.publishingsdk.core.utils.Utils;
import com.privotec.publishingsdk.services.Banners;
import com.privotec.publishingsdk.services.BannersDelegate;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Serves as the public Banners API, as the callback target for every ad service
 * (BannersInternalDelegate) and for the configuration (BannersConfigurationDelegate), and as a
 * lifecycle listener through AppLifeCycleDelegate.
 */
public class BannersImpl extends AppLifeCycleDelegate implements Banners, BannersInternalDelegate, BannersConfigurationDelegate, Language {

    /**
     * Banner height picked in initAdsServices from the screen's banner size class: 90, 60 or 50;
     * getAdHeight returns it as a float.
     */
    private int mAdHeight;
    private BannersDelegate mDelegate;
    private static final String TAG = BannersImpl.class.getSimpleName();
    private PublishingSDKAppInfo mAppInfo;
    /**
     * A one-element array, so one mutable flag can be handed by reference to each AdMob and real
     * ads service; the connectivity receiver overwrites index 0. It starts false until the first
     * broadcast arrives.
     */
    protected boolean[] mConnectivity;
    protected BannersConfiguration mBannersConfiguration;
    protected HouseAdsService mHouseAdsService;
    /**
     * The waterfall in priority order as built by initializePriority; the house ads service is
     * always the last element, which onBannerFailed relies on when it reads index i + 1.
     */
    protected List<AdsService> mAdsServices;
    /**
     * The service whose banner is on screen, or null; showAd hides the previous one before
     * replacing it, and hide clears it on the UI thread.
     */
    private AdsService mCurrentlyShownAdsService;
    private String mOrientation;
    /**
     * Refresh interval in milliseconds; 0 means no timed refresh after a ready banner, and
     * onConfigurationUpdateReadConfiguration keeps 0 only when AdMob is the sole configured
     * provider.
     */
    private long mAdDisplayTime;
    /**
     * Set by onPaused when it cancels a pending refresh timer; while set, onBannerReady and
     * onBannerFailed do nothing, and onResume clears it and schedules a new request.
     */
    private boolean mResumeScheduler;
    /**
     * Pending refresh timer, read and replaced only inside synchronized (this) blocks, so at most
     * one tracked refresh is outstanding.
     */
    private Timer mDisplayAdTimer;
    private String mStore;
    private ViewGroup mLayout;
    /**
     * Static, so it is shared by every instance of the class, and the constructor resets it to
     * false. It gates the ready and failed callbacks; showAd sets it and hide clears it.
     */
    private static boolean mBannerIsShown = false;
    /**
     * True from the start of hide until its UI-thread part runs, so a show task that runs in
     * between skips displayAd.
     */
    private boolean mHiding = false;
    /**
     * Cached copy of showBannerAds, read by show; it is refreshed only in the constructor and in
     * onConfigurationUpdateReadConfiguration, whereas isActive reads the configuration directly.
     */
    private boolean mShowBannerAds;
    /**
     * AdMob key taken from the overrides' bannersProviders array; addProvider uses it when an
     * admob entry arrives with a null key.
     */
    private String mLocalAdMobKey;
    /**
     * The provider array last applied to the waterfall; it starts as an empty array, so the first
     * configuration update compares against a non-null value.
     */
    private JSONArray mBannersProvidersConfiguration;

    /**
     * Fields are assigned before initAdsServices because that call reads mStore, mOrientation,
     * mLayout and mAppInfo. At that point the waterfall array is still empty, so the first list
     * holds only house ads until a configuration update supplies providers.
     */
    protected BannersImpl(PublishingSDKAppInfo appInfo, Map<String, Object> configurationOverrides, AppLifeCycleMgr appLifeCycleMgr, ViewGroup layout, String configurationFlavor, String orientation, String store, BannersDelegate delegate)
    {
        mConnectivity = new boolean[1];
        mConnectivity[0] = false;
        mBannerIsShown = false;
        // The configuration receives this instance as its delegate, and both objects are
        // registered with the lifecycle manager so each gets lifecycle events.
        mBannersConfiguration = new BannersConfiguration(configurationOverrides, appInfo, store, configurationFlavor, orientation, this);
        appLifeCycleMgr.register(this);
        appLifeCycleMgr.register(mBannersConfiguration);
        mStore = store;
        mDelegate = delegate;
        mAppInfo = appInfo;
        mOrientation = orientation;
        mAdDisplayTime = 30 * 1000;
        mResumeScheduler = false;
        mLayout = layout;
        mShowBannerAds = mBannersConfiguration.getBool("showBannerAds", true);
        mBannersProvidersConfiguration = new JSONArray();
        initLocalAdMobKey(configurationOverrides);
        initAdsServices();
        initConnectivityManager();
    }

    /**
     * Maps a provider name, matched case-insensitively, to a new service appended to mAdsServices;
     * unknown names are only logged. A startapp key must split on ';' into exactly two non-empty
     * parts: 'a;b' is accepted, 'a;b;c' gives three parts, and 'a;' gives one because String.split
     * drops trailing empty strings.
     */
    private void addProvider(String providerName, String adKey) {
        if (providerName.equalsIgnoreCase("admob")) {
            // if the provider is admob, check if there is a key
            if (adKey == null) {
                // if there is no key, use the fallback key
                adKey = mLocalAdMobKey;
            }
            mAdsServices.add(createAdMobAdsService(adKey));
        }
        else if (providerName.equalsIgnoreCase("millennial")) {
            mAdsServices.add(createRealAdsService(adKey, "com.privotec.publishingsdk.adsproviders.millennial.MillennialAdsProviders", "Millennial"));
        }
        else if (providerName.equalsIgnoreCase("inmobi")) {
            mAdsServices.add(createRealAdsService(adKey, "com.privotec.publishingsdk.adsproviders.inmobi.InMobiAdsProviders", "Inmobi"));
        }
        else if (providerName.equalsIgnoreCase("applovin")) {
            mAdsServices.add(createRealAdsService(adKey, "com.privotec.publishingsdk.adsproviders.applovin.AppLovinAdsProviders", "Applovin"));
        }
        else if (providerName.equalsIgnoreCase("startapp")) {

            if (adKey != null && !adKey.isEmpty()) {
                String[] keys = adKey.split(";");

                System.out.println(keys.length);
                if (keys.length == 2 && keys[0].length() > 0 && keys[1].length() > 0) {
                    mAdsServices.add(createRealAdsService(adKey, "com.privotec.publishingsdk.adsproviders.startapp.StartAppAdsProviders", "StartApp"));
                }
            }
        } else {
            Log.e(TAG, "provider: " + providerName + " is unknown");
        }
    }

    /**
     * Rebuilds the waterfall and prepares each service with its own new blocking view and the
     * shared layout. A real ads service whose mAdsProviders is still null after initialize is
     * dropped from the list; every other service gets its blocking view configured.
     */
    private void initAdsServices() {
        initializePriority();
        Utils.BannerSize size = calculateBannerSize();
        switch (size) {
            case BannerSizeLarge:
                mAdHeight = 90;
                break;
            case BannerSizeMedium:
                mAdHeight = 60;
                break;
            default:
                mAdHeight = 50;
                break;
        }

        // Removals are collected and applied after the loop, because removing from an ArrayList
        // during a for-each over it throws ConcurrentModificationException.
        List<AdsService> servicesToRemove = new ArrayList<>();
        for (AdsService service : mAdsServices) {
            service.initialize(this, mBannersConfiguration, mAppInfo, createBlockingView(), mLayout);
            if (service instanceof RealAdsService) {
                RealAdsService realAdsService = (RealAdsService)service;
                if (realAdsService.mAdsProviders != null) {
                    realAdsService.getBlockingView().configureView(mBannersConfiguration);
                }
                else {
                    servicesToRemove.add(service);
                }
            }
            else {
                service.getBlockingView().configureView(mBannersConfiguration);
            }
        }

        for (AdsService service : servicesToRemove) {
            mAdsServices.remove(service);
        }

        // House ads start loading 500 ms later on the UI thread, after the list is final.
        loadHouseAds();
    }

    /**
     * Reads only a JSONArray stored under bannersProviders; any other type or a missing entry
     * leaves mLocalAdMobKey null. The first admob entry that has adKey wins, and a JSONException
     * stops the scan and is logged.
     */
    private void initLocalAdMobKey(Map<String, Object> configurationOverrides) {
        try {
            Object bannersProviders = configurationOverrides.get("bannersProviders");
            if (bannersProviders != null) {
                if (bannersProviders instanceof JSONArray) {
                    JSONArray jsonArray = (JSONArray)bannersProviders;

                    for (int i = 0; i < jsonArray.length(); i++) {
                        JSONObject providerObj = jsonArray.getJSONObject(i);
                        if (providerObj.has("provider")) {
                            String providerName = providerObj.getString("provider");
                            if (providerName.equalsIgnoreCase("admob") && providerObj.has("adKey")) {
                                mLocalAdMobKey = providerObj.getString("adKey");
                                break;
                            }
                        }
                        else {
                            Log.e(TAG, "the provider at index: " + i + " is missing the key: " + "provider");
                        }
                    }
                }
            }
        }
        catch (JSONException e) {
            Log.e(TAG, "failed to parse banners providers, exception: " + e.getMessage());
        }
    }

    /**
     * An index at or past the end of the list is ignored, and no callback follows.
     */
    private void requestNewAd(int adIdx) {
        Log.v(TAG, "banners: requestNewAd, idx: " + adIdx);

        if (adIdx < mAdsServices.size()) {
            mAdsServices.get(adIdx).requestNewAd();
        }
    }

    /**
     * Fires once after delay: the task cancels its own timer, then posts a request for index 0 to
     * the UI thread, so every timed refresh restarts the waterfall from the top. Timer.schedule
     * throws IllegalStateException on a cancelled timer, and the catch logs it.
     */
    private void runTimerToRequestNewAd(final Timer timer, long delay) {
        try {
            timer.schedule(new TimerTask() {
                @Override
                public void run() {
                    // one request: the timer's thread ends
                    timer.cancel();
                    mAppInfo.getActivity().runOnUiThread(new Runnable() {

                        @Override
                        public void run() {
                            requestNewAd(0);
                        }
                    });
                }
            }, delay);
        } catch (Exception e) {
            Log.e(TAG, "banners: runTimerToRequestNewAd exception: " + e.getMessage());
        }
    }

    /**
     * With no display time, the request is sent at once when the shared connectivity flag is set;
     * otherwise a one-shot retry fires 30 seconds later. That retry timer is not stored in
     * mDisplayAdTimer, so hide and onPaused do not cancel it.
     */
    private void scheduleNewRequest() {

        Log.v(TAG, "banners: scheduleNewRequest");

        if (mAdDisplayTime == 0) {
            if (mConnectivity[0]) {
                requestNewAd(0);
            } else {
                // connectivity isn't available trying again in 30 sec
                Timer timer = new Timer();
                runTimerToRequestNewAd(timer, 30 * 1000);
            }
        } else {
            // Cancelling the earlier timer before creating a new one keeps a single pending
            // refresh: two ready callbacks 5 s apart leave only the second 30 s timer alive.
            synchronized (this) {
                if (mDisplayAdTimer != null) {
                    mDisplayAdTimer.cancel();
                    mDisplayAdTimer = null;
                }
                mDisplayAdTimer = new Timer();
                runTimerToRequestNewAd(mDisplayAdTimer, mAdDisplayTime);
            }
        }
    }

    /**
     * Returns true when the service is now on screen, including when it already was; in that case
     * only another impression is logged. After a successful show, the application hears
     * onBannerShown once per shown period, and the previous service is hidden so only one banner
     * is visible.
     */
    private boolean showAd(AdsService adsService) {

        Log.v(TAG, "banners: showAd " + adsService.getName());

        boolean retVal = true;
        if (mCurrentlyShownAdsService == adsService) {
            Log.v(TAG, "banners: showAd " + adsService.getName() + ", is already shown");
            adsService.logAnalytics("Ad Impression");
        } else {
            if (adsService.show()) {
                adsService.logAnalytics("Ad Impression");

                Log.v(TAG, "banners: showAd " + adsService.getName() + " is shown");
                if (!mBannerIsShown) {

                    mBannerIsShown = true;

                    Log.v(TAG, "banners: showAd " + adsService.getName() + " is shown, notify application");

                    mDelegate.onBannerShown();
                }

                if (mCurrentlyShownAdsService != null) {

                    Log.v(TAG, "banners: showAd " + adsService.getName() + ", is already shown");

                    mCurrentlyShownAdsService.hide();
                }
                mCurrentlyShownAdsService = adsService;

            } else {

                // When house ads fail to show but houseAdsMode is 'disable' in any case, the
                // banner still counts as shown and the delegate is notified, so the ready and
                // failed callbacks keep driving the waterfall; the method still returns false.
                if (adsService == mHouseAdsService) {
                    String houseAdsMode = mBannersConfiguration.getString("houseAdsMode");
                    if ((houseAdsMode != null) && (houseAdsMode.compareToIgnoreCase("disable") == 0)) {
                        if (!mBannerIsShown) {
                            mBannerIsShown = true;
                            mDelegate.onBannerShown();
                        }
                    }
                }

                retVal = false;
            }
        }

        return retVal;
    }

    /**
     * Reports onBannerFailed to the application delegate only when even house ads cannot be shown.
     */
    private void showHouseAdsOnUiThread() {
        if (!showAd(mHouseAdsService)) {
            mDelegate.onBannerFailed();
        }
    }

	/*
     * BannersInternalDelegate implementation
	 */

    @Override
    public void onBannerFailed(AdsService adsService) {

        // Ignored unless a banner is shown and no paused refresh is waiting. A house ads failure
        // just schedules the next refresh; any other failure moves to the next index. With [AdMob,
        // InMobi, House]: AdMob fails, so index 1 is requested on the UI thread; InMobi then
        // fails, index 2 is house ads, so they are shown and a refresh is scheduled. Keeping house
        // ads last keeps i + 1 in range.
        Log.v(TAG, "banners: onBannerFailed: " + adsService.getName());

        if (mBannerIsShown && !mResumeScheduler) {
            if (adsService == mHouseAdsService) {

                // house ads failed to load, schedule new request
                scheduleNewRequest();
            } else {

                for (int i = 0; i < mAdsServices.size(); ++i) {
                    if (mAdsServices.get(i) == adsService) {

                        Log.v(TAG, "banners: onBannerFailed: " + adsService.getName() + ", try to shown next ad, idx: " + (i + 1));

                        if (mAdsServices.get(i + 1) == mHouseAdsService) {

                            Log.v(TAG, "banners: no ad is ready, show house ads");

                            // Runs inline when already on the main thread and otherwise posts, so
                            // house ads are always shown from the UI thread.
                            if ((Looper.getMainLooper().getThread() == Thread.currentThread())) {
                                showHouseAdsOnUiThread();
                            } else {
                                mAppInfo.getActivity().runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        showHouseAdsOnUiThread();
                                    }
                                });
                            }

                            scheduleNewRequest();
                        } else {
                            final int nextAdIdx = i+1;
                            mAppInfo.getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    requestNewAd(nextAdIdx);
                                }
                            });
                        }
                    }
                }
            }
        }
    }

    /**
     * Protected, so subclasses can replace the size decision; it uses the activity and the
     * configured orientation.
     */
    protected Utils.BannerSize calculateBannerSize() {
        return Utils.calculateBannerSize(mAppInfo.getActivity(), mOrientation);
    }

    @Override
    public void onBannerReady(AdsService adsService) {

        // A ready banner is shown at once, replacing any other visible one, and a refresh timer is
        // set only when a display time is configured; with 0, no refresh is scheduled from here.
        Log.v(TAG, "banners: onBannerReady: " + adsService.getName());

        if (mBannerIsShown && !mResumeScheduler) {
            showAd(adsService);
            if (mAdDisplayTime > 0) {
                scheduleNewRequest();
            }
        }
    }

    @Override
    public float getAdHeight() {
        return mAdHeight;
    }

	/*
     * BannersConfigurationDelegate implementation
	 */

    @Override
    public void onConfigurationUpdate(boolean determined) {
        // Reads the scalar settings on the calling thread, then rebuilds the waterfall on the UI
        // thread. Activity.runOnUiThread runs the task inline only when already on the UI thread,
        // so from another thread onBannerConfigurationUpdate can fire before the waterfall is
        // reloaded.
        Log.v(TAG, "banners: onConfigurationUpdate");

        onConfigurationUpdateReadConfiguration();

        mAppInfo.getActivity().runOnUiThread(new Runnable() {

            @Override
            public void run() {
                onConfigurationUpdateLoadWaterfall();
            }
        });

        mDelegate.onBannerConfigurationUpdate();
    }

    /**
     * Rebuilds the services only when the provider array changed. Two nulls do nothing, a null on
     * one side only forces a rebuild, and two arrays are compared with Utils.compareJsonArrays. A
     * visible banner is hidden before the rebuild and shown again afterwards.
     */
    protected void onConfigurationUpdateLoadWaterfall() {
        JSONArray oldWaterfall = mBannersProvidersConfiguration;
        mBannersProvidersConfiguration = mBannersConfiguration.getJSONArray("bannersProviders");

        boolean shouldUpdateWaterfall = false;
        boolean shouldResumeBannerDisplay = false;

        if (mBannersProvidersConfiguration == null && oldWaterfall == null) {
            // do nothing
        }
        else if (!(mBannersProvidersConfiguration != null && oldWaterfall != null)) {
            shouldUpdateWaterfall = true;
        }
        else if (!Utils.compareJsonArrays(mBannersProvidersConfiguration, oldWaterfall)) {
            shouldUpdateWaterfall = true;
        }

        if (shouldUpdateWaterfall) {
            // reset all providers
            if (mCurrentlyShownAdsService != null) {
                shouldResumeBannerDisplay = true;
                // When called from onConfigurationUpdate, this runs on the UI thread, so hide's
                // posted work runs inline; mCurrentlyShownAdsService is null and mHiding is false
                // again before show is called below.
                hide();
            }

            // re-init providers
            initAdsServices();

            // update the blocking view configuration and load new ads information
            for (AdsService service : mAdsServices) {
                // initAdsServices already configured each blocking view; this pass repeats that
                // and asks every service, house ads included, to reload its configuration.
                service.getBlockingView().configureView(mBannersConfiguration);
                service.reloadConfiguration();
            }

            if (shouldResumeBannerDisplay) {
                show();
            }
        }
    }

    /**
     * adDisplayTime is read in seconds and stored in milliseconds. A negative value falls back to
     * 30000, and 0 is kept only when onlyAdMobIsConfigured is true. Examples: 0 with a single
     * AdMob entry stays 0, 0 with AdMob and InMobi becomes 30000, and 45 becomes 45000.
     */
    protected void onConfigurationUpdateReadConfiguration() {

        // set adDisplayTime and validate the default values.
        mAdDisplayTime = mBannersConfiguration.getInt("adDisplayTime", 30) * 1000;
        if (mAdDisplayTime <= 0) {
            if (!(mAdDisplayTime >= 0 && onlyAdMobIsConfigured())) {
                mAdDisplayTime = 30 * 1000;
            }
        }

        // change the visibility of the banner according to the configuration
        mShowBannerAds = mBannersConfiguration.getBool("showBannerAds", true);
    }

    @Override
    public boolean isBlockingViewNeeded() {

        // Only landscape layouts use a blocking view, and the decision comes from the first
        // service in the waterfall; the list always holds at least the house ads service, so index
        // 0 exists after construction.
        if(mOrientation.compareToIgnoreCase("landscape") == 0) {
            if(mBannersConfiguration.getBool("showBannerAds", true) &&
                    mAdsServices.get(0).getBlockingView().showBlockingAdsView()) {
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean shouldScaleScene() {
        // Scaling requires both showBannerAds (default true) and scaleScene (default false).
        if(mBannersConfiguration.getBool("showBannerAds", true)) {
            if(mBannersConfiguration.getBool("scaleScene", false)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean isAlignedToTop() {
        // Without showAdsAtTop in the configuration, banners are not aligned to the top.
        return mBannersConfiguration.getBool("showAdsAtTop", false);
    }

	/*
     * Banners implementation
	 */

    @Override
    public boolean isActive() {
        // Reads the live configuration value rather than the cached mShowBannerAds.
        return mBannersConfiguration.getBool("showBannerAds", true);
    }

    @Override
    public boolean isShown() {
        return mBannerIsShown;
    }

    @Override
    public void hide() {
        // mHiding is raised before anything else, so a show task already queued on the UI thread
        // skips displayAd. The refresh timer is cancelled at once and mBannerIsShown is cleared on
        // the caller's thread, so ready and failed callbacks are ignored even before the UI-thread
        // part removes the banner.
        mHiding = true;

        Log.v(TAG, "banners: hide");

        synchronized (this) {
            if (mDisplayAdTimer != null) {
                mDisplayAdTimer.cancel();
                mDisplayAdTimer = null;
            }
        }

        mAppInfo.getActivity().runOnUiThread(new Runnable() {

            @Override
            public void run() {
                Log.v(TAG, "banners: synced hide");

                if (mCurrentlyShownAdsService != null) {
                    mCurrentlyShownAdsService.hide();
                    // onBannerHidden is reported only if a service was actually on screen.
                    mDelegate.onBannerHidden();
                    mCurrentlyShownAdsService = null;
                }

                mHiding = false;
            }
        });

        mBannerIsShown = false;
    }

    @Override
    public boolean show() {

        // Returns false when banners are disabled, when the location view is visible or when a
        // rewarded ad is playing, and returns true without refreshing when already shown.
        // Otherwise it posts displayAd followed by a request for index 0, and returns true before
        // anything is on screen.
        Log.v(TAG, "banners: show");

        if (!mShowBannerAds) {
            Log.v(TAG, "banners: show return false because mShowBannerAds: " + mShowBannerAds);
            return false;
        }

        if (mBannerIsShown) {
            Log.v(TAG, "banners: show return true because banners is already shown");
            return true;
        }

        if(ServiceManager.instance() != null) {
            if (ServiceManager.instance().getLocationMgr() != null && ServiceManager.instance().getLocationMgr().isViewVisible()) {
                Log.v(TAG, "banners: show return false because a location is visible !");
                return false;
            }
            if (ServiceManager.instance().getRewardedAdsService() != null && ServiceManager.instance().getRewardedAdsService().isAdPlaying()) {
                Log.v(TAG, "banners: show return false because a rewarded ad is playing !");
                return false;
            }
        }

        // refresh on the main thread
        mAppInfo.getActivity().runOnUiThread(new Runnable() {

            @Override
            public void run() {
                // mBannerIsShown is set only when showAd succeeds, or by the house ads disable
                // rule. If no service is ready here, it stays false, and the ready and failed
                // callbacks ignore later results until show is called again.
                if (!mHiding) {
                    displayAd();
                    requestNewAd(0);
                }
            }
        });

        return true;
    }

    /**
     * On API 17 and later, getRealMetrics reports the full display including system decorations;
     * older versions fall back to getMetrics, which excludes them.
     */
    protected DisplayMetrics getMetrics() {
        DisplayMetrics defaultDisplayMetrics = new DisplayMetrics();

        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN_MR1) {
            mAppInfo.getActivity().getWindowManager().getDefaultDisplay().getRealMetrics(defaultDisplayMetrics);
        } else {
            mAppInfo.getActivity().getWindowManager().getDefaultDisplay().getMetrics(defaultDisplayMetrics);
        }

        return defaultDisplayMetrics;
    }

    @Override
    public void onResume(AppLifeCycleResumeState state) {
        // Only a refresh that onPaused actually cancelled is rescheduled, and it waits a full
        // display interval rather than the time that remained.
        if (mResumeScheduler) {
            mResumeScheduler = false;
            scheduleNewRequest();
        }
    }

    /**
     * Walks the waterfall in priority order and stops at the first ready service that showAd
     * accepts; a ready service that fails to show is skipped. If none succeeds, only a warning is
     * logged and no failure callback is sent.
     */
    protected void displayAd() {

        Log.v(TAG, "banners: displayAd");

        for (AdsService service : mAdsServices) {
            if (service.isReady()) {
                Log.v(TAG, "banners: displayAd, " + service.getName() + ", is ready");
                if (showAd(service)) {
                    Log.v(TAG, "banners: displayAd return true, showing: " + service.getName());
                    return;
                } else {
                    Log.v(TAG, "banners: displayAd, failed to show: " + service.getName());
                }
            } else {
                Log.v(TAG, "banners: displayAd, " + service.getName() + " is not ready.");
            }
        }

        Log.w(TAG, "house ads failed to show");
    }

    @Override
    public void setLanguage(String language) {
        mBannersConfiguration.setLanguage(language);
    }

    @Override
    public void onPaused() {
        // mResumeScheduler is set only when a tracked timer was pending, so pausing with no
        // refresh outstanding leaves onResume with nothing to do.
        synchronized (this) {
            if (mDisplayAdTimer != null) {
                mResumeScheduler = true;
                mDisplayAdTimer.cancel();
                mDisplayAdTimer = null;
            }
        }
    }

    protected AdMobAdsService createAdMobAdsService(String adKey)
    {
        // The AdMob service is passed the shared connectivity array along with its key and the
        // orientation.
        return new AdMobAdsService(mConnectivity, adKey, "Admob", mOrientation);
    }

    /**
     * The receiver is registered on the activity for CONNECTIVITY_CHANGE broadcasts. Each
     * broadcast rechecks availability with Utils.isNetworkAvailable, writes index 0 of the shared
     * array and forwards the new state to the configuration.
     */
    protected void initConnectivityManager() {
        // register for network state changes
        mAppInfo.getActivity().registerReceiver(new BroadcastReceiver() {

            @Override
            public void onReceive(Context context, Intent intent) {
                mConnectivity[0] = Utils.isNetworkAvailable(mAppInfo.getActivity());
                mBannersConfiguration.onConnectivityStateChanged(mConnectivity[0]);
            }
        }, new IntentFilter("android.net.conn.CONNECTIVITY_CHANGE"));
    }

    /**
     * Counts entries that have a provider and a non-empty adKey, and returns false as soon as any
     * entry follows the first counted one. It is true only when exactly one such entry exists, it
     * is admob, and it is the last element: [admob] and [entry without key, admob] give true,
     * while [admob, inmobi] and [admob, entry without key] give false. A JSONException keeps the
     * count reached so far.
     */
    public boolean onlyAdMobIsConfigured () {
        boolean hasOnlyAdMob = false;

        int adsServiceCnt = 0;
        Boolean adMobFound = false;

        JSONArray bannersProviders = mBannersConfiguration.getJSONArray("bannersProviders");
        if (bannersProviders != null) {
            try {
                for (int i = 0; i < bannersProviders.length(); i++) {
                    if (adsServiceCnt < 1) {
                        JSONObject providerObj = bannersProviders.getJSONObject(i);
                        if (providerObj.has("provider")) {
                            String adKey = null;
                            if (providerObj.has("adKey")) {
                                adKey = providerObj.getString("adKey");
                            }

                            if (adKey != null && !adKey.isEmpty()) {
                                adsServiceCnt++;
                                String providerName = providerObj.getString("provider");
                                if (providerName != null && providerName.equalsIgnoreCase("admob")) {
                                    adMobFound = true;
                                }
                            }
                        }
                    } else {
                        // more entries follow a configured provider
                        return hasOnlyAdMob;
                    }
                }
            }
            catch (JSONException e) {
                // do nothing
            }
        }
        if (adsServiceCnt == 1 && adMobFound) {
            hasOnlyAdMob = true;
        }

        return hasOnlyAdMob;
    }

    /**
     * Starts a fresh list on each call. Entries without a provider are logged, entries with a
     * missing or empty adKey are skipped, and a JSONException stops the loop but keeps the
     * services already added. House ads are appended last whether or not any provider was added.
     */
    protected void initializePriority()
    {
        mAdsServices = new ArrayList<>();

        // first try to load it from the waterfall.
        if (mBannersProvidersConfiguration != null) {
            try {
                for (int i = 0; i < mBannersProvidersConfiguration.length(); i++) {
                    JSONObject providerObj = mBannersProvidersConfiguration.getJSONObject(i);
                    if (providerObj.has("provider")) {
                        String adKey = null;
                        if (providerObj.has("adKey")) {
                            adKey = providerObj.getString("adKey");
                        }

                        if (adKey != null && !adKey.isEmpty()) {
                            String providerName = providerObj.getString("provider");
                            addProvider(providerName, adKey);
                        }

                    } else {
                        Log.e(TAG, "the provider at index: " + i + " is missing the key: " + "provider");
                    }
                }
            }
            catch (JSONException e) {
                Log.e(TAG, "failed to parse banners providers, exception: " + e.getMessage());
            }
        }

        // house ads are always the last item of the waterfall.
        createHouseAdsService();

        mAdsServices.add(mHouseAdsService);
    }

    protected void createHouseAdsService()
    {
        // Created once and reused, so identity checks against mHouseAdsService stay valid across
        // waterfall rebuilds.
        if (mHouseAdsService == null) {
            mHouseAdsService = new HouseAdsService(mStore, mOrientation);
        }
    }

    protected BlockingView createBlockingView() {
        // Each call builds a new view, so every service gets its own blocking view over the shared
        // layout.
        return new BlockingView(mAppInfo.getActivity(), mLayout, mOrientation);
    }

    protected RealAdsService createRealAdsService(String adKey, String className, String logTag) {
        // className and logTag are passed as given; a service whose mAdsProviders stays null after
        // initialize is removed in initAdsServices.
        return new RealAdsService(mConnectivity, adKey, className, logTag, mOrientation);
    }

    /**
     * A one-shot 500 ms delay: the task cancels its own timer so the timer thread ends, then loads
     * house ads on the UI thread.
     */
    protected void loadHouseAds()
    {
        try {
            final Timer timer = new Timer();
            timer.schedule(new TimerTask() {

                @Override
                public void run() {
                    timer.cancel();
                    mAppInfo.getActivity().runOnUiThread(new Runnable() {

                        @Override
                        public void run() {
                            mHouseAdsService.loadAd();
                        }
                    });
                }

            }, 500);
        } catch (Exception e) {
            Log.e(TAG, "banners: initAdsServices exception: " + e.getMessage());
        }
    }

    /**
     * Throws JSONException when the string is not a valid JSON array.
     */
    protected JSONArray createJSONArray(String jsonString) throws JSONException {
        return new JSONArray(jsonString);
    }
}
