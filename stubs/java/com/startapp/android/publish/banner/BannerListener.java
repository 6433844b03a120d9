// Stand-in for the StartApp 2 SDK BannerListener: how a Banner reports back.
package com.startapp.android.publish.banner;

import android.view.View;

public interface BannerListener {
    void onReceiveAd(View banner);

    void onFailedToReceiveAd(View banner);

    void onClick(View banner);
}
