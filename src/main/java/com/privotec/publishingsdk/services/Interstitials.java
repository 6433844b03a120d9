/*
 * Receives the notice that the network connection was restored.
 */
package com.privotec.publishingsdk.services;

public interface Interstitials {
    public void connectionRestored();
}
