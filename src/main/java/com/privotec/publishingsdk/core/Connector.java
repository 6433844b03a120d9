/*
 * A download contract: start fetching a URL into a directory, then poll the download percentage
 * and status.
 */
package com.privotec.publishingsdk.core;

public interface Connector {
    public boolean startDownload(String url, String dir);
    public int getDownloadPercentage();
    public ConnectorStatus getStatus();
}
