/*
 * Wraps an Activity to report its package name, version name and a cache directory path.
 */
package com.privotec.publishingsdk.core;

import android.app.Activity;
import android.content.pm.PackageManager;

import java.io.File;

public class PublishingSDKAppInfo {
    private Activity mActivity;

    public PublishingSDKAppInfo(Activity activity) {
        mActivity = activity;
    }

    public Activity getActivity() {
        return mActivity;
    }

    /**
     * Prefers external cache storage, falls back to internal, and returns an empty string if
     * neither is available.
     */
    public String getCacheDir() {
        File dir = mActivity.getExternalCacheDir();
        if (dir == null) {
            dir = mActivity.getCacheDir();
        }

        return dir == null ? "" : dir.getAbsolutePath();
    }

    /**
     * Returns an empty string when the package lookup fails.
     */
    public String getAppVer() {
        String versionName="";
        try {
            versionName = mActivity.getPackageManager().getPackageInfo(mActivity.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return versionName;
    }

    public String getAppId() {
        return mActivity.getPackageName();
    }
}
