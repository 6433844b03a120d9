/*
 * Adapts the VunglePub singleton to the provider bridge. init passes the configured application id
 * and the activity to Vungle, then creates a VungleDelegate and sets it as the event listener, so
 * ad events reach the shared delegate. Readiness is isAdPlayable gated by mEnabled. showAd plays
 * only when ready, and the pause and resume calls are forwarded to the SDK.
 */
package com.privotec.publishingsdk.rewardedads;

import android.app.Activity;
import android.util.Log;

import com.privotec.publishingsdk.core.AppLifeCycleResumeState;
import com.privotec.publishingsdk.core.utils.ConfigurationFetcherHelper;
import com.vungle.publisher.VunglePub;

public class VungleBridge extends AdsProviderBridgeImpl {

    private VungleDelegate vungleDelegate = null;

    // Pointer to SDK singleton.
    final VunglePub vunglePub = VunglePub.getInstance();
    private static final String TAG = VungleBridge.class.getSimpleName();

    @Override
    public String getName() {
        return "Vungle";
    }

    @Override
    public void init(AdsProviderDelegate delegate,
                     ConfigurationFetcherHelper keyFetcher, Activity activity) {
        mEnabled = true;
        String applicationID = keyFetcher.getString("vungleApplicationId");
        // The fetched id is passed on without an empty check.
        vunglePub.init(activity, applicationID);

        vungleDelegate = new VungleDelegate(delegate);
        // This same delegate becomes Vungle's event listener on the next statement, after
        // vunglePub.init.
        mProviderDelegate = vungleDelegate;

        // Set Ad event (user interaction of Vungle ad form) listeners.
        vunglePub.setEventListeners(vungleDelegate);

    }

    @Override
    public boolean internalIsAdReady() {
        return (vunglePub.isAdPlayable());

    }

    @Override
    public boolean isAdReady() {
        boolean isReady = false;
        // A disabled bridge reports false without asking Vungle.
        if (mEnabled) {
            isReady = vunglePub.isAdPlayable();
        }
        Log.d(TAG, "isAdReady returned " + (isReady ? "YES" : "NO"));
        return isReady;
    }

    @Override
    public void onPaused() {
        // Forwards the app lifecycle so the Vungle SDK can pause and resume playback.
        vunglePub.onPause();
    }

    @Override
    public void onResume(AppLifeCycleResumeState state) {
        vunglePub.onResume();
    }

    @Override
    public boolean showAd() {
        boolean didShow = false;

        // A true result only means playAd was called. Close and reward come later through
        // VungleDelegate.
        if (isAdReady() == true) {
            Log.d(TAG, "showAd.");
            vunglePub.playAd();
            didShow = true;
        }
        else {
            didShow = false;
        }
        return didShow;
    }
}
