/*
 * Loads a URL into a given RelativeLayout, downloads a video's thumbnail from one path to another,
 * tells whether it is created, and destroys it.
 */
package com.privotec.publishingsdk.services;

import android.widget.RelativeLayout;

public interface YouTubeWebView {
    public void destroy();
    public void downloadThumnail(String videoId, String srcPath, String dstPath);
    public boolean isCreated();
    public void loadUrl(String url, RelativeLayout layout);
}
