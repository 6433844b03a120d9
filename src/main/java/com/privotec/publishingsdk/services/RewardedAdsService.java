/*
 * Tells whether a rewarded ad is playing or ready, and shows one, with a boolean result.
 */
package com.privotec.publishingsdk.services;

public interface RewardedAdsService {
    public boolean isAdPlaying();
    public boolean isAdReady();
    public boolean showAd();
}
