// Stand-in for the Google Mobile Ads SDK (play-services-ads) InterstitialAd: no ad network here; a load answers with a fill (a failure, invalid request, for an ad unit id that is not an AdMob one), a show opens and closes.
package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public final class InterstitialAd {
    private String mAdUnitId;
    private AdListener mAdListener;

    public InterstitialAd(Context context) {
    }

    public void setAdUnitId(String adUnitId) {
        mAdUnitId = adUnitId;
    }

    public void setAdListener(AdListener listener) {
        mAdListener = listener;
    }

    public void loadAd(AdRequest request) {
        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(new Runnable() {
            public void run() {
                if (mAdListener == null) {
                    return;
                }
                if (mAdUnitId == null || !mAdUnitId.startsWith("ca-app-pub-")) {
                    mAdListener.onAdFailedToLoad(AdRequest.ERROR_CODE_INVALID_REQUEST);
                } else {
                    mAdListener.onAdLoaded();
                }
            }
        });
    }

    public void show() {
        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(new Runnable() {
            public void run() {
                if (mAdListener != null) {
                    mAdListener.onAdOpened();
                }
            }
        });
        handler.post(new Runnable() {
            public void run() {
                if (mAdListener != null) {
                    mAdListener.onAdClosed();
                }
            }
        });
    }
}
