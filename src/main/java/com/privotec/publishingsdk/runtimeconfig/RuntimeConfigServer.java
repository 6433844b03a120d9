package com.privotec.publishingsdk.runtimeconfig;

import android.util.Log;

// Asks for the latest bundle info directly, bypassing the gld config file. No such server is
// configured for this SDK: it answers that it has no info, and RuntimeConfigImpl reads gld.json.
public class RuntimeConfigServer {
    private static final String TAG = RuntimeConfigServer.class.getSimpleName();

    public boolean getLatestBundleInfo(String appId, String appVer, String store) {
        Log.d(TAG, "no bundle info server for " + store + "/" + appId + "/" + appVer);
        return false;
    }

    public String getServerVersion() {
        return null;
    }

    public String getBundleLocation() {
        return null;
    }
}
