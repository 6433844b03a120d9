/*
 * Fetches HTTP resources either into a file on disk (downloadToFile and the startDownload
 * overloads that take a directory) or into a UTF-8 string (the other startDownload overloads), and
 * posts JSON bodies through postData. URLs that do not start with "http" are resolved against the
 * domain given at construction. Downloads record their response code, byte progress and outcome in
 * instance fields, which getResponseCode, getDownloadPercentage, getStatus and hadIOException read
 * back afterwards. A file download can be stopped from another thread with cancel, which works
 * only while a connection is held.
 */
package com.privotec.publishingsdk.core;

import android.os.StatFs;
import android.util.Log;

import com.privotec.publishingsdk.core.utils.PublishingSDKAppLogger;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.List;
import java.util.Map;

public class HttpConnector implements Connector {
    private static final String TAG = HttpConnector.class.getSimpleName();

    private String mDomain;

    private int mTotal;
    /**
     * Length reported for the last 200 response to a file download; HttpURLConnection gives -1
     * when it is unknown, and the field stays 0 until a file download first gets that far.
     */
    private int mContentLength;
    private boolean mHadIOException;
    private int mResponseCode;

    private Map<String, List<String>> mResponseHeaders;

    private ConnectorStatus mStatus = ConnectorStatus.NotInitialized;

    public HttpConnector(String domain) {
        mHadIOException = false;
        mConnection = null;
        mDomain = domain;
        mIsCancelled = false;
        // Starts at 500 so getResponseCode reports a failure until a request has received a real
        // status.
        mResponseCode = HttpURLConnection.HTTP_INTERNAL_ERROR; // 500
    }

    public int getResponseCode() {
        return mResponseCode;
    }

    public boolean isDownloadingToFile() {
        return mConnection != null;
    }

    @Override
    public boolean startDownload(String url, String directory) {
        // Takes everything after the last slash as the file name, so ".../files/pack.zip" is saved
        // as directory + "/pack.zip"; a URL with no slash is used whole because lastIndexOf
        // returns -1, and any query string stays in the name.
        String filename = url.substring(url.lastIndexOf('/') + 1);

        String filePath = directory + "/" + filename;
        return downloadToFile(url, filePath, null);
    }

    public boolean startDownload(String url, String directory, Map<String, String> headers) {
        String filename = url.substring(url.lastIndexOf('/') + 1);

        String filePath = directory + "/" + filename;
        return downloadToFile(url, filePath, headers);
    }

    public boolean downloadToFile(String urlString, String filePath) {
        return downloadToFile(urlString, filePath, null);
    }

    /**
     * Streams the body of a 200 response into filePath and returns true, or returns true without
     * writing on 304; other statuses, too little space, cancellation or an exception return false.
     */
    public boolean downloadToFile(String urlString, String filePath, Map<String, String> headers) {
        URL url = null;
        InputStream is = null;
        OutputStream os = null;
        boolean ret = false;
        HttpURLConnection connection = null;
        // Clears any cancel request left from a previous download so it cannot abort this one.
        mIsCancelled = false;
        try {
            if (urlString.indexOf("http") != 0) {
                ServiceManager
                        .instance()
                        .getLogger()
                        .log(PublishingSDKAppLogger.HTTP_CONNECTOR, "Url does not start with http - url: " + urlString, PublishingSDKAppLogger.Error);

                // The domain is joined with no separator added, so "/a/b.zip" becomes mDomain +
                // "/a/b.zip".
                urlString = mDomain + urlString;
            }

            url = new URL(urlString);

            connection = (HttpURLConnection) url.openConnection();

            if (headers != null) {
                for (Map.Entry<String, String> entry : headers.entrySet()) {
                    String key = entry.getKey();
                    String value = entry.getValue();

                    connection.setRequestProperty(key, value);
                }
            }

            connection.connect();

            mResponseCode = connection.getResponseCode();

            // The early return still passes through finally, which disconnects and clears
            // mConnection.
            if (mResponseCode == HttpURLConnection.HTTP_NOT_MODIFIED) {
                Log.d(TAG, "resource wasn't modified, no need to download");

                mConnection = connection;
                mStatus = ConnectorStatus.Ready;
                return true;
            }

            if (mResponseCode != HttpURLConnection.HTTP_OK) {
                Log.e(TAG, "startDownload: Server returned HTTP " + connection.getResponseCode() + " " + connection.getResponseMessage());
                mStatus = ConnectorStatus.Failed;
                return false;
            }

            mContentLength = connection.getContentLength();
            // The free-space check runs only for a known positive length; -1 or 0 skips it and the
            // download proceeds.
            if (0 < mContentLength) {
                StatFs statFs = new StatFs(new File(filePath).getParent());
                // Casting to long before multiplying keeps large volumes from overflowing int:
                // 4096-byte blocks times 1,000,000 free blocks is 4,096,000,000, above
                // Integer.MAX_VALUE.
                if ((long) statFs.getBlockSize() * statFs.getAvailableBlocks() < mContentLength) {
                    mHadIOException = true;
                    return false;
                }
            }

            mConnection = connection;

            // download the file
            is = connection.getInputStream();
            os = new FileOutputStream(filePath);

            byte data[] = new byte[4096];
            mTotal = 0;
            int count;
            while ((count = is.read(data)) != -1) {
                // The flag is checked after each read of up to 4096 bytes, so a cancel takes
                // effect at the next chunk; the partial file is deleted and false returned without
                // changing mStatus.
                if (mIsCancelled) {
                    if (os != null) {
                        os.close();
                    }
                    if (is != null) {
                        is.close();
                    }
                    (new File(filePath)).delete();
                    return false;
                }

                mTotal += count;

                os.write(data, 0, count);
            }

            ret = true;

        } catch (Exception e) {
            e.printStackTrace();

            Log.e(TAG, "startDownload: " + e.getMessage());
            mStatus = ConnectorStatus.Failed;
            // Non-IO exceptions clear the flag, so hadIOException reflects only the latest
            // failure.
            mHadIOException = e instanceof IOException;
            ret = false;
            // A non-null os means the file was created, so the partial file is removed; failures
            // before that point leave any existing file alone.
            if (os != null) {
                (new File(filePath)).delete();
            }
        } finally {
            try {
                if (os != null) {
                    os.close();
                }
                if (is != null) {
                    is.close();
                }
            } catch (IOException ioe) {
            }

            // Clearing mConnection ends the window in which cancel returns true and makes
            // getHeader return null.
            mConnection = null;
            if (connection != null) {
                connection.disconnect();
            }
        }

        if (ret) {
            mStatus = ConnectorStatus.Ready;
        }

        return ret;
    }

    public String startDownload(String urlString) {
        // The cast selects the Map overload; a bare null would match both startDownload(String,
        // String) and startDownload(String, Map) and not compile.
        return startDownload(urlString, (Map) null);
    }

    /**
     * Returns the whole 200 body held in memory and decoded as UTF-8, or null on 304, any other
     * status or an exception; unlike downloadToFile it never changes mStatus.
     */
    public String startDownload(String urlString, Map<String, String> headers) {
        URL url;
        InputStream is = null;
        OutputStream os = null;
        String ret = null;
        HttpURLConnection connection = null;
        try {
            if (urlString.indexOf("http") != 0) {
                urlString = "http://" + mDomain + urlString;
            }

            url = new URL(urlString);

            connection = (HttpURLConnection) url.openConnection();

            if (headers != null) {
                for (Map.Entry<String, String> entry : headers.entrySet()) {
                    String key = entry.getKey();
                    String value = entry.getValue();

                    connection.setRequestProperty(key, value);
                }
            }

            connection.connect();

            mResponseCode = connection.getResponseCode();

            if (mResponseCode == HttpURLConnection.HTTP_NOT_MODIFIED) {
                Log.d(TAG, "resource wasn't modified, no need to download");

                mConnection = connection;
                return ret;
            }

            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                Log.e(TAG, "startDownload: Server returned HTTP " + connection.getResponseCode() + " " + connection.getResponseMessage());
                return ret;
            }

            mConnection = connection;

            // download the file
            is = connection.getInputStream();

            byte data[] = new byte[4096];
            ByteArrayOutputStream content = new ByteArrayOutputStream();
            mTotal = 0;
            int count;
            while ((count = is.read(data)) != -1) {
                content.write(data, 0, count);
            }

            ret = content.toString("UTF-8");
        } catch (Exception e) {
            e.printStackTrace();

            Log.e(TAG, "startDownload: " + e.getMessage());
        } finally {
            try {
                if (os != null) {
                    os.close();
                }
                if (is != null) {
                    is.close();
                }
            } catch (IOException ioe) {
            }

            if (connection != null) {
                connection.disconnect();
            }
        }

        return ret;
    }

    @Override
    public int getDownloadPercentage() {
        // Returns -1 until a length has been recorded; otherwise, for example, 2048 bytes of 8192
        // gives (int) 25.0 = 25.
        if (mContentLength == 0)
            return -1;
        return (int) (100.0 * mTotal / mContentLength);
    }

    @Override
    public ConnectorStatus getStatus() {
        return mStatus;
    }

    public boolean hadIOException() {
        return mHadIOException;
    }

    public String getHeader(String key) {
        return mConnection == null ? null : mConnection.getHeaderField(key);
    }

    /**
     * Volatile so a cancel from another thread is seen by the read loop and by isDownloadingToFile
     * without locking.
     */
    private volatile HttpURLConnection mConnection = null;
    private volatile boolean mIsCancelled = false;

    /**
     * Returns true only for the first call while a connection is held; a repeated call, or one
     * with no connection, returns false.
     */
    public boolean cancel() {
        if (!mIsCancelled && isDownloadingToFile()) {
            mIsCancelled = true;

            return true;
        }

        return false;
    }
    public boolean isCancelled() {
        return mIsCancelled;
    }

    /**
     * Returns the server's status code, or 500 if the URL is malformed or an IOException occurs.
     */
    public int postData(String urlString, String data) {
        int ret = HttpURLConnection.HTTP_INTERNAL_ERROR; // 500: Server internal error

        try {
            URL url = new URL(urlString);
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            conn.setRequestMethod("POST");
            conn.setRequestProperty("content-type", "application/json");
            byte[] body = data.getBytes("UTF-8");
            // The header carries the encoded byte count, not the character count, so "é" counts as
            // 2.
            conn.setRequestProperty("content-length", Integer.toString(body.length));
            conn.setUseCaches(false);
            conn.setDoOutput(true);

            conn.connect();

            DataOutputStream wr = new DataOutputStream(conn.getOutputStream());
            wr.write(body);
            wr.flush();
            wr.close();

            ret = conn.getResponseCode();
        }
        catch (MalformedURLException e) {
            Log.e(TAG, "postData MalformedURLException: " + e.getMessage());
        }
        catch (IOException e) {
            Log.e(TAG, "postData IOException: " + e.getMessage());
        }

        return ret;
    }
}
