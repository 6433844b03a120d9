/*
 * Turns locations on or off and, by location name, checks configuration and readiness, shows it
 * and reports it; it also tells whether its view is visible or was closed by Back.
 */
package com.privotec.publishingsdk.services;

public interface LocationMgr {
    public void enable(boolean enable);
    public boolean isLocationConfigured(String location);
    public long isLocationReady(String location);
    public long show(String location);
    public boolean isViewVisible();
    public boolean isClosedByBackButton();
    public void reportLocation(String location);
}
