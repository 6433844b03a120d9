/*
 * Game-facing callbacks that AdsProviderDelegate sends for readiness, rewards, and an ad's show
 * and close.
 */
package com.privotec.publishingsdk.services;

public interface RewardedAdsDelegate {
    public void adIsNotReady();
    public void adIsReady();
    public void adShouldReward();
    public void adShouldNotReward();
    public void adWillShow();
    public void adDidClose();
}
