/*
 * Keeps a cached content bundle for the current app version in step with a server copy, working on
 * a background thread each time the app restarts. A run goes onResume, then runConfig, then an
 * AsyncTask, then doInBackground. That method reads the local version.txt and gets the server
 * version and bundle location, either from RuntimeConfigServer or from a downloaded gld.json. When
 * the two versions differ, it downloads the zip, unzips it into a temp directory, swaps that
 * directory in and writes the new version. A per-run Timer can mark the run Aborted, in which case
 * the unzipped tree is parked with abort.txt and promoted on a later run. Status and last error
 * are shared by the caller, timer and worker threads, and every run ends by reporting analytics
 * through logEvent.
 */
package com.privotec.publishingsdk.runtimeconfig;

import android.os.AsyncTask;
import android.util.Log;

import com.privotec.publishingsdk.core.AppLifeCycleDelegate;
import com.privotec.publishingsdk.core.AppLifeCycleMgr;
import com.privotec.publishingsdk.core.AppLifeCycleResumeState;
import com.privotec.publishingsdk.core.Connector;
import com.privotec.publishingsdk.core.PublishingSDKAppInfo;
import com.privotec.publishingsdk.core.PublishingSDKErrors;
import com.privotec.publishingsdk.core.ServiceManager;
import com.privotec.publishingsdk.core.utils.PublishingSDKAppLogger;
import com.privotec.publishingsdk.core.utils.PublishingSDKFileUtils;
import com.privotec.publishingsdk.core.utils.ZipDecompress;
import com.privotec.publishingsdk.services.RuntimeConfig;
import com.privotec.publishingsdk.services.RuntimeConfigStatus;

import java.io.File;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

import static com.privotec.publishingsdk.core.PublishingSDKErrors.*;

/**
 * One instance serves as both lifecycle delegate and RuntimeConfig service, moving from
 * NotInitialized to Initialized, then per run through Detecting, Downloading and Installing to
 * Done, Error or Aborted.
 */
public class RuntimeConfigImpl extends AppLifeCycleDelegate implements RuntimeConfig {
    private static final String TAG = RuntimeConfigImpl.class.getSimpleName();
    /**
     * Both directory paths end in '/', so names such as version.txt are appended directly; the tmp
     * dir holds a freshly unzipped bundle until it replaces the bundle dir.
     */
    private String mBundleDir;
    private String mTmpBundleDir;
    private AppLifeCycleMgr mAppLifeCycleMgr;
    /**
     * Read by the caller, the timer thread and the worker thread; writes go through setStatus,
     * which takes this instance's lock.
     */
    private RuntimeConfigStatus mStatus;
    private PublishingSDKErrors mLastError;
    private PublishingSDKFileUtils mFileUtils;
    private String mAppId;
    private String mStore;
    private Connector mConnector;
    private Timer mAbortTimer;
    /**
     * In seconds; a negative value means no abort timer is started.
     */
    private long mUpdateTimeout;
    private String mAppVer;
    /**
     * Epoch seconds at the start of a run, subtracted from the end time in logEvent.
     */
    private long mStartTime;
    /**
     * Set only when a downloaded bundle unzips in doInBackground, aborted or not; stays null when
     * the local copy was already current.
     */
    private String mCurrentServerVersion;

    protected RuntimeConfigImpl(AppLifeCycleMgr appLifeCycleMgr) {
        mStatus = RuntimeConfigStatus.NotInitialized;
        mAppLifeCycleMgr = appLifeCycleMgr;
        // Registering hands this instance to the lifecycle manager; onResume below is what starts
        // a run.
        mAppLifeCycleMgr.register(this);
    }

    /**
     * The old bundle dir is removed first so the tmp dir can be renamed to its path, and the
     * version file is written after the swap so it lands inside the new tree.
     */
    private void finalizeInstallation(String version) {
        mFileUtils.removeDir(mBundleDir);
        mFileUtils.rename(mTmpBundleDir, mBundleDir);
        saveVersionFile(version);
        setStatus(RuntimeConfigStatus.Done);
        mLastError = PSDK_NO_ERROR;
        logEvent("Success", version);
    }

    /**
     * Yields "" when version.txt does not exist yet, so a first run differs from the server
     * version and downloads; null only if the file exists but the read gives null.
     */
    private String getLocalVersion() {
        String localVersionFile = mBundleDir + "version.txt";
        String versionString = "";
        if (mFileUtils.isFileExist(localVersionFile)){
            versionString = mFileUtils.getStringFromFile(localVersionFile);
        }

        return versionString;
    }

    /**
     * Null when the "gldVersion" key is absent, which doInBackground reports as a missing-key
     * error.
     */
    private String getServerVersion(JSONObject gldConfig) {
        String gldVer = null;
        try {
            gldVer = gldConfig.getString("gldVersion");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return gldVer;
    }

    /**
     * Unzips an already downloaded bundle into the tmp dir and returns false only when unzipping
     * fails; an aborted run still counts as success here.
     */
    private boolean installBundle(String bundlePath, String version) {
        boolean result = true;
        // Aborted is kept rather than overwritten, so the check after unzipping still sees it.
        if (RuntimeConfigStatus.Aborted != mStatus) {
            setStatus(RuntimeConfigStatus.Installing);
        }
        // The zip sits in the bundle dir under the last path segment, e.g. "/rtc/b12.zip" gives
        // mBundleDir + "b12.zip"; with no '/' the index is -1 + 1 = 0 and the whole path is used.
        String bundleFile = mBundleDir + bundlePath.substring(bundlePath.lastIndexOf('/') + 1);
        ZipDecompress zipDecompress = createZipDecompress(bundleFile, mTmpBundleDir);
        if (zipDecompress.unzip()) {
            // The timer is cancelled once unzipping ends, so a late abort can no longer change
            // this outcome.
            stopAbortTimer();
            if (RuntimeConfigStatus.Aborted == mStatus) {
                // The unzipped tree stays in the tmp dir with abort.txt naming its version, so
                // runConfig or doInBackground can promote it later without downloading again.
                saveAbortFile(version);
                mFileUtils.removeFile(bundleFile);
                logEvent("Abort", version);
                Log.d(TAG, "installBundle: abort installation of version: " + version);
            } else {
                finalizeInstallation(version);
                Log.d(TAG, "installBundle: installation of version: " + version + " succeed");
            }
        } else {
            // A partly unzipped tree is discarded so it is never promoted.
            mFileUtils.removeDir(mTmpBundleDir);
            result = false;
        }

        return result;
    }

    /**
     * Maps the in-progress statuses to errors so a second run cannot start over one that is still
     * going; any other status, such as Initialized, Done, Error or Aborted, allows a run.
     */
    private PublishingSDKErrors isReadyToRun() {
        PublishingSDKErrors returnStatus;

        switch (mStatus) {
            case NotInitialized:
                returnStatus = PSDK_RUNTIME_CONFIG_NOT_INITIALIZED_ERROR;
                break;
            case Detecting:
                returnStatus = PSDK_RUNTIME_CONFIG_DETECTING_ERROR;
                break;
            case Downloading:
                returnStatus = PSDK_RUNTIME_CONFIG_DOWNLOADING_ERROR;
                break;
            case Installing:
                returnStatus = PSDK_RUNTIME_CONFIG_INSTALLING_ERROR;
                break;
            default:
                returnStatus = PSDK_NO_ERROR;
                break;
        }

        return returnStatus;
    }

    private void logError(String logMsg) {
        Log.e(TAG, logMsg);
        ServiceManager.instance().getLogger().log(PublishingSDKAppLogger.RUNTIME_CONFIG, logMsg, PublishingSDKAppLogger.Error);
    }

    /**
     * Sends two analytics events, the version and the run outcome, then wakes any thread waiting
     * on this instance.
     */
    private void logEvent(String endState, String version) {
        JSONObject data = new JSONObject();
        try {
            data.put("version", version);
            ServiceManager.instance().getAnalytics().logEvent(3, "Gld Version", data, false);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        long endTime = System.currentTimeMillis() / 1000;
        long downloadDuration = endTime - mStartTime;
        try {
            data = new JSONObject();
            data.put("end state", endState);
            // Durations are capped for reporting: a run started at 1000 and ended at 1013 sends
            // "10+", while one ending at 1007 sends "7".
            if (downloadDuration > 10) {
                data.put("download seconds", "10+");
            } else {
                data.put("download seconds", Long.toString(downloadDuration));
            }

            // The error is attached only on failure, so mLastError must be set before calling
            // this.
            if (mLastError != PSDK_NO_ERROR) {
                data.put("error", mLastError.getDescription());
            }
            ServiceManager.instance().getAnalytics().logEvent(3, "Run Time Config", data, false);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Marks the end of a run for any thread blocked in wait() on this instance; abort notifies
        // in the same way.
        synchronized (this) {
            notify();
        }
    }

    private void logWarning(String logMsg) {
        Log.e(TAG, logMsg);
        ServiceManager.instance().getLogger().log(PublishingSDKAppLogger.RUNTIME_CONFIG, logMsg, PublishingSDKAppLogger.Warning);
    }

    private JSONObject parseGldConfigFile() {
        String gldConfigFile = mBundleDir + "gld.json";
        String jsonStr = mFileUtils.getStringFromFile(gldConfigFile);
        // The JSON is deleted right after reading so it does not stay among the bundle files; the
        // method returns null when the text is empty or not valid JSON.
        mFileUtils.removeFile(gldConfigFile);
        JSONObject gldConfig = null;
        if (jsonStr != null && !jsonStr.isEmpty()) {
            try {
                gldConfig = new JSONObject(jsonStr);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        return gldConfig;
    }

    /**
     * Returns null when there is no abort file; the file is deleted either way, so a parked
     * version is acted on only once.
     */
    private String readAndDeleteAbortFile() {
        String filePath = mTmpBundleDir + "abort.txt";
        String result = readFromFile(filePath);
        mFileUtils.removeFile(filePath);

        return result;
    }

    private String readBundleLocation(JSONObject gldConfig, String gameServerBundleDNS) {
        String bundlePath = null;
        try {
            // Null when the "gldBundleLocation" key is absent.
            bundlePath = gldConfig.getString("gldBundleLocation");

        } catch (JSONException e) {
            e.printStackTrace();
        }

        return bundlePath;
    }

    private String readFromFile(String filePath) {
        String data = null;
        if (mFileUtils.isFileExist(filePath)) {
            data = mFileUtils.getStringFromFile(filePath);
        }

        return data;
    }

    /**
     * Starts a run on a worker thread and returns at once; the returned error is only about
     * whether the run could start.
     */
    private PublishingSDKErrors runConfig() {
        PublishingSDKErrors ret = PSDK_NO_ERROR;
        //Check if abort file exist
        String abortFilePath = mTmpBundleDir + "abort.txt";
        // A bundle parked by an aborted run is promoted before anything else, which also consumes
        // abort.txt so doInBackground will not see it.
        if (mFileUtils.isFileExist(abortFilePath)) {
            String abortVersion = readAndDeleteAbortFile();
            mFileUtils.removeDir(mBundleDir);
            mFileUtils.rename(mTmpBundleDir, mBundleDir);
            saveVersionFile(abortVersion);
        }

        mStartTime = System.currentTimeMillis() / 1000;
        mLastError = isReadyToRun();
        if (mLastError != PSDK_NO_ERROR) {
            ret = mLastError;
        } else {
            // The timer starts before the worker, so its timeout also covers detection and
            // downloading.
            startAbortTimer(mUpdateTimeout);
            setStatus(RuntimeConfigStatus.Detecting);
            RuntimeConfigAsyncTask task = new RuntimeConfigAsyncTask(this);
            // The task ignores its arguments.
            task.execute((Void) null, null);
        }

        return ret;
    }

    private void saveAbortFile(String version) {
        String abortFilePath = mTmpBundleDir + "abort.txt";
        mFileUtils.saveStringToFile(abortFilePath, version);
    }

    private void saveVersionFile(String version) {
        String versionFile = mBundleDir + "version.txt";
        mFileUtils.saveStringToFile(versionFile, version);
    }

    private void setStatus(RuntimeConfigStatus status) {
        synchronized (this) {
            mStatus = status;
        }
    }

    private void startAbortTimer(long timeout) {
        if (timeout >= 0) {
            // The timeout is in seconds, so 30 schedules AbortTask after 30000 ms on the timer's
            // own thread.
            mAbortTimer = new Timer();
            mAbortTimer.schedule(new AbortTask(this), timeout * 1000);
        }
        else {
            mAbortTimer = null;
        }
    }

    private void stopAbortTimer() {
        if (mAbortTimer != null) {
            mAbortTimer.cancel();
            mAbortTimer = null;
        }
    }

    /**
     * Only changes the status: work in progress goes on, and installBundle and doInBackground
     * check for Aborted; once Done or Error the call does nothing.
     */
    protected synchronized void abort() {
        if (mStatus != RuntimeConfigStatus.Done && mStatus != RuntimeConfigStatus.Error) {
            setStatus(RuntimeConfigStatus.Aborted);
            synchronized (this) {
                notify();
            }
        }
    }

    /**
     * Subclasses can override this and the next two factories to supply different instances.
     */
    protected PublishingSDKFileUtils createPublishingSDKFileUtils() {
        return new PublishingSDKFileUtils();
    }

    protected RuntimeConfigServer createRuntimeConfigServer() {
        return new RuntimeConfigServer();
    }

    protected ZipDecompress createZipDecompress(String bundleFile, String tmpBundleDir) {
        return new ZipDecompress(bundleFile, tmpBundleDir);
    }

    /**
     * Runs on the AsyncTask worker thread; every path sets a final status and error and calls
     * logEvent, except the path that finalizes through finalizeInstallation, which logs on its
     * own.
     */
    protected void doInBackground() {
        String localVersion = null;
        try {
            mFileUtils.makeDir(mBundleDir); //make bundle dir if needed
            localVersion = getLocalVersion();
            // Failures before any version is known are logged with version "0".
            if (localVersion == null) {
                logError("doInBackground: failed to read local version");
                mLastError = PSDK_RUNTIME_CONFIG_FAILED_TO_READ_LOCAL_VERSION_ERROR;
                setStatus(RuntimeConfigStatus.Error);
                logEvent("Failed", "0");
            } else {
                RuntimeConfigServer server = createRuntimeConfigServer();
                String serverVersion;
                String bundlePath;
                // When the server call succeeds, its version and location are used and gld.json is
                // never fetched.
                boolean getBundleInfo = server.getLatestBundleInfo(mAppId, mAppVer, mStore);
                if (getBundleInfo) { //fetch the bundle info from the server (bypass gld config)
                    serverVersion =  server.getServerVersion();
                    bundlePath = server.getBundleLocation();
                } else {
                    // For store "play", app "demo" and version "1.0" this gives
                    // "/rtc/config/play/demo/1.0/gld.json".
                    String gldConfigPath = String.format("/rtc/config/%s/%s/%s/gld.json", mStore, mAppId, mAppVer);
                    if (mConnector.startDownload(gldConfigPath, mBundleDir)) {
                        JSONObject gldConfig = parseGldConfigFile();
                        if (gldConfig == null) {
                            setStatus(RuntimeConfigStatus.Error);
                            mLastError = PSDK_RUNTIME_CONFIG_FAILED_TO_PARSE_GLD_CONFIG_FILE_ERROR;
                            logError("doInBackground: " + mLastError.getDescription());
                            logEvent("Failed", localVersion);
                            return;
                        }

                        serverVersion = getServerVersion(gldConfig);
                        if (serverVersion == null) {
                            setStatus(RuntimeConfigStatus.Error);
                            mLastError = PSDK_RUNTIME_CONFIG_GLD_CONFIG_FILE_MISSING_KEY_ERROR;
                            logError("doInBackground: get server version error: " + mLastError.getDescription());
                            logEvent("Failed", localVersion);
                            return;
                        }
                        bundlePath = readBundleLocation(gldConfig, null);
                        if (bundlePath == null || bundlePath.isEmpty()) {
                            setStatus(RuntimeConfigStatus.Error);
                            mLastError = PSDK_RUNTIME_CONFIG_GLD_CONFIG_FILE_MISSING_KEY_ERROR;
                            logError("doInBackground: get bandle path error: " + mLastError.getDescription());
                            logEvent("Failed", localVersion);
                            return;
                        }
                    } else {
                        setStatus(RuntimeConfigStatus.Error);
                        mLastError = PSDK_RUNTIME_CONFIG_FAILED_TO_DOWNLOAD_GLD_CONFIG_FILE_ERROR;
                        logWarning("doInBackground: " + mLastError.getDescription());
                        logEvent("Failed", localVersion);
                        return;
                    }
                }

                // Exact string equality; any difference, even an older server version, leads to a
                // download.
                if (localVersion.compareTo(serverVersion) == 0) {
                    Log.d(TAG, "doInBackground: current gld version is up to date (version:" + localVersion + ")");
                    setStatus(RuntimeConfigStatus.Done);
                    mLastError = PSDK_NO_ERROR;
                    logEvent("UpToDate", localVersion);
                } else {
                    String abortVersion;
                    // A bundle parked by an aborted run for the same server version is installed
                    // from the tmp dir instead of downloading again.
                    if ((abortVersion = readAndDeleteAbortFile()) != null && !abortVersion.isEmpty()) {
                        if (serverVersion.compareTo(abortVersion) == 0) {
                            if (RuntimeConfigStatus.Aborted != mStatus) {
                                finalizeInstallation(serverVersion);
                                Log.d(TAG, "doInBackground: finalize the aborted installation of version version:" + serverVersion);
                                return;
                            } else {
                                mLastError = PSDK_NO_ERROR;
                                logEvent("Abort", serverVersion);
                                Log.d(TAG, "doInBackground: finalize the aborted installation of version version:" + serverVersion + " was aborted");
                                return;
                            }
                        } else {
                            mFileUtils.removeFile(mTmpBundleDir);
                        }
                    }

                    Log.d(TAG, "doInBackground: local version:" + localVersion + ", server version: " + serverVersion + ", need to update from server");
                    // A timer abort during detection is kept, so the unzip step will park the
                    // result instead of installing it.
                    if (RuntimeConfigStatus.Aborted != mStatus) {
                        setStatus(RuntimeConfigStatus.Downloading);
                    }
                    if (mConnector.startDownload(bundlePath, mBundleDir)) {
                        if (!installBundle(bundlePath, serverVersion)) {
                            setStatus(RuntimeConfigStatus.Error);
                            mLastError = PSDK_RUNTIME_CONFIG_FAILED_TO_UNZIP_BUNDLE_ERROR;
                            logError("doInBackground: get bandle path error: " + mLastError.getDescription());
                            logEvent("Failed", localVersion);
                        } else {
                            mCurrentServerVersion = serverVersion;
                        }
                    } else {
                        setStatus(RuntimeConfigStatus.Error);
                        mLastError = PSDK_RUNTIME_CONFIG_FAILED_TO_DOWNLOAD_BUNDLE_ERROR;
                        logError("doInBackground: get bandle path error: " + mLastError.getDescription());
                        logEvent("Failed", localVersion);
                    }
                }
            }
        } catch (Exception exc) {
            // localVersion is still null if the exception came before it was read.
            setStatus(RuntimeConfigStatus.Error);
            mLastError = PSDK_RUNTIME_CONFIG_UKNOWN_ERROR;
            logError("doInBackground: " + mLastError.getDescription() + ", exception: " + exc.getMessage());
            logEvent("Failed", localVersion);
            exc.printStackTrace();
        } finally {
            // Cancels the timer on every exit, including the early returns, so no abort fires
            // after the run ends.
            stopAbortTimer();
        }
    }

    public int getDownloadPercentage() {
        // -1 whenever not downloading, so callers can tell "not downloading" apart from 0%.
        return (RuntimeConfigStatus.Downloading == mStatus) ? mConnector.getDownloadPercentage() : -1;
    }

    public String getGldVersion() {
        return mCurrentServerVersion;
    }

    public PublishingSDKErrors getPSDKLastError() {
        return mLastError;
    }

    public RuntimeConfigStatus getStatus() {
        return mStatus;
    }

    /**
     * Accepts only one call, returning false once the status has left NotInitialized; it must come
     * before a restart resume, since runConfig needs the paths, connector and file utils set here.
     */
    protected boolean initialize(Connector connector, String store, PublishingSDKAppInfo appInfo, long updateTimeout) {
        boolean result = true;
        if (RuntimeConfigStatus.NotInitialized != mStatus) {
            result = false;
        } else {
            mUpdateTimeout = updateTimeout;
            mAppId = appInfo.getAppId();
            mAppVer = appInfo.getAppVer();
            mStore = store;
            // With cache dir "/c" and app version "1.0", the bundle dir is "/c/ttpsdk/gld/1.0/"
            // and the tmp dir "/c/ttpsdk/gld_tmp/1.0/", so each app version gets its own bundle.
            mBundleDir = appInfo.getCacheDir() + "/ttpsdk/gld/" + appInfo.getAppVer() + "/";
            mTmpBundleDir = appInfo.getCacheDir() + "/ttpsdk/gld_tmp/" + appInfo.getAppVer() + "/";
            mConnector = connector;
            setStatus(RuntimeConfigStatus.Initialized);
            mLastError = PSDK_NO_ERROR;
            mFileUtils = createPublishingSDKFileUtils();
        }
        return result;
    }

    /**
     * Only a resume of type ALCRS_RESTART_APP starts a run; an error from runConfig is dropped
     * here but is left in mLastError.
     */
    public void onResume(AppLifeCycleResumeState state) {
        if (RuntimeConfigStatus.NotInitialized == mStatus) {
            mLastError = PSDK_RUNTIME_CONFIG_NOT_INITIALIZED_ERROR;
        } else if (state == AppLifeCycleResumeState.ALCRS_RESTART_APP) {
            runConfig();
        }
    }

    /**
     * Resolves against the installed bundle dir, returning null if the file is not there.
     */
    public String relativeToAbsolute(String relativePath) {
        String filePath = mBundleDir + relativePath;
        File file = new File(filePath);

        return file.exists() ? filePath : null;
    }

    /**
     * Runs on the Timer's thread and calls abort, which synchronizes on the same instance.
     */
    private class AbortTask extends TimerTask {
        RuntimeConfigImpl mRuntimeConfig;

        AbortTask(RuntimeConfigImpl runtimeConfig) {
            mRuntimeConfig = runtimeConfig;
        }

        @Override
        public void run() {
            mRuntimeConfig.abort();
        }
    }

    /**
     * Moves doInBackground off the calling thread; it takes no input and produces no result.
     */
    private class RuntimeConfigAsyncTask extends AsyncTask<Void, Void, Void> {
        RuntimeConfigImpl mRuntimeConfig;

        RuntimeConfigAsyncTask(RuntimeConfigImpl runtimeConfig) {
            mRuntimeConfig = runtimeConfig;
        }

        @Override
        protected Void doInBackground(Void... uninitializedParams) {
            mRuntimeConfig.doInBackground();
            return null;
        }
    }
}
