/*
 * Parses one ad unit from a JSON object into fields and keeps a copy of that object. toJson writes
 * the changed device-side fields (selected, totalImpressions, totalClicks) back into that copy for
 * saving. shouldShow combines the install state with the impression and click caps, so
 * updateInstalledStatus has to run first for an install to count. startDownload fetches each
 * listed file not yet present into the unit's folder, and isDownloaded checks those same paths.
 */
package com.privotec.publishingsdk.monetization.promotionpage;

import android.util.Log;

import com.privotec.publishingsdk.core.HttpConnector;
import com.privotec.publishingsdk.core.PublishingSDKAppInfo;
import com.privotec.publishingsdk.core.utils.PublishingSDKFileUtils;
import com.privotec.publishingsdk.core.utils.Utils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

// An ad unit of a promotion page: the server's JSON (adUnitId, version, type, priority, packageName of the promoted
// app, files, maxImpressions, maxClicks) and what the device keeps of it (selected, totalImpressions, totalClicks).
// Its files are downloaded to <cache>/ttpsdk/promoPage/adUnits/<adUnitId>/.
public class AdUnit
{
    private static final String TAG = AdUnit.class.getSimpleName();

    private PublishingSDKAppInfo mAppInfo;
    private PublishingSDKFileUtils mFileUtils;
    private JSONObject mJson;
    private String mAdUnitId;
    private int mVersion;
    private String mType;
    private int mPriority;
    private String mPackageName;
    private JSONArray mFiles;
    private int mMaxImpressions;
    private int mMaxClicks;
    private boolean mSelected;
    private int mTotalImpressions;
    private int mTotalClicks;
    private boolean mInstalled;

    public AdUnit(PublishingSDKAppInfo appInfo)
    {
        mAppInfo = appInfo;
        mFileUtils = new PublishingSDKFileUtils();
    }

    private String getDir()
    {
        return mAppInfo.getCacheDir() + "/ttpsdk/promoPage/adUnits/" + mAdUnitId;
    }

    private String getFilePath(String url)
    {
        // Names the local file after the URL's last path segment, e.g. .../img/banner.png becomes
        // <dir>/banner.png; two URLs with the same last segment map to one path.
        return getDir() + "/" + url.substring(url.lastIndexOf('/') + 1);
    }

    public boolean fromJson(JSONObject json)
    {
        try
        {
            // Copies the input through its string form, so later toJson writes do not touch the
            // caller's object.
            mJson = new JSONObject(json.toString());
            // adUnitId is the only required key: without it getString throws and fromJson returns
            // false, but mJson already holds the new copy.
            mAdUnitId = mJson.getString("adUnitId");
            mVersion = mJson.optInt("version", 0);
            mType = mJson.optString("type", "");
            mPriority = mJson.optInt("priority", 0);
            // A missing packageName gives null, which updateInstalledStatus treats as not
            // installed.
            mPackageName = mJson.optString("packageName", null);
            mFiles = mJson.optJSONArray("files");
            // Zero (the default) or less means no cap, as shouldShow reads it.
            mMaxImpressions = mJson.optInt("maxImpressions", 0);
            mMaxClicks = mJson.optInt("maxClicks", 0);
            mSelected = mJson.optBoolean("selected", false);
            mTotalImpressions = mJson.optInt("totalImpressions", 0);
            mTotalClicks = mJson.optInt("totalClicks", 0);
        }
        catch (JSONException e)
        {
            Log.e(TAG, "failed to read an ad unit, exception: " + e.getMessage());
            return false;
        }

        return true;
    }

    public JSONObject toJson()
    {
        try
        {
            // Requires fromJson to have run first, since mJson is only set there.
            mJson.put("selected", mSelected);
            mJson.put("totalImpressions", mTotalImpressions);
            mJson.put("totalClicks", mTotalClicks);
        }
        catch (JSONException e)
        {
            Log.e(TAG, "failed to write ad unit " + mAdUnitId + ", exception: " + e.getMessage());
            return null;
        }

        return mJson;
    }

    public String getAdUnitId()
    {
        return mAdUnitId;
    }

    public int getVersion()
    {
        return mVersion;
    }

    public String getType()
    {
        return mType;
    }

    public int getPriority()
    {
        return mPriority;
    }

    public boolean getSelected()
    {
        return mSelected;
    }

    public void setSelected(boolean selected)
    {
        mSelected = selected;
    }

    public void updateInstalledStatus()
    {
        mInstalled = mPackageName != null && Utils.isPackageInstalled(mPackageName);
    }

    // an ad unit for an app already installed, or past its impressions or clicks, is not shown
    public boolean shouldShow()
    {
        // With maxImpressions 3 and totalImpressions 3 the impression test fails and the unit is
        // hidden; with maxImpressions 0 any count passes.
        return !mInstalled && (mMaxImpressions <= 0 || mTotalImpressions < mMaxImpressions) && (mMaxClicks <= 0 || mTotalClicks < mMaxClicks);
    }

    public void ensureAdUnitData()
    {
        // Creates the folder only when missing, so repeated downloads reuse it.
        if (false == mFileUtils.isFileExist(getDir()))
        {
            mFileUtils.makeDir(getDir());
        }
    }

    public boolean isDownloaded()
    {
        // A null files array means nothing to fetch, so the unit counts as downloaded.
        for (int i = 0; mFiles != null && i < mFiles.length(); ++i)
        {
            if (false == mFileUtils.isFileExist(getFilePath(mFiles.optString(i))))
            {
                return false;
            }
        }

        return true;
    }

    public boolean startDownload(String location)
    {
        ensureAdUnitData();

        // The loop stops at the first failed file; files fetched before it stay on disk, and a
        // later call skips them.
        HttpConnector httpConnector = new HttpConnector(null);
        for (int i = 0; mFiles != null && i < mFiles.length(); ++i)
        {
            String url = mFiles.optString(i);
            if (false == mFileUtils.isFileExist(getFilePath(url)) && false == httpConnector.startDownload(url, getDir()))
            {
                Log.e(TAG, "failed to download " + url + " of ad unit " + mAdUnitId + " for location " + location);
                return false;
            }
        }

        return true;
    }

    public void incrementTotalClicks()
    {
        ++mTotalClicks;
    }

    public void incrementTotalImpressions()
    {
        ++mTotalImpressions;
    }
}
