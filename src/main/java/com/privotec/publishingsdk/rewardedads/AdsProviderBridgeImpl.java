/*
 * Adds to the bridge interface an init step and a raw readiness check. It also adds update, which
 * records the enabled flag both on the bridge and on the optional ProvidersDelegate.
 */
package com.privotec.publishingsdk.rewardedads;

import android.app.Activity;
import android.util.Log;

import com.privotec.publishingsdk.core.utils.ConfigurationFetcherHelper;

public abstract class AdsProviderBridgeImpl implements AdsProviderBridge {
    private static final String TAG = AdsProviderBridgeImpl.class.getSimpleName();

    protected boolean mEnabled;
    protected ProvidersDelegate mProviderDelegate;

    public abstract void init(AdsProviderDelegate adsProviderDelegate, ConfigurationFetcherHelper configurationFetcherHelper, Activity activity);

    public abstract boolean internalIsAdReady();

    // the configuration turned the provider on or off: tell the delegate what it has now
    public void update(boolean enabled, String providerName) {
        Log.d(TAG, providerName + (enabled ? " enabled" : " disabled"));
        mEnabled = enabled;

        // Without a ProvidersDelegate only the local flag changes. With one, a disabled provider
        // always reports not ready, even if internalIsAdReady would say true.
        if (mProviderDelegate != null) {
            mProviderDelegate.mEnabled = enabled;
            if (enabled && internalIsAdReady()) {
                mProviderDelegate.mDelegate.adIsReady(providerName);
            } else {
                mProviderDelegate.mDelegate.adIsNotReady(providerName);
            }
        }
    }
}
