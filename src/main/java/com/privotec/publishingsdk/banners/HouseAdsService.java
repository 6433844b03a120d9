/*
 * Shows a locally cached HTML banner in a WebView and handles its links. loadAd prepares the
 * WebView once, swaps in a newly downloaded houseAds_new.json, and builds a file URL to index.html
 * carrying the slot height and width. show then attaches the WebView to the container and loads
 * that URL, and onPageFinished reports readiness to the delegate. Requests outside the cached
 * house-ads folder get an empty response, and privotec-scheme links become analytics events or app
 * launches, subject to the mode read by reloadConfiguration.
 */
package com.privotec.publishingsdk.banners;

import android.annotation.SuppressLint;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Looper;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.privotec.publishingsdk.core.AppLauncher;
import com.privotec.publishingsdk.core.ServiceManager;
import com.privotec.publishingsdk.core.utils.PublishingSDKFileUtils;
import com.privotec.publishingsdk.core.utils.Utils;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint("NewApi")
public class HouseAdsService extends AdsService {

    /**
     * Created lazily by loadAd and reused afterwards; show treats null as loadAd not having run
     * yet and retries later.
     */
    private WebView mWebView;
    private int mHouseAdsMode;
    private String mHouseAdsLocalPath;
    private String mOrientation;
    private String mStore;
    /**
     * Holds the pending 500 ms retry of show; hide cancels it, and so does each new retry, so this
     * class keeps at most one retry pending.
     */
    private Timer mTimer;
    private PublishingSDKFileUtils mFileUtils;

    /**
     * Set by reloadConfiguration from the houseAdsMode string; ENABLE is used for a missing or
     * unknown value.
     */
    private static final int HOUSE_ADS_MODE_ENABLE = 0;
    private static final int HOUSE_ADS_MODE_DISABLE = 1;
    private static final int HOUSE_ADS_MODE_ENABLE_NON_CLICKABLE = 2;

    /**
     * -1 marks the slot size as not yet computed; once calculateAdSize fills these fields, the
     * values are kept for the life of the service.
     */
    private int mAdWidth = -1;
    private int mAdHeight = -1;

    public HouseAdsService(String storeName, String orientation) {
        mAdReady = true;
        mStore = storeName;
        TAG = HouseAdsService.class.getSimpleName();
        mFileUtils = new PublishingSDKFileUtils();
        mOrientation = orientation;
    }

    /**
     * Maps the banner size class for the current activity and orientation to fixed dp dimensions,
     * using 320x50 for any class other than large or medium.
     */
    private void calculateAdSize() {
        switch (Utils.calculateBannerSize(mAppInfo.getActivity(), mOrientation)) {
            case BannerSizeLarge:
                mAdWidth = 728;
                mAdHeight = 90;
                break;
            case BannerSizeMedium:
                mAdWidth = 468;
                mAdHeight = 60;
                break;
            default:
                mAdWidth = 320;
                mAdHeight = 50;
                break;
        }
    }

    private int getHeight() {
        if (mAdHeight == -1)
            calculateAdSize();
        return mAdHeight;
    }

    private int getWidth() {
        if (mAdWidth == -1)
            calculateAdSize();
        return mAdWidth;
    }

    /**
     * Returns true when a URL may load normally: any non-file scheme, the WebView's built-in asset
     * and resource paths, or a file whose canonical path lies under the house-ads cache folder.
     * Canonicalizing resolves .. segments, so houseAds/../other.html is judged by where it really
     * points and is rejected. A null URL, a file URL without a path and an I/O failure all return
     * false.
     */
    private boolean isHouseAdsResource(String url) {
        if (url == null) {
            return false;
        }
        Uri uri = Uri.parse(url);
        if (!"file".equalsIgnoreCase(uri.getScheme())) {
            return true;
        }
        String path = uri.getPath();
        if (path == null) {
            return false;
        }
        if (path.startsWith("/android_asset/") || path.startsWith("/android_res/")) {
            return true;
        }
        try {
            // Appending the separator stops a sibling folder whose name merely starts with
            // houseAds from passing the prefix test.
            String base = new File(String.format("%s/ttpsdk/houseAds/", mAppInfo.getCacheDir())).getCanonicalPath() + File.separator;
            String target = new File(path).getCanonicalPath();
            return target.startsWith(base);
        } catch (IOException e) {
            return false;
        }
    }

    private void hideOnUiThread() {
        Log.v(TAG, "banners: " + this.getClass().getSimpleName() + ".hide");

        if (mWebView != null) {
            Log.v(TAG, "banners: " + this.getClass().getSimpleName() + ".hide mWebView != null");

            // Loading about:blank after detaching empties the page without triggering
            // onBannerReady.
            mWebView.clearCache(true);
            mWebView.clearHistory();

            if (mAdContainerLayout != null) {
                mAdContainerLayout.removeView(mWebView);
                // The blocking view is removed only when it sits in the same container.
                if (mBlockingView.getParent() == mAdContainerLayout) {
                    Log.v(TAG, "banners: " + this.getClass().getSimpleName() + ".hide remove mBlockingView from layout");
                    mAdContainerLayout.removeView(mBlockingView);
                }
            }
            mWebView.loadUrl("about:blank");
        }
        // Marked hidden even when no WebView exists, so the next show goes through placement
        // again.
        mShown = false;
    }

    private void logAnalytics(String eventType, String appName) {
        try {
            JSONObject data = new JSONObject();
            data.put(eventType, appName);
            // Every event uses the same event name, with the event type as the key and the app id
            // as the value.
            ServiceManager.instance().getAnalytics().logEvent(3L, "House ads View", data, false);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void showOnUiThread() {
        // The local page loads only once the WebView is in the layout; if placement fails,
        // about:blank is loaded instead.
        mShown = adAdViewToLayout(mWebView, getWidth(), getHeight());
        Log.v(TAG, "banners: " + this.getClass().getSimpleName() + ".show return: " + mShown);
        if (mShown) {
            mWebView.loadUrl(mHouseAdsLocalPath);
        } else {
            mWebView.loadUrl("about:blank");
        }
    }

    @Override
    public void hide() {
        // Cancelling first stops a pending show retry from re-attaching the banner after it has
        // been hidden.
        if (mTimer != null) {
            mTimer.cancel();
        }

        mAppInfo.getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                hideOnUiThread();
            }
        });
    }

    @SuppressLint({"DefaultLocale", "SetJavaScriptEnabled"})
    @Override
    public boolean loadAd() {
        boolean retVal = false;
        Log.v(TAG, "banners: " + this.getClass().getSimpleName() + ".loadAd");
        // Disabled mode returns false and creates no WebView.
        if (mHouseAdsMode == HOUSE_ADS_MODE_DISABLE) {
            Log.v(TAG, "banners: " + this.getClass().getSimpleName() + ".loadAd return false (disable)");
        } else {
            if (mWebView == null) {
                mWebView = new WebView(mAppInfo.getActivity());
            }
            // JavaScript is enabled for the page. Content-provider access is turned off, and from
            // API 16 so is cross-file and universal access from file URLs.
            mWebView.getSettings().setJavaScriptEnabled(true);
            mWebView.getSettings().setAllowContentAccess(false);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                mWebView.getSettings().setAllowFileAccessFromFileURLs(false);
                mWebView.getSettings().setAllowUniversalAccessFromFileURLs(false);
            }

            mWebView.setBackgroundColor(Color.TRANSPARENT);
            mWebView.setScrollBarStyle(WebView.SCROLLBARS_OUTSIDE_OVERLAY);

            mWebView.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    // Returning true consumes every touch in non-clickable mode, so the page never
                    // receives taps; in the other modes touches reach the WebView.
                    return (mHouseAdsMode == HOUSE_ADS_MODE_ENABLE_NON_CLICKABLE);
                }
            });

            mWebView.setWebViewClient(new WebViewClient() {
                @Override
                public void onPageFinished(WebView view, String url) {
                    super.onPageFinished(view, url);
                    Log.v(TAG, "banners: HouseAdsService onBannerShown url: " + url);
                    // Only pages other than about:blank report readiness, so the blank loads used
                    // for hiding and failed placement never signal a ready banner.
                    if (url.compareTo("about:blank") != 0)
                        mDelegate.onBannerReady(HouseAdsService.this);
                }

                @Override
                public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
                    // Requests that fail the check get an empty text/plain body instead of being
                    // fetched; the rest use default handling.
                    if (!isHouseAdsResource(url)) {
                        return new WebResourceResponse("text/plain", "UTF-8", new ByteArrayInputStream(new byte[0]));
                    }
                    return super.shouldInterceptRequest(view, url);
                }

                @Override
                public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                    super.onReceivedError(view, errorCode, description, failingUrl);
                    Log.v(TAG, "banners: HouseAdsService onBannerShown");
                    mDelegate.onBannerFailed(HouseAdsService.this);
                }

                @Override
                public boolean shouldOverrideUrlLoading(WebView view, String url) {
                    boolean retVal = false;
                    Uri uri = Uri.parse(url);
                    String scheme = uri.getScheme();
                    // Only privotec-scheme links are handled here; returning false for any other
                    // scheme lets the WebView load it itself.
                    if (scheme.compareTo("privotec") == 0) {
                        Map<String, String> queryParams = new HashMap<>();
                        String[] lines = url.split("\\?");
                        if (lines.length > 1) {
                            String queryString = lines[1];
                            lines = queryString.split("&");
                            for (String line : lines) {
                                String[] parameters = line.split("=");
                                String key = null;
                                String value = null;
                                try {
                                    key = URLDecoder.decode(parameters[0], "UTF-8");
                                    value = "";
                                    if (parameters.length > 1) {
                                        value = URLDecoder.decode(parameters[1], "UTF-8");
                                    }
                                    queryParams.put(key, value);
                                } catch (UnsupportedEncodingException e) {
                                    e.printStackTrace();
                                }
                            }

                        }

                        String appName = queryParams.get("id");
                        String link = queryParams.get("link");
                        String eventType = queryParams.get("view");
                        // A non-empty view parameter only logs an impression. Otherwise the link
                        // counts as a click: it is logged and opens the app given by id and link
                        // for the configured store.
                        if (eventType != null && !eventType.isEmpty()) {
                            logAnalytics("House ads View", appName);
                            retVal = true;
                        } else {
                            logAnalytics("House ads", appName);

                            AppLauncher appLauncher = new AppLauncher();
                            appLauncher.OpenAppImpl(mStore, appName, link, mAppInfo.getActivity());

                            retVal = true;
                        }
                    } else {
                        Log.v(TAG, "banners: " + this.getClass().getSimpleName() + ".loadAd return true");
                    }
                    return retVal;
                }
            });

            String houseAdsPath = String.format("%s/ttpsdk/houseAds/", mAppInfo.getCacheDir());
            // A freshly downloaded houseAds_new.json replaces houseAds.json before the page URL is
            // built, so the next page load reads the new data.
            if (mFileUtils.isFileExist(houseAdsPath + "houseAds_new.json")) {
                mFileUtils.removeFile(houseAdsPath + "houseAds.json");
                mFileUtils.rename(houseAdsPath + "houseAds_new.json", houseAdsPath + "houseAds.json");
            }

            mHouseAdsLocalPath = String.format("file://%sindex.html?height=%d&width=%d", houseAdsPath, getHeight(), getWidth());

            retVal = true;
        }
        return retVal;
    }

    @Override
    public void reloadConfiguration() {
        super.initBannerAds();
        // Reset to ENABLE on every reload; only disable and enableNonClickable, matched without
        // regard to case, change it.
        mHouseAdsMode = HOUSE_ADS_MODE_ENABLE;
        String houseAdsMode = mConfig.getString("houseAdsMode");
        if (houseAdsMode != null) {
            if (houseAdsMode.compareToIgnoreCase("disable") == 0)
                mHouseAdsMode = HOUSE_ADS_MODE_DISABLE;
            else if (houseAdsMode.compareToIgnoreCase("enableNonClickable") == 0)
                mHouseAdsMode = HOUSE_ADS_MODE_ENABLE_NON_CLICKABLE;
        }
    }

    @Override
    public void requestNewAd() {
        // No need to implement here
    }

    @Override
    public boolean show() {
        boolean retVal = false;
        if (mShown) {
            Log.v(TAG, "banners: " + this.getClass().getSimpleName() + ".show already shown");
            retVal = true;
        } else if (mHouseAdsMode == HOUSE_ADS_MODE_DISABLE) {
            Log.v(TAG, "banners: " + this.getClass().getSimpleName() + ".show return false (disable)");
        } else if (mWebView == null) {
            if (mTimer != null) {
                mTimer.cancel();
            }
            Log.v(TAG, "banners: " + this.getClass().getSimpleName() + "show reschedule 500 mili");
            mTimer = new Timer();
            mTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    mAppInfo.getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            show();
                        }
                    });
                }
            }, 500);
            retVal = true;
        } else {
            // On the main thread the placement runs directly, so the returned mShown is current.
            // From other threads the work is posted, and mShown is read without waiting for it.
            Thread mainThread = Looper.getMainLooper().getThread();
            if (mainThread == Thread.currentThread()) {
                showOnUiThread();
            } else {
                mAppInfo.getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        showOnUiThread();
                    }
                });
            }
            retVal = mShown;
        }
        return retVal;
    }
}
