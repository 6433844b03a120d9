/*
 * Hands out the house ads configuration as one string.
 */
package com.privotec.publishingsdk.services;

public interface AppShelfService {
    public String getHouseAdsConfiguration();
}
