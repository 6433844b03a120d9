/*
 * Callbacks for load, close and error, and for a thumbnail download's result with its file path
 * and ConnectorStatus.
 */
package com.privotec.publishingsdk.services;

import com.privotec.publishingsdk.core.ConnectorStatus;

public interface YouTubeWebViewDelegate {
    public void onLoad();
    public void onClose();
    public void onError();
    public void onImageDownload(String videoId, String thumbnailFilePath, boolean result, ConnectorStatus status);
}
