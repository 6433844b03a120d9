package com.privotec.publishingsdk.banners;

import android.util.Log;

import com.privotec.publishingsdk.core.AppLifeCycleDelegate;
import com.privotec.publishingsdk.core.HttpConnector;
import com.privotec.publishingsdk.core.PublishingSDKAppInfo;
import com.privotec.publishingsdk.core.utils.ConfigurationFetcherHelper;
import com.privotec.publishingsdk.core.utils.PublishingSDKFileUtils;
import com.privotec.publishingsdk.core.utils.ZipDecompress;
import com.privotec.publishingsdk.services.ConfigurationFetcherDelegate;

import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

// the banners settings: the remote "banners" dictionary over the psdk.json section;
// the delegate hears of each fetch of the remote configuration, once the house ads' content is fetched with it
public class BannersConfiguration extends AppLifeCycleDelegate implements ConfigurationFetcherDelegate {

    private static final String TAG = BannersConfiguration.class.getSimpleName();

    private ConfigurationFetcherHelper mConfigurationFetcher;
    private BannersConfigurationDelegate mDelegate;
    private PublishingSDKAppInfo mAppInfo;
    private String mStore;
    private String mLanguage;
    private String mOrientation;
    private PublishingSDKFileUtils mFileUtils;

    // ServiceManager hands the language as the configuration flavor
    public BannersConfiguration(Map<String, Object> configurationOverrides, PublishingSDKAppInfo appInfo, String store, String configurationFlavor, String orientation, BannersConfigurationDelegate delegate) {
        mDelegate = delegate;
        mAppInfo = appInfo;
        mStore = store;
        mLanguage = configurationFlavor;
        mOrientation = orientation;
        mFileUtils = new PublishingSDKFileUtils();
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

    // the configuration fetcher asks for the configuration in the language ServiceManager.setLanguage gives it,
    // the house ads' content is asked for in it at the next fetch
    public void setLanguage(String language) {
        Log.v(TAG, "banners: setLanguage " + language);
        mLanguage = language;
    }

    // the configuration fetcher fetches again by itself when the network comes back
    public void onConnectivityStateChanged(boolean connected) {
        Log.v(TAG, "banners: onConnectivityStateChanged " + connected);
    }

    // fetches https://<serverDomain>/rest/houseads/<store>/<appId>/?language=&orientation= , the house ads' content:
    // skinUrl (a zip holding index.html) and the ads the page shows. The skin is unzipped into <cache>/ttpsdk/houseAds/
    // and the content saved there as houseAds_new.json, which HouseAdsService takes as houseAds.json when it loads the
    // page. What is already there stays when the fetch fails.
    private void downloadHouseAds() {
        String dir = String.format("%s/ttpsdk/houseAds/", mAppInfo.getCacheDir());
        StringBuilder sb = new StringBuilder("https://");
        sb.append(mConfigurationFetcher.getString("serverDomain")).append("/rest/houseads/");
        sb.append(mStore).append("/").append(mAppInfo.getAppId()).append("/");
        sb.append("?language=").append(mLanguage).append("&orientation=").append(mOrientation);

        HttpConnector connector = new HttpConnector(null);
        String result = connector.startDownload(sb.toString());
        if (result == null) {
            Log.e(TAG, "banners: failed to download the house ads content, url: " + sb);
            return;
        }

        String skinUrl;
        try {
            skinUrl = new JSONObject(result).getString("skinUrl");
        } catch (JSONException e) {
            Log.e(TAG, "banners: failed to parse the house ads content, exception: " + e.getMessage());
            return;
        }

        mFileUtils.makeDir(dir);
        String skinFile = dir + skinUrl.substring(skinUrl.lastIndexOf('/') + 1);
        if (!mFileUtils.isFileExist(skinFile)) {
            if (!connector.startDownload(skinUrl, dir) || !new ZipDecompress(skinFile, dir).unzip()) {
                Log.e(TAG, "banners: failed to install the house ads skin: " + skinUrl);
                mFileUtils.removeFile(skinFile);
                return;
            }
        }
        mFileUtils.saveStringToFile(dir + "houseAds_new.json", result);
    }

    @Override
    public void onConfigurationFetched(final boolean fetched) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                downloadHouseAds();
                mDelegate.onConfigurationUpdate(fetched);
            }
        }).start();
    }
}
