/*
 * Native methods that pass camera-picture and purchase events to native code, and read or write
 * its float variables by key.
 */
package com.privotec.mobile.acs.services;

public class ActionUtilsWrapperJni {
    public native void notifyCameraTookPicture();
    public native void inAppPurchaseComplete(String item);
    public native void inAppPurchaseRefund();
    public native void newPurchase(String item);
    public native void notifyInAppPurchaseSuccessGeneral();
    public native void notifyInAppPurchaseSuccessSpecific(String item);
    public native float getVar(String key);
    public native void setVar(String key, float value);
}
