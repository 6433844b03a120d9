// Stand-in for the AppLovin 6 SDK AppLovinAdView: a plain View that keeps the ad it is asked to render.
package com.applovin.adview;

import android.app.Activity;
import android.view.View;

import com.applovin.sdk.AppLovinAd;
import com.applovin.sdk.AppLovinAdClickListener;
import com.applovin.sdk.AppLovinAdSize;
import com.applovin.sdk.AppLovinSdk;

public class AppLovinAdView extends View {
    private final AppLovinAdSize mSize;
    private AppLovinAdClickListener mClickListener;
    private AppLovinAd mAd;

    public AppLovinAdView(AppLovinSdk sdk, AppLovinAdSize size, Activity activity) {
        super(activity);
        mSize = size;
    }

    public void setAdClickListener(AppLovinAdClickListener listener) {
        mClickListener = listener;
    }

    public void renderAd(AppLovinAd ad) {
        mAd = ad;
    }
}
