/*
 * Loads config.json from the app's assets once, in the injected constructor, into a string map,
 * and answers plain and yes/no lookups from it. set only changes that in-memory map.
 */
package com.privotec.mobile.acs.services;

import android.util.Log;

import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.privotec.publishingsdk.core.utils.PublishingSDKFileUtils;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONObject;

// the game's settings, read from assets/config.json
@Singleton
public class ConfigurationService {
    private static final String TAG = ConfigurationService.class.getSimpleName();
    private static final String CONFIG_FILE = "config.json";

    /**
     * Starts empty and stays empty if the asset can't be read or parsed, so every getter then
     * returns null or false.
     */
    private Map<String, String> config = new HashMap<String, String>();

    @Inject
    public ConfigurationService(ApplicationService applicationService) {
        try {
            String json = new PublishingSDKFileUtils().convertStreamToString(applicationService.getContext().getAssets().open(CONFIG_FILE));
            JSONObject jsonObject = new JSONObject(json);
            Iterator<String> keys = jsonObject.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                // Only top-level keys are read; an exception on one key ends the loop, keeping the
                // keys stored before it.
                config.put(key, jsonObject.getString(key));
            }
        } catch (Exception e) {
            Log.e(TAG, "failed to read " + CONFIG_FILE + " - " + e.getMessage());
        }
    }

    public String get(String key) {
        return config.get(key);
    }

    public void set(String key, String value) {
        config.put(key, value);
    }

    private boolean isYes(String key) {
        String value = get(key);
        // True for "yes" or "true" in any letter case; a missing key gives null, which counts as
        // false.
        return "yes".equalsIgnoreCase(value) || "true".equalsIgnoreCase(value);
    }

    public boolean isInAppPurchaseDebug() {
        return isYes("inAppPurchaseDebug");
    }

    public boolean isLazyLoading() {
        return isYes("lazyLoading");
    }

    public boolean isLandscapeOrientation() {
        // Any other value, including a missing one, counts as not landscape; the match ignores
        // case.
        return "landscape".equalsIgnoreCase(get("orientation"));
    }

    public String getRootArtifactFQN() {
        return get("rootArtifactFQN");
    }

    public void fileLoaded(String resource) {
        Log.d(TAG, "file loaded: " + resource);
    }

    public void fileDoesNotExists(String resource) {
        Log.d(TAG, "file does not exist: " + resource);
    }
}
