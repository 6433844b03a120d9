/*
 * Registers configuration types and delegates to be told about fetches, and reads fetched values
 * by key as a string or a map.
 */
package com.privotec.publishingsdk.services;

import java.util.Map;

public interface ConfigurationFetcher {
    public void addConfigurationType(String type);
    public void addConfigurationFetcherDelegate(ConfigurationFetcherDelegate delegate);
    public Map<String, Object> getDictionary(String key);
    public String getString(String key);
}
