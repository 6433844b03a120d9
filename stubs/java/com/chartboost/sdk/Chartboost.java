// Stand-in for the Chartboost SDK Chartboost (static API): no ad network here; a cache answers with a fill, a show displays, then dismisses and closes.
package com.chartboost.sdk;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.chartboost.sdk.Libraries.CBLogging;

import java.util.HashSet;
import java.util.Set;

public final class Chartboost {
    private static ChartboostDelegate sDelegate;
    private static final Set<String> sCachedLocations = new HashSet<String>();

    private Chartboost() {
    }

    // A fresh start has nothing cached.
    public static void startWithAppId(Activity activity, String appId, String appSignature) {
        sCachedLocations.clear();
    }

    public static void setLoggingLevel(CBLogging.Level level) {
    }

    public static void setDelegate(ChartboostDelegate delegate) {
        sDelegate = delegate;
    }

    public static void onCreate(Activity activity) {
    }

    public static void onStart(Activity activity) {
    }

    public static void onPause(Activity activity) {
    }

    public static void onResume(Activity activity) {
    }

    public static void onDestroy(Activity activity) {
    }

    // No ad stays on screen here, so there is nothing for the back button to close.
    public static boolean onBackPressed() {
        return false;
    }

    public static boolean hasInterstitial(String location) {
        return sCachedLocations.contains(location);
    }

    public static void cacheInterstitial(final String location) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            public void run() {
                ChartboostDelegate delegate = sDelegate;
                if (delegate != null && !delegate.shouldRequestInterstitial(location)) {
                    return;
                }
                sCachedLocations.add(location);
                if (delegate != null) {
                    delegate.didCacheInterstitial(location);
                }
            }
        });
    }

    // The shown ad is used up: hasInterstitial is false again until the next cache.
    public static void showInterstitial(final String location) {
        final Handler handler = new Handler(Looper.getMainLooper());
        handler.post(new Runnable() {
            public void run() {
                ChartboostDelegate delegate = sDelegate;
                if (delegate != null && !delegate.shouldDisplayInterstitial(location)) {
                    return;
                }
                sCachedLocations.remove(location);
                if (delegate != null) {
                    delegate.didDisplayInterstitial(location);
                }
                handler.post(new Runnable() {
                    public void run() {
                        ChartboostDelegate delegate = sDelegate;
                        if (delegate != null) {
                            delegate.didDismissInterstitial(location);
                            delegate.didCloseInterstitial(location);
                        }
                    }
                });
            }
        });
    }
}
