/*
 * Callbacks telling whether an ads service's banner became ready or failed.
 */
package com.privotec.publishingsdk.banners;

public interface BannersInternalDelegate {
    public void onBannerReady(AdsService adsService);
    public void onBannerFailed(AdsService adsService);
}
