// Stand-in for the Unity Ads 1 SDK UnityAds: no ad network here; init answers with a fill (fetch completed),
// a show reports the ad shown and the video started, then (the video having played) completed and hidden.
package com.unity3d.ads.android;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

public class UnityAds {
    private static final long VIDEO_MILLIS = 1000;

    private static IUnityAdsListener mListener;
    private static boolean mFetched;
    private static boolean mShowing;
    private static String mZone;

    public static void init(Activity activity, String gameId, IUnityAdsListener listener) {
        mListener = listener;
        mFetched = false;
        mShowing = false;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            public void run() {
                mFetched = true;
                mListener.onFetchCompleted();
            }
        });
    }

    public static void changeActivity(Activity activity) {
    }

    public static boolean canShow() {
        return mFetched && !mShowing;
    }

    public static boolean canShowAds() {
        return mFetched;
    }

    public static void setZone(String zoneId) {
        mZone = zoneId;
    }

    public static void show() {
        mShowing = true;
        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(new Runnable() {
            public void run() {
                mListener.onShow();
                mListener.onVideoStarted();
            }
        });
        handler.postDelayed(new Runnable() {
            public void run() {
                mListener.onVideoCompleted(mZone, false);
                mShowing = false;
                mListener.onHide();
            }
        }, VIDEO_MILLIS);
    }
}
