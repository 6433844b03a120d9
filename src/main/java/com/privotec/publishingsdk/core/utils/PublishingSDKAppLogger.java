/*
 * Buffers log lines in a cache file and uploads them when the app pauses. log() filters by level
 * and queues an append on one Timer thread; each line holds the message, a UTC timestamp, the
 * level name and the component, joined by semicolons. onPaused takes and removes the file under a
 * lock on the path string, turns the lines into a JSON array together with a per-instance GUID,
 * store, versions and app id, and posts it. A 302 response stops the logger for the rest of this
 * instance. A 200 reopens logging after the size cap was reached. Any other result puts the unsent
 * text back ahead of newer lines.
 */
package com.privotec.publishingsdk.core.utils;

import android.util.Log;

import com.privotec.publishingsdk.core.AppLifeCycleDelegate;
import com.privotec.publishingsdk.core.HttpConnector;
import com.privotec.publishingsdk.core.PublishingSDKAppInfo;
import com.privotec.publishingsdk.core.ServiceManager;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PublishingSDKAppLogger extends AppLifeCycleDelegate{
	private static final String 	TAG = PublishingSDKAppLogger.class.getSimpleName();
	public static final String PSDK_LOGGER_VERSION_KEY = "2";
	public static final String HTTP_CONNECTOR = "HttpConnector";
	public static final String APPSHELF = "Appshelf";
	public static final String RUNTIME_CONFIG = "RunTimeConfig";
	public static final String APPS_FLYER = "AppsFlyer";
	/**
	 * The size is checked before each append, so the file can pass the limit by one line.
	 */
	private static final long MAX_LOG_FILE_SIZE = 1000000;
	private static final String LOG_DELIMITER = ";";

	private PublishingSDKAppInfo 		mAppInfo;

	private Timer 					mTimer;
	private String 					mLogFile;
	SimpleDateFormat 				mDateFormat;
	/**
	 * Indexed by priority, so its order must match the level constants below.
	 */
	String[] 						mLogLevelStr = {"None", "Error", "Warning", "Info"};
	private boolean					mStopLogger = false;
	private boolean					mFileAtMaxSize = false;
	private PublishingSDKFileUtils 	mFileUtils = new PublishingSDKFileUtils();
	private String					mGuid = UUID.randomUUID().toString();

	private String					mStore= null;
	
	public static final int None	= 0;
	public static final int Error	= 1;
	public static final int Warning	= 2;
	public static final int Info	= 3;

	/**
	 * At the default None, only messages with priority 0 pass the filter.
	 */
	public int mLogLevel = None;

	public PublishingSDKAppLogger(String deviceStore, PublishingSDKAppInfo appInfo){
		mAppInfo = appInfo;
		mTimer = new Timer();
		mLogFile = mAppInfo.getCacheDir()+"/ttpsdk/PSDK.log";
		mDateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.getDefault());
		mDateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
		mStore = deviceStore;
	}
	
	//priority; log level of the message
	//	0 - none
	//	1 - error
	//	2 - warning
	//	3 - info
	// component; if the message is from appshelf or from the game
	public void log(String component, String message, int priority){
		if (mStopLogger) return;
		if (mFileAtMaxSize) return;
		// Example: with mLogLevel Warning (2), Error (1) and Warning (2) are kept and Info (3) is
		// dropped.
		if (priority > mLogLevel) return;
		
		// A zero delay on the single Timer thread runs appends in call order, off the caller's
		// thread.
		mTimer.schedule(new TimerTask() {
			@Override
			public void run() {
				// The lock on the mLogFile string object is shared with onPaused, so a
				// read-and-remove there never interleaves with an append.
				synchronized (mLogFile) {
					// Checked again because the flag may have been set after this task was queued.
					if (mFileAtMaxSize) return;

					mFileAtMaxSize = mFileUtils.getFileSize(mLogFile) > MAX_LOG_FILE_SIZE;
					if (mFileAtMaxSize) return;

					mFileUtils.appendLine(mLogFile,String.format("%s%s%s%s%s%s%s", message,
							LOG_DELIMITER,
							mDateFormat.format(new Date()),
							LOG_DELIMITER,
							mLogLevelStr[priority],
							LOG_DELIMITER,
							component));
				}
			}
		}, 0);
	}

	@Override
	public void onPaused() {
		if (mStopLogger) {
			Log.v(TAG, "logger was stopped");
			return;
		}
		if (!mFileUtils.isFileExist(mLogFile)) {
			Log.d(TAG, "log file not exist");
			return;
		}

		String logContent;
		synchronized (mLogFile) {
			logContent = mFileUtils.getStringFromFile(mLogFile);
			// An empty file reads as null and is left in place.
			if (logContent == null) return;
			mFileUtils.removeFile(mLogFile);
		}

		// getStringFromFile drops the final newline, so no empty trailing line is produced.
		String[] logLines = logContent.split("\n");

		if (logLines.length == 0) {
			Log.d(TAG, "log file exist but empty");
			return;
		}

		String data=null;
		try {
			JSONArray jarr = new JSONArray();

			for (String logItem : logLines) {
				String[] fields = logItem.split(LOG_DELIMITER);
				// A message that contains ';' splits into more than four fields, and a line with
				// an empty component yields three, since split drops trailing empty strings. Both
				// kinds of line are left out of the upload.
				if (fields.length == 4) {
					JSONObject item = new JSONObject();
					item.put("message", fields[0]);
					item.put("time", fields[1]);
					item.put("priority", fields[2]);
					item.put("component", fields[3]);
					jarr.put(item);
				}
			}
			JSONObject jsonData = new JSONObject();
			jsonData.put("log", jarr);
			jsonData.put("guid", this.mGuid);
			jsonData.put("logger_version", PSDK_LOGGER_VERSION_KEY);
			jsonData.put(ServiceManager.PSDK_VERSION_KEY, ServiceManager.PSDK_VERSION_VALUE);

			jsonData.put("store", mStore);

			jsonData.put("bundleId", mAppInfo.getAppId());
			data = jsonData.toString();

		} catch (JSONException e) {
			Log.e(TAG, "onPaused send log JSONException: " + e.getMessage());
			return;
		}

		HttpConnector  connector = new HttpConnector(null);
		int res = connector.postData("http://clientlogger.example/log/",data);

		if (res == 302) {
			Log.d(TAG, "onPaused server return 302, logger will stop sending requests");
			mStopLogger = true; // server says stop sending logs, so we stop
		}
		else if (res == 200) {
			// Clearing the flag lets log() accept lines again; the uploaded file was already
			// removed.
			mFileAtMaxSize = false;
		}
		else {
			// sending failed, put the unsent lines back ahead of any newer ones
			synchronized (mLogFile) {
				// New lines may have been appended during the upload, so the unsent text is
				// written first and the newer text after it.
				if (!mFileUtils.isFileExist(mLogFile)) {
					mFileUtils.appendLine(mLogFile, logContent);
				}
				else {
					String temp = mFileUtils.getStringFromFile(mLogFile);
					mFileUtils.removeFile(mLogFile);
					mFileUtils.appendLine(mLogFile, logContent);
					mFileUtils.appendLine(mLogFile, temp);
				}
			}
		}
	}
}
