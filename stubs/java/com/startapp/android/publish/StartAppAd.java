// Stand-in for the StartApp 2 SDK StartAppAd (interstitial): no ad network here; a load answers with a fill, a show displays and hides.
package com.startapp.android.publish;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

public class StartAppAd extends Ad {
    public StartAppAd(Activity activity) {
    }

    public void loadAd(final AdEventListener listener) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            public void run() {
                if (listener != null) {
                    listener.onReceiveAd(StartAppAd.this);
                }
            }
        });
    }

    public void showAd(final AdDisplayListener listener) {
        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(new Runnable() {
            public void run() {
                if (listener != null) {
                    listener.adDisplayed(StartAppAd.this);
                }
            }
        });
        handler.post(new Runnable() {
            public void run() {
                if (listener != null) {
                    listener.adHidden(StartAppAd.this);
                }
            }
        });
    }
}
