// Stand-in for the Google Analytics v3 MapBuilder (com.google.analytics.tracking.android), which no registry serves: builds a hit's parameters.
package com.google.analytics.tracking.android;

import android.net.Uri;

import java.util.HashMap;
import java.util.Map;

public class MapBuilder {

    private final Map<String, String> mParams = new HashMap<String, String>();

    public static MapBuilder createAppView() {
        MapBuilder builder = new MapBuilder();
        builder.mParams.put("&t", "appview");
        return builder;
    }

    // keeps the utm_* campaign parameters of the url
    public MapBuilder setCampaignParamsFromUrl(String url) {
        Uri uri = Uri.parse(url);
        for (String name : uri.getQueryParameterNames()) {
            if (name.startsWith("utm_")) {
                mParams.put(name, uri.getQueryParameter(name));
            }
        }
        return this;
    }

    public Map<String, String> build() {
        return new HashMap<String, String>(mParams);
    }
}
