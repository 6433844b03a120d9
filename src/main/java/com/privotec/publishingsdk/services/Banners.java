/*
 * Declares banner show, hide and layout queries; AdsProviderDelegate calls show to restore banners
 * after a rewarded ad.
 */
package com.privotec.publishingsdk.services;

public interface Banners {
    public boolean show();
    public void hide();
    public boolean isShown();
    public boolean isActive();
    public boolean isBlockingViewNeeded();
    public boolean isAlignedToTop();
    public boolean shouldScaleScene();
    public float getAdHeight();
}
