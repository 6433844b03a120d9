/*
 * Callback for listeners told when a configuration has loaded.
 */
package com.privotec.publishingsdk.services;

public interface ConfigurationDelegate {
    public void onConfigurationLoaded();
}
