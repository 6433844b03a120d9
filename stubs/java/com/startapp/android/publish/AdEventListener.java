// Stand-in for the StartApp 2 SDK AdEventListener: how a load reports back.
package com.startapp.android.publish;

public interface AdEventListener {
    void onReceiveAd(Ad ad);

    void onFailedToReceiveAd(Ad ad);
}
