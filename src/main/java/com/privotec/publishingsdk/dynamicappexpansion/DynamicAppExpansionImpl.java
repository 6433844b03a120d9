/*
 * initialize registers the instance with the app life cycle manager, and from then on onResume
 * starts a background thread running load on every state except ALCRS_RESUME. load works in two
 * passes: it first fetches and checks every expansion.json, collecting file URLs with their target
 * paths, and downloads files only after all lists passed. A bad list therefore stops the load
 * before any file of that load is written. Any failure ends the whole load and reports all
 * expansion names as failed.
 */
package com.privotec.publishingsdk.dynamicappexpansion;

import android.util.Log;

import com.privotec.publishingsdk.core.AppLifeCycleDelegate;
import com.privotec.publishingsdk.core.AppLifeCycleResumeState;
import com.privotec.publishingsdk.core.HttpConnector;
import com.privotec.publishingsdk.core.PublishingSDKAppInfo;
import com.privotec.publishingsdk.core.PublishingSDKErrors;
import com.privotec.publishingsdk.core.ServiceManager;
import com.privotec.publishingsdk.core.utils.PublishingSDKFileUtils;
import com.privotec.publishingsdk.services.DynamicAppExpansion;
import com.privotec.publishingsdk.services.DynamicAppExpansionDelegate;
import com.privotec.publishingsdk.services.LoadingStatus;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import static com.privotec.publishingsdk.core.PublishingSDKErrors.*;

// The game's downloadable content. psdk.json's "expansions" maps each expansion's name to the URL of its
// folder (ending in '/'), whose expansion.json lists its files: {"files": ["<path in the folder>", ...]}.
// At the start of each session they are downloaded to <cache>/ttpsdk/dynamicAppExpansion/<name>/<path>,
// where the game reads them; the game hears the progress (percent of all files), then that the content
// loaded or why it failed.
public class DynamicAppExpansionImpl extends AppLifeCycleDelegate implements DynamicAppExpansion {
    private static final String TAG = DynamicAppExpansionImpl.class.getSimpleName();
    private static final String EXPANSION_JSON = "expansion.json";

    private Map<String, String> mExpansions;
    private String mContentDir;
    private DynamicAppExpansionDelegate mDelegate;
    private PublishingSDKFileUtils mFileUtils;

    /**
     * Fields stay null until initialize runs.
     */
    protected DynamicAppExpansionImpl() {
    }

    /**
     * Must run before any resume: load reads all four fields. They are set before the instance is
     * registered for life cycle calls.
     */
    protected void initialize(String store, PublishingSDKAppInfo appInfo, Map<String, Object> config, DynamicAppExpansionDelegate delegate) {
        // When this map is null, onResume never starts a load.
        mExpansions = ServiceManager.instance().getDynamicAppExpansionContentMap();
        // Ends in '/', so names and file paths are appended directly.
        mContentDir = appInfo.getCacheDir() + "/ttpsdk/dynamicAppExpansion/";
        mDelegate = delegate;
        mFileUtils = new PublishingSDKFileUtils();
        ServiceManager.instance().getAppLifeCycleMgr().register(this);
    }

    @Override
    public void onResume(AppLifeCycleResumeState state) {
        // ALCRS_NONE, ALCRS_NEW_SESSION and ALCRS_RESTART_APP all start a load on a new thread.
        if (state != AppLifeCycleResumeState.ALCRS_RESUME && mExpansions != null) {
            new Thread(new Runnable() {
                public void run() {
                    load();
                }
            }).start();
        }
    }

    private void load() {
        // One copy of the names, passed unchanged to every delegate callback of this load.
        List<String> names = new ArrayList<String>(mExpansions.keySet());
        List<String> urls = new ArrayList<String>();
        List<String> paths = new ArrayList<String>();
        HttpConnector httpConnector = new HttpConnector(null);
        for (String name : names) {
            String url = mExpansions.get(name);
            String json = httpConnector.startDownload(url + EXPANSION_JSON);
            if (json == null) {
                fail(names, LoadingStatus.FailedToDownload, PSDK_DYNAPPEX_FAILED_TO_DOWNLOAD_ERROR, url + EXPANSION_JSON);
                return;
            }
            try {
                // A missing or non-array "files" throws JSONException and is reported as
                // FailedToParse.
                JSONArray files = new JSONObject(json).getJSONArray("files");
                for (int i = 0; i < files.length(); ++i) {
                    // each file stays inside its expansion's folder
                    String path = new File(mContentDir + name + "/" + files.getString(i)).getCanonicalPath();
                    // For name "lvl" and file "../x", the path resolves to
                    // .../dynamicAppExpansion/x, outside .../lvl/, and fails. The added separator
                    // also rejects a sibling "lvl2", and an empty file name resolves to the folder
                    // itself without a separator, so it fails too.
                    if (!path.startsWith(new File(mContentDir + name).getCanonicalPath() + File.separator)) {
                        fail(names, LoadingStatus.FailedToParse, PSDK_DYNAPPEX_FAILED_TO_PARSE_MAIN_JSON_ERROR, url + EXPANSION_JSON);
                        return;
                    }
                    // urls and paths grow together, so index i pairs a file's URL with its target
                    // path.
                    urls.add(url + files.getString(i));
                    paths.add(mContentDir + name + "/" + files.getString(i));
                }
            } catch (JSONException | IOException e) {
                fail(names, LoadingStatus.FailedToParse, PSDK_DYNAPPEX_FAILED_TO_PARSE_MAIN_JSON_ERROR, url + EXPANSION_JSON);
                return;
            }
        }

        // Second pass: downloads run only after every list was checked.
        for (int i = 0; i < urls.size(); ++i) {
            // Creates the folders of nested paths such as "img/a.png".
            mFileUtils.makeDir(new File(paths.get(i)).getParentFile());
            if (!httpConnector.downloadToFile(urls.get(i), paths.get(i))) {
                fail(names, LoadingStatus.FailedToDownload, PSDK_DYNAPPEX_FAILED_TO_DOWNLOAD_ERROR, urls.get(i));
                return;
            }
            // Multiplying before dividing keeps the percent exact in integers: three files give
            // 33, 66, 100. With no files, no progress is reported and contentDidLoad follows at
            // once.
            mDelegate.contentLoadProgressUpdate(names, 100 * (i + 1) / urls.size());
        }
        Log.d(TAG, "loaded " + names + " to " + mContentDir);
        mDelegate.contentDidLoad(names);
    }

    /**
     * Logs to both the Android log and the SDK logger, then reports every name with the status.
     * Files downloaded before the failure stay on disk.
     */
    private void fail(List<String> names, LoadingStatus status, PublishingSDKErrors error, String url) {
        Log.e(TAG, error.getDescription() + ": " + url);
        ServiceManager.instance().getLogger().log("DynamicAppExpansion", error.getDescription() + ": " + url, 1);
        mDelegate.contentFailedToLoad(names, status);
    }
}
