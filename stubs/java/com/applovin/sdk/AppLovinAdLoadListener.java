// Stand-in for the AppLovin 6 SDK AppLovinAdLoadListener: how a load reports back.
package com.applovin.sdk;

public interface AppLovinAdLoadListener {
    void adReceived(AppLovinAd ad);

    void failedToReceiveAd(int errorCode);
}
