package com.privotec.publishingsdk.banners;

import android.util.Log;

import com.privotec.publishingsdk.core.AppLifeCycleDelegate;
import com.privotec.publishingsdk.core.PublishingSDKAppInfo;
import com.privotec.publishingsdk.core.utils.ConfigurationFetcherHelper;
import com.privotec.publishingsdk.services.ConfigurationFetcherDelegate;

import java.util.Map;

import org.json.JSONArray;

// the banners settings: the remote "banners" dictionary over the psdk.json section;
// the delegate hears of each fetch of the remote configuration
public class BannersConfiguration extends AppLifeCycleDelegate implements ConfigurationFetcherDelegate {

    private static final String TAG = BannersConfiguration.class.getSimpleName();

    private ConfigurationFetcherHelper mConfigurationFetcher;
    private BannersConfigurationDelegate mDelegate;

    public BannersConfiguration(Map<String, Object> configurationOverrides, PublishingSDKAppInfo appInfo, String store, String configurationFlavor, String orientation, BannersConfigurationDelegate delegate) {
        mDelegate = delegate;
        mConfigurationFetcher = new ConfigurationFetcherHelper(configurationOverrides, "banners", this);
    }

    public boolean getBool(String key, boolean orDefault) {
        return mConfigurationFetcher.getBool(key, orDefault);
    }

    public String getString(String key) {
        return mConfigurationFetcher.getString(key);
    }

    public int getInt(String key, int orDefault) {
        return mConfigurationFetcher.getInt(key, orDefault);
    }

    public JSONArray getJSONArray(String key) {
        return mConfigurationFetcher.getJSONArray(key);
    }

    // the configuration fetcher asks for the configuration in the language ServiceManager.setLanguage gives it
    public void setLanguage(String language) {
        Log.v(TAG, "banners: setLanguage " + language);
    }

    // the configuration fetcher fetches again by itself when the network comes back
    public void onConnectivityStateChanged(boolean connected) {
        Log.v(TAG, "banners: onConnectivityStateChanged " + connected);
    }

    @Override
    public void onConfigurationFetched(boolean fetched) {
        mDelegate.onConfigurationUpdate(fetched);
    }
}
