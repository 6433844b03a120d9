// Stand-in for the StartApp 2 SDK Banner: a plain View; no ad network here, a new banner answers with a fill.
package com.startapp.android.publish.banner;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

public class Banner extends View {
    // The answer is posted, so a caller can add the banner to its layout first (callers read getParent() then).
    public Banner(Activity activity, final BannerListener listener) {
        super(activity);
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            public void run() {
                if (listener != null) {
                    listener.onReceiveAd(Banner.this);
                }
            }
        });
    }
}
