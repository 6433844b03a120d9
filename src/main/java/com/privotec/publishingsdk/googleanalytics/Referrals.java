package com.privotec.publishingsdk.googleanalytics;

import android.app.Activity;
import android.net.Uri;
import android.util.Log;

import com.google.analytics.tracking.android.GoogleAnalytics;
import com.google.analytics.tracking.android.MapBuilder;
import com.google.analytics.tracking.android.Tracker;

// Reports to Google Analytics (property trackingId) that the app was opened, with the campaign
// (utm_* parameters) of the link that opened it, so referrals are attributed to their campaign.
public class Referrals {
    private static final String TAG = Referrals.class.getSimpleName();

    public Referrals(Activity activity, String trackingId) {
        if (trackingId == null || trackingId.isEmpty()) {
            Log.e(TAG, "no trackingId, referrals will not be reported");
            return;
        }
        Tracker tracker = GoogleAnalytics.getInstance(activity).getTracker(trackingId);
        MapBuilder hit = MapBuilder.createAppView();
        Uri uri = activity.getIntent() == null ? null : activity.getIntent().getData();
        if (uri != null && uri.isHierarchical() && uri.getQueryParameter("utm_source") != null) {
            hit.setCampaignParamsFromUrl(uri.toString());
            Log.d(TAG, "referral from " + uri.getQueryParameter("utm_source"));
        }
        tracker.send(hit.build());
    }
}
