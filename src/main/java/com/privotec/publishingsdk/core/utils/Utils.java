/*
 * Static helpers shared across the SDK, two of which hold process-wide state. The advertising id
 * is filled in by a background lookup and stays null until that lookup succeeds, or for good if it
 * fails. The installed-package set is empty until refreshInstalledPackages runs, and
 * isPackageInstalled answers from whatever was last stored. The other helpers are stateless: epoch
 * seconds, active-network checks, a manufacturer test, comparing JSON arrays by text, and choosing
 * a banner size from the screen width in dp.
 */
package com.privotec.publishingsdk.core.utils;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.util.DisplayMetrics;
import android.util.Log;

import java.util.HashSet;
import java.util.Set;

import org.json.JSONArray;

public final class Utils {
    private static final String TAG = Utils.class.getSimpleName();

    public enum BannerSize {
        BannerSizeSmall,
        BannerSizeMedium,
        BannerSizeLarge
    }

    private static String mAdvertisingId;
    private static Set<String> mInstalledPackages = new HashSet<String>();

    private Utils() {
    }

    // seconds since the epoch
    public static long now() {
        // Integer division drops the remainder, so 1,700,000,001,999 ms gives 1,700,000,001.
        return System.currentTimeMillis() / 1000;
    }

    public static void initAdvertisingId(final Activity activity) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    mAdvertisingId = AdvertisingIdClient.getAdvertisingIdInfo(activity).getId();
                } catch (Exception e) {
                    Log.d(TAG, "no advertising id - " + e.getMessage());
                }
            }
        }).start();
    }

    public static String getAdvertisingId() {
        return mAdvertisingId;
    }

    private static NetworkInfo getNetworkInfo(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A missing connectivity service and no active network both give null, which each caller
        // below treats as not connected.
        return cm == null ? null : cm.getActiveNetworkInfo();
    }

    public static boolean isNetworkAvailable(Context context) {
        NetworkInfo info = getNetworkInfo(context);
        return info != null && info.isConnected();
    }

    public static boolean isConnectedWifi(Context context) {
        NetworkInfo info = getNetworkInfo(context);
        // Only the active network is checked, so when Wi-Fi and mobile are both up, just the
        // active type reports true.
        return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_WIFI;
    }

    public static boolean isConnectedMobile(Context context) {
        NetworkInfo info = getNetworkInfo(context);
        return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_MOBILE;
    }

    public static boolean isKindle() {
        return "Amazon".equalsIgnoreCase(Build.MANUFACTURER);
    }

    public static boolean compareJsonArrays(JSONArray first, JSONArray second) {
        if (first == null || second == null) {
            // Two nulls count as equal; one null against an array never does.
            return first == second;
        }
        // Arrays are compared by serialized text, so the same elements in a different order count
        // as different.
        return first.toString().equals(second.toString());
    }

    // the widest banner that fits the screen's width (in dp) for the game's orientation
    public static BannerSize calculateBannerSize(Activity activity, String orientation) {
        DisplayMetrics metrics = activity.getResources().getDisplayMetrics();
        // The orientation, not how the device is held now, decides which physical side is the
        // width; anything other than "landscape" uses the short side.
        int longSide = Math.max(metrics.widthPixels, metrics.heightPixels);
        int shortSide = Math.min(metrics.widthPixels, metrics.heightPixels);
        float widthDp = ("landscape".equalsIgnoreCase(orientation) ? longSide : shortSide) / metrics.density;

        // For example, 1080x1920 pixels at density 2.625 gives 1920/2.625 ≈ 731 dp in landscape,
        // so Large, and 1080/2.625 ≈ 411 dp in portrait, so Small.
        if (widthDp >= 728) {
            return BannerSize.BannerSizeLarge;
        }
        if (widthDp >= 468) {
            return BannerSize.BannerSizeMedium;
        }
        return BannerSize.BannerSizeSmall;
    }

    // keeps the names of the installed packages, for isPackageInstalled
    public static void refreshInstalledPackages(PackageManager packageManager) {
        Set<String> installedPackages = new HashSet<String>();
        // Flag 0 asks for the basic application list. The new set is filled completely before it
        // replaces the old one.
        for (ApplicationInfo info : packageManager.getInstalledApplications(0)) {
            installedPackages.add(info.packageName);
        }
        mInstalledPackages = installedPackages;
    }

    public static boolean isPackageInstalled(String packageName) {
        // Answers from the last refresh only, so a package installed since then returns false
        // until the next refresh.
        return mInstalledPackages.contains(packageName);
    }
}
