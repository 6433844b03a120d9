/*
 * Plugs the Fyber rewarded-video SDK in as a provider. init starts Fyber with the configured app
 * id and an optional security token, and fixes the activity request code. It then creates a
 * FyberDelegate that holds the loaded offer Intent and schedules the first request 10 seconds
 * later. showAd launches that Intent with startActivityForResult on the UI thread. The delegate
 * handles the result and asks for the next ad through requestAd(int). The static returnConfigs
 * methods expose mediation keys that stay unset until updateLocalFyberConfig stores them.
 */
package com.privotec.publishingsdk.rewardedads;

import android.app.Activity;
import android.content.Intent;

import com.fyber.Fyber;
import com.fyber.requesters.RewardedVideoRequester;
import com.fyber.utils.FyberLogger;
import com.privotec.publishingsdk.core.AnalyticsExt;
import com.privotec.publishingsdk.core.AppLifeCycleResumeState;
import com.privotec.publishingsdk.core.ServiceManager;
import com.privotec.publishingsdk.core.utils.ConfigurationFetcherHelper;

import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

public class FyberBridge extends AdsProviderBridgeImpl {

    /**
     * Used when "requestCode" is absent or empty. FyberDelegate accepts only activity results that
     * carry this code.
     */
    private static final int DEFAULT_REQUEST_CODE = 1000;
    /**
     * These static keys are shared by every instance; updateLocalFyberConfig writes them and the
     * returnConfigs methods read them.
     */
    private static String mAdColonyAppId;
    private static String mAdColonyZoneId;
    private static String mFlurryAPIKey;
    private static String mFlurryVideoSpace;
    private static String mInMobiRewardedVideoPropertyId;
    private static String mUnityAdsGameId;
    private static String mUnityAdsZoneId;
    private static String mVungleApplicationId;
    private Activity mActivity;
    private FyberDelegate mFyberDelegate;
    private Fyber.Settings mFyberService;
    private int mRequestCode;
    private AdsProviderDelegate mAdsProviderDelegate;
    /**
     * Set to false in init before any request. It is set while a request is posted and cleared
     * once the UI thread has issued it.
     */
    private Boolean mRequestInProgress;

    /**
     * The map holds both AdColony keys or neither. For example, an app id with a null zone id
     * gives an empty map.
     */
    public static Map<String, Object> returnConfigsAdColony() {
        Map<String, Object> config = new HashMap<>(2);
        if (mAdColonyAppId != null && mAdColonyZoneId != null) {
            config.put("app.id", mAdColonyAppId);
            config.put("zone.ids.rewarded.video", mAdColonyZoneId);
        }
        return config;
    }

    public static Map<String, Object> returnConfigsFlurry() {
        Map<String, Object> config = new HashMap<>(2);
        if (mFlurryAPIKey != null && mFlurryVideoSpace != null) {
            config.put("api.key", mFlurryAPIKey);
            config.put("ad.name.space", mFlurryVideoSpace);
        }
        return config;
    }

    public static Map<String, Object> returnConfigsInMobi() {
        Map<String, Object> config = new HashMap<>(1);
        if (mInMobiRewardedVideoPropertyId != null) {
            config.put("propertyId-rv", mInMobiRewardedVideoPropertyId);
        }
        return config;
    }

    public static Map<String, Object> returnConfigsUnityAds() {
        Map<String, Object> config = new HashMap<>(2);
        if (mUnityAdsZoneId != null && mUnityAdsGameId != null) {
            config.put("game.id.key", mUnityAdsGameId);
            config.put("zone.id.rewarded.video", mUnityAdsZoneId);
        }
        return config;
    }

    public static Map<String, Object> returnConfigsVungle() {
        Map<String, Object> config = new HashMap<>(1);
        if (mVungleApplicationId != null) {
            config.put("app.id", mVungleApplicationId);
        }
        return config;
    }

    @Override
    public String getName() {
        return "Fyber";
    }

    @Override
    public void init(AdsProviderDelegate adsProviderDelegate, ConfigurationFetcherHelper configurationFetcherHelper, Activity activity) {
        mRequestInProgress = false;

        String appId = configurationFetcherHelper.getString("fyberAppId");

        String securityToken = configurationFetcherHelper.getString("fyberClientSecurityToken");

        mActivity = activity;
        FyberLogger.enableLogging(true);

        //an empty Security Token means the local provider keys are used as a fallback
        if ((securityToken != null) && (securityToken.isEmpty())) {
            updateLocalFyberConfig(configurationFetcherHelper);
        }

        // Both null and empty become null, so Fyber starts without a security token in either
        // case.
        securityToken = (( (securityToken == null) || (securityToken.isEmpty()) ) ? null : securityToken);
        mFyberService= Fyber.with(appId, mActivity)
                .withSecurityToken(securityToken)
                .start();

        mRequestCode = DEFAULT_REQUEST_CODE;

        String rcStr = configurationFetcherHelper.getString("requestCode");
        if ((rcStr != null) && (!rcStr.isEmpty())) {
            // For example, "2000" makes 2000 the request code. Non-numeric text throws
            // NumberFormatException, which ends init after Fyber has already started and before
            // the delegate exists.
            mRequestCode = Integer.parseInt(rcStr);
        }

        mAdsProviderDelegate = adsProviderDelegate;
        // The delegate is built only after the request code is final, because its result filter
        // copies that code.
        mProviderDelegate = mFyberDelegate = new FyberDelegate(adsProviderDelegate, mRequestCode, this);

        // The first request waits 10000 ms.
        requestAd(10000);
    }

    @Override
    public void onPaused() {

    }

    @Override
    public void onResume(AppLifeCycleResumeState state) {

    }

    @Override
    public boolean internalIsAdReady() {
        // Same as isAdReady; this bridge has no mEnabled gate.
        return isAdReady();
    }

    @Override
    public boolean isAdReady() {
        return mFyberDelegate.isReady();
    }

    @Override
    public boolean showAd() {
        boolean shown = false;
        // getIntent also clears the stored Intent. Readiness turns false at once, and a second
        // showAd returns false until a new ad arrives.
        final Intent intent = mFyberDelegate.getIntent();

        if (intent != null) {
            // True once the launch is posted, before the activity actually starts.
            shown = true;

            mActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    System.out.println("fyber, showAd");
                    mAdsProviderDelegate.adWillShow(getName());
                    mActivity.startActivityForResult(intent, mRequestCode);
                }
            });
        }
        return shown;
    }

    public void requestAd(int delay) {
        // The delay is in milliseconds. With 0 the request is posted from the caller's thread. Any
        // other value creates a new Timer, whose thread runs requestAd() once the delay has
        // passed.
        if (delay == 0) {
            requestAd();
        } else {
            Timer timer = new Timer();
            TimerTask timerTask = new TimerTask() {
                @Override
                public void run() {
                    requestAd();
                }
            };
            timer.schedule(timerTask, delay);
        }
    }

    private void requestAd() {
        // The flag is cleared right after request() returns, not when a Fyber callback arrives. It
        // only drops calls made while an earlier post is still waiting for the UI thread.
        if (mRequestInProgress == false) {
            mRequestInProgress = true;
            mActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    System.out.println("fyber, request ad");
                    // Results arrive through mFyberDelegate's RequestCallback methods.
                    RewardedVideoRequester.create(mFyberDelegate).notifyUserOnCompletion(false).request(mActivity);
                    System.out.println("fyber, request ad done");
                    mRequestInProgress = false;
                }
            });
        }
    }

    /**
     * Copies the mediation keys from the remote configuration into the static fields. The Flurry
     * API key comes from the analytics extension and stays unchanged when that extension is
     * absent.
     */
    private void updateLocalFyberConfig(ConfigurationFetcherHelper configurationFetcherHelper) {
        mAdColonyAppId = configurationFetcherHelper.getString("adColonyApplicationId");
        mAdColonyZoneId = configurationFetcherHelper.getString("adColonyZoneId");

        mUnityAdsGameId = configurationFetcherHelper.getString("unityAdsGameId");
        mUnityAdsZoneId = configurationFetcherHelper.getString("unityAdsZoneId");

        mVungleApplicationId = configurationFetcherHelper.getString("vungleApplicationId");

        AnalyticsExt analyticsExt = ServiceManager.instance().getAnalyticsExt();
        if (analyticsExt != null) {
            mFlurryAPIKey = analyticsExt.getFlurryAPIKey();
        }
        mFlurryVideoSpace = configurationFetcherHelper.getString("flurryVideoSpace");

        mInMobiRewardedVideoPropertyId = configurationFetcherHelper.getString("inMobiRewardedVideoPropertyId");
    }
}
