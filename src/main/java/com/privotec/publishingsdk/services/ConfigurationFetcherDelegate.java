/*
 * Called when configuration fetching ends; the flag tells whether it fetched.
 */
package com.privotec.publishingsdk.services;

public interface ConfigurationFetcherDelegate {
    public void onConfigurationFetched(boolean fetched);
}
