/*
 * Fetches advertising-ID info for an activity once and caches it. getId returns null until
 * getAdvertisingIdInfo has succeeded.
 */
package com.privotec.publishingsdk.analyticsagents.ttanalytics;

import android.app.Activity;

import com.privotec.publishingsdk.core.utils.AdvertisingIdClient;

public class AdInfoWrapper {

    private AdvertisingIdClient.AdInfo mAdInfo;
    private Activity mActivity;

    public AdInfoWrapper(Activity activity) {
        mActivity = activity;
    }

    /**
     * If the fetch throws, nothing is cached, so a later call tries again.
     */
    public void getAdvertisingIdInfo() throws Exception {
        if (mAdInfo == null) {
            mAdInfo = AdvertisingIdClient.getAdvertisingIdInfo(mActivity);
        }
    }

    public String getId() {
        if (mAdInfo != null) {
            return mAdInfo.getId();
        }

        return null;
    }
}
