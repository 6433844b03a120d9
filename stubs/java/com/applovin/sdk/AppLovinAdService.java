// Stand-in for the AppLovin 6 SDK AppLovinAdService: no ad network here; a load answers with a fill.
package com.applovin.sdk;

import android.os.Handler;
import android.os.Looper;

public final class AppLovinAdService {
    AppLovinAdService() {
    }

    /**
     * The size is ignored, and no load ever fails.
     */
    public void loadNextAd(AppLovinAdSize size, final AppLovinAdLoadListener listener) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            public void run() {
                if (listener != null) {
                    listener.adReceived(new AppLovinAd() {
                    });
                }
            }
        });
    }
}
