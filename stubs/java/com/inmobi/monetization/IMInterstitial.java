// Stand-in for the InMobi 4 SDK IMInterstitial: no ad network here; a load answers with a fill (READY), a show opens and dismisses.
package com.inmobi.monetization;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import java.util.Map;

/**
 * Loads always succeed, even offline, and a show dismisses at once, unlike the SDK, whose screen
 * stays until the user closes it.
 */
public class IMInterstitial {
    public enum State {
        INIT, LOADING, READY, ACTIVE
    }

    private final String mSiteId;
    private Map<String, String> mRequestParams;
    private IMInterstitialListener mListener;
    private State mState = State.INIT;

    public IMInterstitial(Activity activity, String siteId) {
        mSiteId = siteId;
    }

    public void setRequestParams(Map<String, String> params) {
        mRequestParams = params;
    }

    public void setIMInterstitialListener(IMInterstitialListener listener) {
        mListener = listener;
    }

    public State getState() {
        return mState;
    }

    public void loadInterstitial() {
        mState = State.LOADING;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            public void run() {
                mState = State.READY;
                if (mListener != null) {
                    mListener.onInterstitialLoaded(IMInterstitial.this);
                }
            }
        });
    }

    public void show() {
        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(new Runnable() {
            public void run() {
                mState = State.ACTIVE;
                if (mListener != null) {
                    mListener.onShowInterstitialScreen(IMInterstitial.this);
                }
            }
        });
        handler.post(new Runnable() {
            public void run() {
                mState = State.INIT;
                if (mListener != null) {
                    mListener.onDismissInterstitialScreen(IMInterstitial.this);
                }
            }
        });
    }

    public void destroy() {
        mListener = null;
        mState = State.INIT;
    }
}
