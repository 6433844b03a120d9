/*
 * Events about a location: loaded, failed with an error, shown, failed to show, closed, clicked;
 * source is the reporting object. AppShelfServiceImpl implements it and passes each call on to
 * another instance.
 */
package com.privotec.publishingsdk.core.utils;

import com.privotec.publishingsdk.core.PublishingSDKErrors;

public interface LocationInternalDelegate {
    public void onLocationLoaded(String location, Object source);
    public void onLocationFailed(String location, PublishingSDKErrors error, Object source);
    public void onShown(String location, Object source);
    public void onShowFailed(String location, Object source);
    public void onClosed(String location, Object source);
    public void onClicked(String location, Object source);
}
