/*
 * Passes a local notification's id, extra parameters and state to native code.
 */
package com.privotec.mobile.acs.services;

public class LocalNotificationWrapperJni {
    public native void notificationReceived(String id, String extraParams, int state);
}
