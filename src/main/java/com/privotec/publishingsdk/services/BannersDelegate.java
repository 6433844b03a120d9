/*
 * Callbacks for a banner being shown, hidden or failing, and for its configuration being updated.
 */
package com.privotec.publishingsdk.services;

public interface BannersDelegate {
    public void onBannerShown();
    public void onBannerHidden();
    public void onBannerConfigurationUpdate();
    public void onBannerFailed();
}
