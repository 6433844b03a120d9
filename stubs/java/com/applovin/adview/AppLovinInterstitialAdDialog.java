// Stand-in for the AppLovin 6 SDK AppLovinInterstitialAdDialog: no ad network here; a show displays, then hides the ad.
package com.applovin.adview;

import android.os.Handler;
import android.os.Looper;

import com.applovin.sdk.AppLovinAd;
import com.applovin.sdk.AppLovinAdClickListener;
import com.applovin.sdk.AppLovinAdDisplayListener;

public class AppLovinInterstitialAdDialog {
    private AppLovinAdClickListener mClickListener;
    private AppLovinAdDisplayListener mDisplayListener;

    AppLovinInterstitialAdDialog() {
    }

    public void setAdClickListener(AppLovinAdClickListener listener) {
        mClickListener = listener;
    }

    public void setAdDisplayListener(AppLovinAdDisplayListener listener) {
        mDisplayListener = listener;
    }

    /**
     * Nothing is drawn: adHidden follows adDisplayed at once, whereas the real dialog waits for
     * the user to close it.
     */
    public void showAndRender(final AppLovinAd ad) {
        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(new Runnable() {
            public void run() {
                if (mDisplayListener != null) {
                    mDisplayListener.adDisplayed(ad);
                }
            }
        });
        handler.post(new Runnable() {
            public void run() {
                if (mDisplayListener != null) {
                    mDisplayListener.adHidden(ad);
                }
            }
        });
    }
}
