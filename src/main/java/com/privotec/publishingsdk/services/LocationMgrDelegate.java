/*
 * Receives per-location events from the location manager. Failures carry an error, the other
 * events carry a numeric attributes value, and configuration loading comes from
 * ConfigurationDelegate.
 */
package com.privotec.publishingsdk.services;

import com.privotec.publishingsdk.core.PublishingSDKErrors;

public interface LocationMgrDelegate extends ConfigurationDelegate {
    public void onLocationFailed(String location, PublishingSDKErrors error);
    public void onLocationLoaded(String location, long attributes);
    public void onShowFailed(String location, long attributes);
    public void onClosed(String location, long attributes);
    public void onShown(String location, long attributes);
}
