/*
 * Top-level rewarded-ads service. It owns an ordered waterfall of provider bridges and one
 * AdsProviderDelegate that every bridge reports to. The constructor hands itself to a
 * ConfigurationFetcherHelper as its delegate and listens for connectivity changes. When a fetch
 * completes while online, initAdsProviders creates and inits the bridges on the UI thread. showAd
 * plays from the first ready bridge in list order, logs an analytics event and hides a visible
 * banner. Pause and resume go to the bridge that is playing.
 */
package com.privotec.publishingsdk.rewardedads;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.text.TextUtils;
import android.util.Log;

import com.privotec.publishingsdk.core.AnalyticsExt;
import com.privotec.publishingsdk.core.AppLifeCycleDelegate;
import com.privotec.publishingsdk.core.AppLifeCycleMgr;
import com.privotec.publishingsdk.core.AppLifeCycleResumeState;
import com.privotec.publishingsdk.core.ServiceManager;
import com.privotec.publishingsdk.core.utils.ConfigurationFetcherHelper;
import com.privotec.publishingsdk.core.utils.Utils;
import com.privotec.publishingsdk.services.ConfigurationFetcherDelegate;
import com.privotec.publishingsdk.services.RewardedAdsDelegate;
import com.privotec.publishingsdk.services.RewardedAdsService;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class RewardedAdsServiceImpl extends AppLifeCycleDelegate implements ConfigurationFetcherDelegate, RewardedAdsService {
    private static final String TAG = RewardedAdsServiceImpl.class.getSimpleName();

    /**
     * Refreshed by the connectivity receiver. isAdReady and onConfigurationFetched read it.
     */
    private boolean mConnectivity;
    private ConfigurationFetcherHelper mConfigurationFetcherHelper;
    private Activity mActivity;
    private boolean mBannerIsShown;
    private AdColonyBridge mAdColonyBridge;
    private FlurryAdsBridge mFlurryAdsBridge;
    private FyberBridge mFyberBridge;
    private UnityAdsBridge mUnityAdsBridge;
    private VungleBridge mVungleBridge;
    /**
     * List order is play priority. The list stays null when the config was null, and then
     * isAdReady and showAd return false.
     */
    private List<AdsProviderBridge> mAdsProvidersWaterfall = null;
    /**
     * Set by showAd. onResume clears it after forwarding, so only the first resume after an ad
     * reaches the bridge.
     */
    private AdsProviderBridge mCurrentlyPlayingProvider = null;
    private AdsProviderDelegate mAdsProviderDelegate = null;

    @Override
    public boolean isAdPlaying() {
        return ((mAdsProviderDelegate != null) && mAdsProviderDelegate.isAdPlaying());
    }
    
    public RewardedAdsServiceImpl(RewardedAdsDelegate rewardedAdsDelegate, Map<String, Object> config, Activity activity, AppLifeCycleMgr mgr) {
        // With a null config every field stays unset and no callbacks are registered.
        if (config == null) {
            Log.d(TAG, "Keys are empty. Intialization Failed!");
        } else {
            // Connectivity is sampled before the delegate is built, so the delegate starts with
            // the current status.
            mConnectivity = Utils.isNetworkAvailable(activity);
            mActivity = activity;
            mConfigurationFetcherHelper = new ConfigurationFetcherHelper(config, "rewardedAds", this);
            mgr.register(this);
            initConnectivityManager(activity);
            mAdsProviderDelegate = new AdsProviderDelegate(rewardedAdsDelegate, mConnectivity);
            mAdsProvidersWaterfall = new ArrayList<>();
            mBannerIsShown = false;
        }
    }

    private void initConnectivityManager(final Activity activity) {
        BroadcastReceiver connectivityReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                mConnectivity = Utils.isNetworkAvailable(activity);
                mAdsProviderDelegate.updateConnectivityStatus(mConnectivity);
            }
        };
        // Every connectivity broadcast re-reads network availability and pushes it to the
        // delegate.
        activity.registerReceiver(connectivityReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    @Override
    public void onConfigurationFetched(final boolean wasUpdated) {
        // A fetch callback that arrives while offline sets up no providers.
        if (mConnectivity) {
            mActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    initAdsProviders(mAdsProviderDelegate, mConfigurationFetcherHelper, mActivity);
                }
            });
        }
    }

    private void initAdsProviders(AdsProviderDelegate adsProviderDelegate, ConfigurationFetcherHelper configurationFetcherHelper, Activity activity) {
        Log.d(TAG, "Initializing ad providers");

        String fyberAppId = configurationFetcherHelper.getString("fyberAppId");

        // A non-empty Fyber app id makes Fyber the only provider on this pass. For example, "" or
        // null sends control to the else branch, which covers Flurry, AdColony, Unity Ads and
        // Vungle in that order.
        boolean enableFyber = !TextUtils.isEmpty(fyberAppId);

        if (enableFyber) {
            // Each bridge is created and added only once; later fetches call update with the new
            // enabled flag and do not run init again. A bridge joins the list before init, so its
            // 1-based position is the list size, for example 2 for AdColony after Flurry.
            if (mFyberBridge == null) {
                mFyberBridge = new FyberBridge();
                mAdsProvidersWaterfall.add(mFyberBridge);
                //check if under test
                if (!testWaterfall(mFyberBridge.getName(), mAdsProvidersWaterfall.size())) {
                    mFyberBridge.init(adsProviderDelegate, configurationFetcherHelper, activity);
                }
            } else {
                mFyberBridge.update(enableFyber, mFyberBridge.getName());
            }

        } else {
            String flurryVideoSpace = configurationFetcherHelper.getString("flurryVideoSpace");
            AnalyticsExt analyticsExt = ServiceManager.instance().getAnalyticsExt();
            // Flurry also needs an analytics extension with an active Flurry session.
            boolean enableFlurry = (!TextUtils.isEmpty(flurryVideoSpace) && (analyticsExt != null) && analyticsExt.isFlurrySessionActive());

            if (mFlurryAdsBridge == null) {
                // A provider that is disabled on the first pass is not created; a later fetch that
                // enables it creates it then.
                if (enableFlurry) {
                    mFlurryAdsBridge = new FlurryAdsBridge();
                    mAdsProvidersWaterfall.add(mFlurryAdsBridge);
                    if (!testWaterfall(mFlurryAdsBridge.getName(), mAdsProvidersWaterfall.size())) {
                        mFlurryAdsBridge.init(adsProviderDelegate, configurationFetcherHelper, activity);
                    }
                }
            } else {
                mFlurryAdsBridge.update(enableFlurry, mFlurryAdsBridge.getName());
            }

            String adColonyAppId  = configurationFetcherHelper.getString("adColonyApplicationId");
            String adColonyZoneId = configurationFetcherHelper.getString("adColonyZoneId");
            boolean enableAdColony = (!TextUtils.isEmpty(adColonyAppId) && !TextUtils.isEmpty(adColonyZoneId));

            if (mAdColonyBridge == null) {
                if (enableAdColony) {
                    mAdColonyBridge = new AdColonyBridge();
                    mAdsProvidersWaterfall.add(mAdColonyBridge);
                    if (!testWaterfall("AdColony", mAdsProvidersWaterfall.size())) {
                        mAdColonyBridge.init(adsProviderDelegate, configurationFetcherHelper, activity);
                    }
                }
            } else {
                mAdColonyBridge.update(enableAdColony, "AdColony");
            }

            String unityAdsGameId = configurationFetcherHelper.getString("unityAdsGameId");
            String unityAdsZoneId = configurationFetcherHelper.getString("unityAdsZoneId");
            boolean enableUnityAds = (!TextUtils.isEmpty(unityAdsGameId) && !TextUtils.isEmpty(unityAdsZoneId));

            if (mUnityAdsBridge == null) {
                if (enableUnityAds) {
                    mUnityAdsBridge = new UnityAdsBridge();
                    mAdsProvidersWaterfall.add(mUnityAdsBridge);
                    if (!testWaterfall("UnityAds", mAdsProvidersWaterfall.size())) {
                        mUnityAdsBridge.init(adsProviderDelegate, configurationFetcherHelper, activity);
                    }
                }
            } else {
                mUnityAdsBridge.update(enableUnityAds, "UnityAds");
            }

            boolean enableVungle = !TextUtils.isEmpty(configurationFetcherHelper.getString("vungleApplicationId"));

            if (mVungleBridge == null) {
                if (enableVungle) {
                    mVungleBridge = new VungleBridge();
                    mAdsProvidersWaterfall.add(mVungleBridge);
                    if (!testWaterfall("Vungle", mAdsProvidersWaterfall.size())) {
                        mVungleBridge.init(adsProviderDelegate, configurationFetcherHelper, activity);
                    }
                }
            } else {
                mVungleBridge.update(enableVungle, "Vungle");
            }
        }
    }

    @Override
    public boolean isAdReady() {
        boolean isAdReady = false;

        // ORs across all bridges, so each bridge is asked and logs even after one has answered
        // yes. When offline the result is false without asking any bridge.
        if (mConnectivity && (mAdsProvidersWaterfall != null)) {
            for (AdsProviderBridge adProviderBridge : mAdsProvidersWaterfall) {
                isAdReady |= adProviderBridge.isAdReady();
            }
        }

        Log.d(TAG, "isAdReady returned " + (isAdReady ? "YES" : "NO"));
        return isAdReady;
    }

    @Override
    public boolean showAd() {
        Log.d(TAG, "Trying to show ad");
        boolean isShown = false;

        if (mAdsProvidersWaterfall != null) {
            for (AdsProviderBridge adProviderBridge : mAdsProvidersWaterfall) {
                // The first ready bridge wins. For example, if Flurry is not ready and AdColony is
                // ready, AdColony plays and Unity Ads is not consulted.
                if (adProviderBridge.isAdReady()) {
                    // Recorded before showAd, so it stays set even if showAd returns false.
                    mCurrentlyPlayingProvider = adProviderBridge;
                    isShown = adProviderBridge.showAd();
                    break;
                }
            }

            if (isShown) {
                try {
                    JSONObject json = new JSONObject();
                    json.put("platform", "ANDROID");
                    json.put("adProvider", mCurrentlyPlayingProvider.getName());
                    json.put("adType", "REWARDED_VIDEO");
                    json.put("adStatus", "show");
                    json.put("incentivizedAd", true);
                    if (ServiceManager.instance().getAnalytics() != null) {
                        ServiceManager.instance().getAnalytics().logEvent(4L, "adShow", json, false);
                    }
                } catch (JSONException e) {
                    Log.e(TAG, "failed to create complexEvent to log rewarded video onShow. exception -" + e.toString());
                }
            }

            // The banner state goes to the delegate before the banner is hidden, so the delegate
            // knows whether the banner was visible.
            if ((isShown) && (ServiceManager.instance() != null) && (ServiceManager.instance().getBanners() != null)) {
                mBannerIsShown = ServiceManager.instance().getBanners().isShown();
                mAdsProviderDelegate.updateBannersWasShownStatus(mBannerIsShown);
                if (mBannerIsShown) {
                    ServiceManager.instance().getBanners().hide();
                }
            }
        }

        return isShown;
    }

    @Override
    public void onPaused() {
        Log.d(TAG, "onPaused");

        // Pauses go only to a bridge that was chosen by showAd.
        if (mCurrentlyPlayingProvider != null) {
            mCurrentlyPlayingProvider.onPaused();
        }
    }

    @Override
    public void onResume(AppLifeCycleResumeState state) {
        Log.d(TAG, "onResume");

        if (mCurrentlyPlayingProvider != null) {
            mCurrentlyPlayingProvider.onResume(state);
            mCurrentlyPlayingProvider = null;
        }
    }

    /***********************
     * Rewarded Ad testing *
     ***********************/

    public boolean testWaterfall(String providerName, int position) {
        // Always false here. A true return would leave that bridge in the waterfall without init.
        return false;
    }
}
