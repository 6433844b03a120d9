// Stand-in for the Flurry ads SDK FlurryAdInterstitial (a video ad space): no ad network here; a fetch answers with a fill,
// a display reports the ad shown, then (the video having played) completed and closed.
package com.flurry.android.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class FlurryAdInterstitial {
    private static final long VIDEO_MILLIS = 1000;

    private final String mAdSpace;
    private FlurryAdInterstitialListener mListener;
    private boolean mReady;

    public FlurryAdInterstitial(Context context, String adSpace) {
        mAdSpace = adSpace;
    }

    public void setListener(FlurryAdInterstitialListener listener) {
        mListener = listener;
    }

    public boolean isReady() {
        return mReady;
    }

    public void fetchAd() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            public void run() {
                mReady = true;
                if (mListener != null) {
                    mListener.onFetched(FlurryAdInterstitial.this);
                }
            }
        });
    }

    public void displayAd() {
        mReady = false;
        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(new Runnable() {
            public void run() {
                if (mListener != null) {
                    mListener.onDisplay(FlurryAdInterstitial.this);
                }
            }
        });
        handler.postDelayed(new Runnable() {
            public void run() {
                if (mListener != null) {
                    mListener.onVideoCompleted(FlurryAdInterstitial.this);
                    mListener.onClose(FlurryAdInterstitial.this);
                }
            }
        }, VIDEO_MILLIS);
    }
}
