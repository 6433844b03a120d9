/*
 * Receives the notice that the app is ready.
 */
package com.privotec.publishingsdk.services;

public interface Splash {
    public void appIsReady();
}
