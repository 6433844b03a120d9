/*
 * Mediates interstitial ads across a list of provider services built from the
 * "interstitialsProviders" configuration array. Each fetched configuration rebuilds the list,
 * reusing matching services and stopping dropped ones. cacheAd walks the list in order through
 * mIndex; provider callbacks arrive through the LocationInternalDelegate methods, where a failure
 * moves on to the next provider and a load sets mCachedAd. All registered locations are told
 * loaded or failed together, since one cached ad serves them all. show displays the cached ad on
 * the UI thread, forwards later events under the shown location, and clears the cache so the next
 * request restarts from the first provider.
 */
package com.privotec.publishingsdk.monetization.interstitials;

import android.os.Handler;
import android.util.Log;

import com.privotec.publishingsdk.core.AppLifeCycleMgr;
import com.privotec.publishingsdk.core.PublishingSDKAppInfo;
import com.privotec.publishingsdk.core.PublishingSDKErrors;
import com.privotec.publishingsdk.core.ServiceManager;
import com.privotec.publishingsdk.core.utils.ConfigurationFetcherHelper;
import com.privotec.publishingsdk.core.utils.LocationInternalDelegate;
import com.privotec.publishingsdk.core.utils.Utils;
import com.privotec.publishingsdk.monetization.Source;
import com.privotec.publishingsdk.services.ConfigurationFetcherDelegate;
import com.privotec.publishingsdk.services.Interstitials;
import com.privotec.publishingsdk.services.InterstitialsAdsProviders;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class InterstitialsImpl extends Source implements ConfigurationFetcherDelegate, Interstitials, LocationInternalDelegate {
    protected static final String TAG = InterstitialsImpl.class.getSimpleName();
    private static final String CONFIG_KEY_INTERSTITIAL_PROVIDERS = "interstitialsProviders";
    private static final String CONFIG_KEY_INTERSTITIAL_PROVIDER = "provider";
    private static final String CONFIG_KEY_INTERSTITIAL_AD_KEY = "adKey";
    private static final String CONFIG_KEY_INTERSTITIAL_PROVIDER_MILLENNIAL = "millennial";
    private static final String CONFIG_KEY_INTERSTITIAL_PROVIDER_ADMOB = "admob";
    private static final String CONFIG_KEY_INTERSTITIAL_PROVIDER_INMOBI = "inmobi";
    private static final String CONFIG_KEY_INTERSTITIAL_PROVIDER_APPLOVIN = "applovin";
    private static final String CONFIG_KEY_INTERSTITIAL_PROVIDER_STARTAPP = "startapp";

    /**
     * Ad key of the first "admob" entry that has a key; it is used for AdMob entries configured
     * with an empty key.
     */
    private String mLocalAdMobKey;
    protected List<InterstitialsAdsService> mAdsServices;
    /**
     * The service whose ad has loaded and is ready to show; null when none is, which is what
     * isLocationReady and show check.
     */
    protected InterstitialsAdsService mCachedAd;
    /**
     * Position of the next provider cacheAd will try; it returns to 0 when the list is exhausted,
     * after a show, and when a new configuration drops a service.
     */
    private int mIndex = 0;
    private PublishingSDKAppInfo mAppInfo;
    private LocationInternalDelegate mDelegate;
    /**
     * Locations registered through setLocation; every access holds the set's own lock because the
     * notify methods iterate it while other calls may add or clear entries.
     */
    private Set<String> mLocations;
    private boolean mLocationMgrEnabled;
    /**
     * Location given to the last show call; provider callbacks carry a null location, so this one
     * is substituted when shown, clicked, closed and show-failed events are forwarded.
     */
    private String mShownLocation;
    private ConfigurationFetcherHelper mConfigurationFetcher;

    public InterstitialsImpl(PublishingSDKAppInfo appInfo, Map<String, Object> configuration, AppLifeCycleMgr lifeCycleMgr, String name, LocationInternalDelegate delegate) {
        super (appInfo);
        mDelegate = delegate;
        mAppInfo = appInfo;
        mLocationMgrEnabled = false;
        mLocations = new HashSet<String>();
        // The helper must exist before initLocalAdMobKey reads the providers array from it; this
        // object is passed to it as its delegate.
        mConfigurationFetcher = new ConfigurationFetcherHelper(configuration, "interstitial", this);
        initLocalAdMobKey(configuration);
    }

    private void cacheInterstitial(final long delay){
        mAppInfo.getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // A zero or negative delay runs cacheAd at once on the UI thread; otherwise a
                // Handler created there, on the main looper, runs it after delay milliseconds.
                if(delay <= 0)
                    cacheAd();
                else {
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            cacheAd();
                        }
                    }, delay);
                }
            }
        });
    }

    private boolean containsProvider(List<InterstitialsAdsService> list, InterstitialsAdsService provider) {
        Iterator<InterstitialsAdsService> it = list.iterator();
        while (it.hasNext()) {
            InterstitialsAdsService service = it.next();
            // Services are matched by ad key only, so two providers with the same key count as the
            // same provider.
            if (service.getAdKey().compareTo(provider.getAdKey()) == 0) {
                return true;
            }
        }
        return false;
    }

    private void initLocalAdMobKey(Map<String, Object> configuration){
        // Stops at the first entry whose provider is "admob" in any case and that has an adKey;
        // entries without a provider are logged and skipped, and a parse error ends the scan.
        JSONArray providers = mConfigurationFetcher.getJSONArray(CONFIG_KEY_INTERSTITIAL_PROVIDERS);
        if (providers != null) {
            try {
                for (int i = 0; i < providers.length(); i++) {
                    JSONObject providerInterstitial = providers.getJSONObject(i);
                        if (!providerInterstitial.has(CONFIG_KEY_INTERSTITIAL_PROVIDER)) {
                            Log.e(TAG, "the provider at index: " + i + " is missing the key: " + CONFIG_KEY_INTERSTITIAL_PROVIDER);
                        } else {
                            if (providerInterstitial.has(CONFIG_KEY_INTERSTITIAL_AD_KEY) &&
                                CONFIG_KEY_INTERSTITIAL_PROVIDER_ADMOB.equalsIgnoreCase(providerInterstitial.getString(CONFIG_KEY_INTERSTITIAL_PROVIDER))) {
                                mLocalAdMobKey = providerInterstitial.getString(CONFIG_KEY_INTERSTITIAL_AD_KEY);
                                return;
                            }
                        }
                }
            } catch (JSONException e) {
                Log.e(TAG, "failed to parse banners providers, exception: " + e.getMessage());
            }
        }
    }

    private void notifyOnLocationFailedForAllLocations() {
        synchronized (mLocations) {
            for (String location : mLocations) {
                mDelegate.onLocationFailed(location, PublishingSDKErrors.PSDK_CORE_BASE_ERROR, this);
            }
        }
    }

    private void notifyOnLocationLoadedForAllLocations() {
        synchronized (mLocations) {
            for (String location : mLocations) {
                mDelegate.onLocationLoaded(location, this);
            }
        }
    }

    protected void addProvider(List<InterstitialsAdsService> list, String name, String adKey) {
        // An AdMob entry with a null or empty key falls back to mLocalAdMobKey; AdMob services are
        // always created new, while other providers first try to reuse an existing instance.
        if (name.equalsIgnoreCase(CONFIG_KEY_INTERSTITIAL_PROVIDER_ADMOB)) {
            if (adKey == null || adKey.isEmpty())
                adKey = mLocalAdMobKey;
        } else {
            if (reuseObjectIfExist(list, name, adKey) == true) {
                return;
            }
        }

        if (name.equalsIgnoreCase(CONFIG_KEY_INTERSTITIAL_PROVIDER_ADMOB)) {
            list.add(new AdMobInterstitialsAdsService(mAppInfo, mConnectivity, mConfigurationFetcher, adKey, name, this));
        }
        else if (name.equalsIgnoreCase(CONFIG_KEY_INTERSTITIAL_PROVIDER_MILLENNIAL)) {
            // The provider is loaded through a wrapper given a class name, and it is added only
            // when the wrapper's mInterstitialsAdsProviders field ends up non-null.
            NativeInterstitialsAdsService ad = new NativeInterstitialsAdsService(mAppInfo, mConnectivity, mConfigurationFetcher, adKey, "com.privotec.publishingsdk.adsproviders.millennial.MillennialInterstitialsAdsProviders", name, this);
            if(ad.mInterstitialsAdsProviders != null)
                list.add(ad);
        }
        else if (name.equalsIgnoreCase(CONFIG_KEY_INTERSTITIAL_PROVIDER_INMOBI)) {
            NativeInterstitialsAdsService ad = new NativeInterstitialsAdsService(mAppInfo, mConnectivity, mConfigurationFetcher, adKey, "com.privotec.publishingsdk.adsproviders.inmobi.InMobiInterstitialsAdsProviders", name, this);
            if(ad.mInterstitialsAdsProviders != null)
                list.add(ad);
        }
        else if (name.equalsIgnoreCase(CONFIG_KEY_INTERSTITIAL_PROVIDER_APPLOVIN)) {
            NativeInterstitialsAdsService ad = new NativeInterstitialsAdsService(mAppInfo, mConnectivity, mConfigurationFetcher, adKey, "com.privotec.publishingsdk.adsproviders.applovin.AppLovinInterstitialsAdsProviders", name, this);
            if(ad.mInterstitialsAdsProviders != null)
                list.add(ad);
        } else if (name.equalsIgnoreCase(CONFIG_KEY_INTERSTITIAL_PROVIDER_STARTAPP)){
            boolean result = false;
            // The key must split on ";" into exactly two non-empty parts: "a;b" passes, "a;b;c"
            // gives three parts, and "a;" gives one because split drops trailing empty strings;
            // failing keys are skipped with no error log.
            if (adKey != null && !adKey.isEmpty()){
                String[] parts = adKey.split(";");
                System.out.println(parts.length);
                if (parts.length == 2){
                    if (parts[0].length() > 0 && parts[1].length() > 0){
                        result = true;
                    }
                }
            }

            if (result){
                NativeInterstitialsAdsService ad = new NativeInterstitialsAdsService(mAppInfo, mConnectivity, mConfigurationFetcher, adKey, "com.privotec.publishingsdk.adsproviders.startapp.StartAppInterstitialsAdsProviders", name, this);
                if(ad.mInterstitialsAdsProviders != null)
                    list.add(ad);
            }
        }
        else {
            Log.e(TAG, "provider: " + name + " is unknown");
        }
    }

    /**
     * One waterfall step: returns true at once if an ad is cached or once a provider accepts a
     * request, and false when offline or when every remaining provider declines.
     */
    public boolean cacheAd() {
        // check if connected to the internet
        if (Utils.isNetworkAvailable(mAppInfo.getActivity()) == false) {
            return false;
        }

        if (mCachedAd != null) {
            return true;
        }

        // mAdsServices is null until a fetch with a providers array has run, and then nothing is
        // tried.
        for (; mAdsServices != null && mIndex < mAdsServices.size(); ) {
            // mIndex advances before the call, so when that provider later reports failure the
            // next call resumes with the following one. With providers A, B, C: A accepts and
            // mIndex is 1; A fails, so B is tried and mIndex is 2; B fails, so C is tried and
            // mIndex is 3; C fails, the loop is skipped, mIndex returns to 0 and false is
            // returned.
            InterstitialsAdsService ad = mAdsServices.get(mIndex++);
            if (ad.cacheAd() == true) {
                logAnalytics("Ad Request", ad.getName());
                return true;
            }
        }

        mIndex = 0;
        return false;
    }

    @Override
    public void clearLocations() {
        synchronized (mLocations) {
            mLocations.clear();
        }
    }

    @Override
    public boolean close() {
        return false;
    }

    @Override
    public void connectionRestored() {
        // Checked again inside the runnable because a load may set mCachedAd before the UI thread
        // runs it.
        if (mCachedAd == null) {
            mAppInfo.getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (mCachedAd == null) {
                        cacheAd();
                    }
                }
            });
        }

    }

    protected JSONArray createJSONArray(String jsonString) throws JSONException {
        return new JSONArray(jsonString);
    }

    @Override
    public void enable(boolean argIsEnabled) {
        // Repeated calls with the same value do nothing; the new value is stored before the
        // network check, so while offline it is recorded without sending callbacks.
        if (argIsEnabled == mLocationMgrEnabled) {
            return;
        }

        mLocationMgrEnabled = argIsEnabled;

        if (Utils.isNetworkAvailable(mAppInfo.getActivity()) == false)
        {
            return;
        }

        // Enabling reports loaded only when the source itself is enabled and an ad is cached;
        // disabling reports failure for every location.
        if (mLocationMgrEnabled) {
            if (mEnabled) {
                if (mCachedAd != null) {
                    notifyOnLocationLoadedForAllLocations();
                }
            }
        }
        else {
            notifyOnLocationFailedForAllLocations();
        }
    }

    @Override
    public boolean isClosedByBackButton() {
        return false;
    }

    @Override
    public boolean isLocationReady(String locationName) {
        // check if interstitial source is disabled
        if (mEnabled == false) {
            Log.d(TAG, "location " + locationName + " is not ready, interstitial is disabled");
            return false;
        }

        // check if connected to the internet
        if (Utils.isNetworkAvailable(mAppInfo.getActivity()) == false) {
            Log.d(TAG, "location " + locationName + " is not ready, nework is not available");
            return false;
        }

        // check if a new adresponse was cached
        if (mCachedAd != null) {
            return true;
        }
        else {
            return false;
        }
    }

    public void logAnalytics(String key, String value){
        // Logging is skipped when the key or value is null or when there is no service manager or
        // analytics instance; each event holds a single key/value pair.
        if (key != null && value != null) {
            if (ServiceManager.instance() != null && ServiceManager.instance().getAnalytics() != null) {
                try {
                    JSONObject event = new JSONObject();
                    event.put(key, value);
                    ServiceManager.instance().getAnalytics().logEvent(3L, "TT Mediation Interstitial Ad", event, false);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    @Override
    public void onClicked(String location, Object interstitialService) {
        // A non-null source must implement InterstitialsAdsProviders for the cast; a null source
        // still forwards the click, just without the analytics event.
        if (interstitialService != null)
            logAnalytics("Ad Click", ((InterstitialsAdsProviders)interstitialService).getName());
        mDelegate.onClicked(mShownLocation, this);
    }

    @Override
    public void onClosed(String location, Object interstitialService) {
        mDelegate.onClosed(mShownLocation, this);
        // A delay of 1 is positive, so the next cache attempt goes through the Handler and runs
        // after the current close callback has returned.
        cacheInterstitial(1L);
    }

    @Override
    public void onConfigurationFetched(boolean argDidFetch) {
        // A new list is built on each fetch and swapped in only after parsing; when the providers
        // array is absent, the current list is left untouched.
        List<InterstitialsAdsService> interstitialsAds = new ArrayList<InterstitialsAdsService>();

        JSONArray providers = mConfigurationFetcher.getJSONArray(CONFIG_KEY_INTERSTITIAL_PROVIDERS);
        if (providers != null) {
            try {
                for (int i = 0; i < providers.length(); i++) {
                    JSONObject providerInterstitial = providers.getJSONObject(i);
                        if (!providerInterstitial.has(CONFIG_KEY_INTERSTITIAL_PROVIDER)) {
                            Log.e(TAG, "the provider at index: " + i + " is missing the key: " + CONFIG_KEY_INTERSTITIAL_PROVIDER);
                        } else {
                            String adKey = "";
                            if (providerInterstitial.has(CONFIG_KEY_INTERSTITIAL_AD_KEY)) {
                                adKey = providerInterstitial.getString(CONFIG_KEY_INTERSTITIAL_AD_KEY);
                            }
                            // An entry without adKey is passed an empty key, which for AdMob means
                            // the local key.
                            addProvider(interstitialsAds, providerInterstitial.getString(CONFIG_KEY_INTERSTITIAL_PROVIDER), adKey);
                        }
                }
            } catch (JSONException e) {
                Log.e(TAG, "failed to parse banners providers, exception: " + e.getMessage());
            }

            List<InterstitialsAdsService> currentInterstitialsAds = mAdsServices;
            mAdsServices = interstitialsAds;
            if(currentInterstitialsAds != null) {
                // Old services whose ad key is not in the new list are stopped; if one held the
                // cached ad, the cache is cleared, and the waterfall restarts from the first
                // provider.
                for(InterstitialsAdsService interstitial : currentInterstitialsAds){
                    if(!containsProvider(mAdsServices, interstitial)) {
                        interstitial.stopAds();
                        if (interstitial == mCachedAd) {
                            mCachedAd = null;
                        }
                        mIndex = 0;
                    }
                }
            }

            for(int i = 0; i < mAdsServices.size(); i++){
                InterstitialsAdsService interstitialAdsService = mAdsServices.get(i);
                // The first service in the new order whose mCached flag is true becomes the cached
                // ad; mCached is a Boolean and is unboxed here.
                if(interstitialAdsService != null && interstitialAdsService.mCached){
                    mCachedAd = interstitialAdsService;
                    break;
                }
            }

            mAppInfo.getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // mFirstConfigurationFetched comes from the superclass and is cleared here, so
                    // after the first fetch a missing ad sends no failure callback, while after
                    // later fetches it does.
                    Boolean notFirstTime = !mFirstConfigurationFetched;
                    mFirstConfigurationFetched = false;
                    if(mCachedAd != null){
                        // if cached ad exists, send loaded callback
                        notifyOnLocationLoadedForAllLocations();
                    }
                    else if(notFirstTime){ // not the first time, notify failed.
                        // if no cached ad exists, send failed callback
                        notifyOnLocationFailedForAllLocations();
                    }
                }
            });

            // try to cache interstitial
            cacheInterstitial(0L);
        }
        else {
            Log.w(TAG, "no interstitial ads provider is configured");
        }
    }

    @Override
    public void onLocationFailed(String location, PublishingSDKErrors errorCode, Object interstitialsAdsProvider) {
        mAppInfo.getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Runs the next waterfall step; false means every provider has failed, so all
                // locations get a failure and another round is scheduled 60 * 1000 = 60000
                // milliseconds later.
                if(cacheAd() == false) {
                    // if no more service to call notify failed.
                    notifyOnLocationFailedForAllLocations();
                    cacheInterstitial(60 * 1000);
                }
            }
        });
    }

    @Override
    public void onLocationLoaded(String location, Object interstitialService) {
        // The source must be an InterstitialsAdsService; the location argument is ignored because
        // one cached ad serves all locations.
        mCachedAd = (InterstitialsAdsService)interstitialService;
        notifyOnLocationLoadedForAllLocations();
        logAnalytics("Ad Received", mCachedAd.getName());
    }

    @Override
    public void onShowFailed(String location, Object interstitialService) {
        mDelegate.onShowFailed(mShownLocation, interstitialService);
    }

    @Override
    public void onShown(String location, Object interstitialService) {
        mDelegate.onShown(mShownLocation, this);
        // Right after the shown callback, the shown location is also reported as failed, which
        // matches show clearing mCachedAd: the location is not ready until a new ad loads.
        mDelegate.onLocationFailed(mShownLocation, PublishingSDKErrors.PSDK_CORE_BASE_ERROR, this);
    }

    protected boolean reuseObjectIfExist(List<InterstitialsAdsService> list, String name, String adKey) {
        if (mAdsServices != null) {
            for (InterstitialsAdsService inter : mAdsServices) {
                // Reuse needs an exact, case-sensitive match of both name and key, unlike the
                // case-insensitive name checks in addProvider; a match is appended to the new list
                // as the same instance.
                if (name.equals(inter.getName())) {
                    if (adKey.equals(inter.getAdKey())) {
                        list.add(inter);
                        return true;
                    }
                }
            }
        }

        return false;
    }

    @Override
    public void setLocation(String locationName) {
        synchronized (mLocations) {
            // Locations form a set, so adding a name twice keeps one entry and yields one callback
            // per notify.
            mLocations.add(locationName);
        }
    }

    @Override
    public boolean show(final String location) {
        // check if interstitial source is disabled
        if (mEnabled == false) {
            Log.d(TAG, "do not show location " + location + ", interstitial is disabled");
            return false;
        }

        // check if connected to the internet
        if (Utils.isNetworkAvailable(mAppInfo.getActivity()) == false) {
            Log.d(TAG, "do not show location " + location + ", nework is not available");
            return false;
        }

        // check if a new adresponse was cached
        if (mCachedAd != null) {
            // true is returned once the work is posted, which can be before the provider's show
            // has run.
            mAppInfo.getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Recorded before showing so that callbacks fired during the show map to this
                    // location.
                    mShownLocation = location;
                    mCachedAd.show();
                    try {
                        JSONObject payload = new JSONObject();
                        payload.put("platform", "ANDROID");
                        payload.put("location", location);
                        payload.put("adProvider", mCachedAd.getName());
                        payload.put("adStatus", "show");
                        payload.put("adType", "INTERSTITIAL");
                        payload.put("incentivizedAd", false);

                        if (ServiceManager.instance().getAnalytics() != null) {
                            ServiceManager.instance().getAnalytics().logEvent(4L, "adShow", payload, false);
                        }
                    } catch (JSONException e) {
                        Log.e(TAG, "failed to create complexEvent to log rewarded video onShow. exception -" + e.toString());
                    }

                    logAnalytics("Ad Impression", mCachedAd.getName() != null ? mCachedAd.getName() : "null");
                    // Clearing the cache and mIndex makes the next cacheAd start again from the
                    // first provider; onClosed is what triggers that request.
                    mCachedAd = null;
                    mIndex = 0;
                }
            });
            return true;
        }
        else {
            return false;
        }
    }

}
