/*
 * Four native methods with no Java body, bound at run time to a loaded native library.
 */
package com.privotec.mobile.services;

public class PSDKServicesWrapperJni {
    public native void onConfigurationReady();
    public native void onPSDKReady();
    public native void onSplashScreenAdded();
    public native void onSplashScreenDone();
}
