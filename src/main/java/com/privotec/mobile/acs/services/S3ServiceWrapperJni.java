/*
 * Passes an event name and the resource it concerns to native code.
 */
package com.privotec.mobile.acs.services;

public class S3ServiceWrapperJni {
    public native void notifyWrapper(String event, String resource);
}
