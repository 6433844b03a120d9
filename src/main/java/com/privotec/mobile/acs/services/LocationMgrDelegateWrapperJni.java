/*
 * Every method is native, so the location manager's configuration, load, show and close results go
 * straight to native code with the location name and its attributes or error text.
 */
package com.privotec.mobile.acs.services;

// The engine's side of the location manager's events
public class LocationMgrDelegateWrapperJni
{
	public native void onConfigurationLoaded();

	public native void onLocationLoaded(String location, long attributes);

	public native void onLocationFailed(String location, String error);

	public native void onLocationShown(String location, long attributes);

	public native void onLocationShowFailed(String location, long attributes);

	public native void onLocationClosed(String location, long attributes);
}
