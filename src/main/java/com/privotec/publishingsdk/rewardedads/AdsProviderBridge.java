/*
 * Declares what a rewarded-ad provider bridge offers callers: its name, readiness, showing an ad,
 * and pause and resume hooks.
 */
package com.privotec.publishingsdk.rewardedads;

import com.privotec.publishingsdk.core.AppLifeCycleResumeState;

public interface AdsProviderBridge {
    public String getName();
    public boolean isAdReady();
    public boolean showAd();
    public void onPaused();
    public void onResume(AppLifeCycleResumeState state);
}
