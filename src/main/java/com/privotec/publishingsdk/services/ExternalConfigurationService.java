/*
 * Tells whether the buy-me popup and the rate-me popup are enabled.
 */
package com.privotec.publishingsdk.services;

public interface ExternalConfigurationService {
    public boolean isBuyMePopupEnabled();
    public boolean isRateMePopupEnabled();
}
