/*
 * Callbacks for a splash being added and being removed.
 */
package com.privotec.publishingsdk.services;

public interface SplashDelegate {
    public void onSplashAdded();
    public void onSplashRemoved();
}
