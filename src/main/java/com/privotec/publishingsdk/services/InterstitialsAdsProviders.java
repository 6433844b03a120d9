/*
 * One interstitial ad provider: caches an ad, shows it, stops ads and gives its name.
 */
package com.privotec.publishingsdk.services;

public interface InterstitialsAdsProviders {
    public boolean cacheAd();
    public void show();
    public void stopAds();
    public String getName();
}
