/*
 * Forwards analytics events and session start/stop to the Flurry SDK, but only after a non-empty
 * key has been configured. The constructor reads the key and queues startSession on the UI thread,
 * which sets the enabled and initialized flags and starts Flurry, so event calls made before that
 * runnable runs return false. logEvent and endTimedEvent turn JSON parameters into a string map on
 * the UI thread before calling Flurry. onConfigurationFetched can disable the agent or restart the
 * session with a new key. Complex events and engagement requests are refused with false.
 */
package com.privotec.publishingsdk.analyticsagents.flurryanalytics;

import android.util.Log;

import com.flurry.android.FlurryAgent;
import com.privotec.publishingsdk.core.AppLifeCycleResumeState;
import com.privotec.publishingsdk.core.PublishingSDKAppInfo;
import com.privotec.publishingsdk.core.utils.ConfigurationFetcherHelper;
import com.privotec.publishingsdk.services.AnalyticsAgents;

import java.util.ConcurrentModificationException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class FlurryTTAgent implements AnalyticsAgents {
	
	public final static String TAG = FlurryTTAgent.class.getSimpleName();
	
	/**
	 * Configuration keys read through ConfigurationFetcherHelper from the params map.
	 */
	public static final String ANALYTICS_ENABLE_FLURRY_CRASH_REPORTS =
			"enableFlurryCrashReports";
	public static final String ANALYTICS_FLURRY_KEY =
			"key";
	
	/**
	 * These limits are used only by validateParams, which logs warnings and never drops or trims
	 * parameters.
	 */
	public static final int MAX_PARAMS = 10;
	public static final int MAX_STRING_LENGTH = 256;
	/**
	 * Allows letters, digits, hyphen, underscore, dot and space, with at least one character, so
	 * an empty key or value fails.
	 */
	public static final String VALID_CHARACTERS = "^[a-zA-Z0-9-_\\. ]+$";
	
	/**
	 * Both flags must be true before events or session calls reach Flurry; mInitialized is set
	 * only by startSession, and mEnabled is also cleared by onConfigurationFetched when the key is
	 * empty.
	 */
	private Boolean mInitialized = false;
    private Boolean mEnabled = false;
	private String mKey;
	private PublishingSDKAppInfo mAppInfo;
	/**
	 * Two flags, all false at first; they are only stored and returned here.
	 */
	private boolean[] mAnalyticsServices;
	protected ConfigurationFetcherHelper mConfigurationFetcher;

	public FlurryTTAgent(PublishingSDKAppInfo appInfo, Map<String, Object> params) {

		// The helper wraps the given params with null second and third arguments; the key read
		// here decides whether startSession turns the agent on.
		mConfigurationFetcher = new ConfigurationFetcherHelper(params, null, null);
		mKey = mConfigurationFetcher.getString(ANALYTICS_FLURRY_KEY);
		mAppInfo = appInfo;
		mAnalyticsServices = new boolean[2];
		startSession();
	}
	
	/**
	 * Appends "key: value, " for each entry whose key and value are both non-null, then cuts the
	 * last two characters. For example, "e, " plus {a=1} gives "e, a: 1". With null or empty
	 * params, the cut removes the ", " after the event name.
	 */
	private void logParams(StringBuilder builder, Map<String, String> params) {
		try {
			if (params != null) {
				for (HashMap.Entry<String, String> entry : params.entrySet()) {
					if (entry.getKey() != null && entry.getValue() != null) {
						builder.append(entry.getKey()).append(": ").append(entry.getValue()).append(", ");
					}
				}
			}
			// Relies on the builder ending in ", ", which both callers ensure by appending it
			// after the event name.
			builder.setLength(builder.length()-2);
		} catch(ConcurrentModificationException e) {
			Log.e(TAG, "logParams Exception : " + e.getLocalizedMessage());
		}
	}
	
	private void startSession() {
		mAppInfo.getActivity().runOnUiThread(new  Runnable() {
			public void run() {
				// A null or empty key leaves both flags unchanged, so every event method keeps
				// returning false.
				if (mKey == null || mKey.isEmpty()) {
				} else {
                    mEnabled = true;
					mInitialized = true;
					// Crash capture defaults to true when the configuration has no value, and it
					// is set before init.
					FlurryAgent.setCaptureUncaughtExceptions(mConfigurationFetcher.getBool(ANALYTICS_ENABLE_FLURRY_CRASH_REPORTS, true));
				    FlurryAgent.init(mAppInfo.getActivity(), mKey);
				    FlurryAgent.onStartSession(mAppInfo.getActivity(), mKey);			    
				}
			}
		});
	}

	@Override
	public boolean[] getAnalyticsServices() {
		return mAnalyticsServices;
	}

	@Override
	public void setAnalyticsServices(boolean[] enabledServices) {
		mAnalyticsServices = enabledServices;
	}

	@Override
	public String getFlurryAPIKey() {
		return mKey;
	}
	
	public boolean logComplexEvent(final String eventName, final JSONObject parameters) {
		Log.w(TAG,"Complex event is only sent through DeltaDNA");
		return false;
	}
	
	/**
	 * true only means the event was queued on the UI thread, not that Flurry received it.
	 */
	@Override
	public boolean logEvent(final String eventName, final JSONObject parameters, final boolean isTimedEvent) {
		if (mInitialized && mEnabled) 
		{
			mAppInfo.getActivity().runOnUiThread(new  Runnable() {
				public void run() {
					HashMap<String, String> params = null;
					if (parameters != null) {
						params = new HashMap<String, String>();
						Iterator<String> keys = parameters.keys();
						while (keys.hasNext()) {
							try {
								String key = keys.next();
								Object value = parameters.get(key);
								// Non-string values are turned into text with toString, so 5
								// becomes "5".
								params.put(key, value instanceof String?(String)value:value.toString());
							} catch (JSONException e) {
								Log.e(TAG, "failed to parse params for event - " + eventName + ". event will not be sent");
								// Returning here drops the whole event; Flurry gets nothing.
								return;
							}
						}
						
						// Only warns; the params are sent even if they break the limits.
						validateParams(params);
						FlurryAgent.logEvent(eventName, params, isTimedEvent);
					} else
						FlurryAgent.logEvent(eventName, isTimedEvent);
		   
					StringBuilder bld = new StringBuilder("PSDKAnalyticsImpl logEvent: ");
					bld.append(eventName).append(", ");
					logParams(bld, params);
					Log.d(TAG, bld.toString() + ", timed: " + (isTimedEvent?"YES":"NO"));
				}	
			});
			
			return true;	
		}
		
		return false;
	}

	@Override
	public boolean requestEngagement(String sEventName, JSONObject parameters) {
		Log.w(TAG,"requestEngagement is only sent through DeltaDNA");
		return false;
	}
	
	@Override
	public boolean endTimedEvent(final String eventName, final JSONObject parameters) {

		// Uses the same conversion as logEvent but skips validateParams, and passes null params
		// when parameters is null.
		if (mInitialized && mEnabled) 
		{
			mAppInfo.getActivity().runOnUiThread(new  Runnable() {
				public void run() {
					HashMap<String, String> params = null;
					if (parameters != null) {
						params = new HashMap<String, String>();
						Iterator<String> keys = parameters.keys();
						while (keys.hasNext()) {
							try {
								String key = keys.next();
								Object value = parameters.get(key);
								params.put(key, value instanceof String?(String)value:value.toString());
							} catch (JSONException e) {
								Log.e(TAG, "failed to parse params for event - " + eventName + ". endLogEvent will not be sent");
								return;
							}
						}
					}
					
					FlurryAgent.endTimedEvent(eventName, params);
		   
					StringBuilder bld = new StringBuilder("PSDKAnalyticsImpl endTimedEvent: ");
					bld.append(eventName).append(", ");
					logParams(bld, params);
					Log.d(TAG, bld.toString());
				}	
			});
			
			return true;	
		}
		
		return false;
	}

	@Override
	public void startNewSession() {
	}
	
	/**
	 * The first loop stops at the first key or value that is too long, so it gives at most one
	 * length warning. The second loop warns for every key and value with a character outside
	 * VALID_CHARACTERS; for example "my key!" fails because of "!".
	 */
	public void validateParams(Map<String, String> params) {
		
		if (params == null) {
			return;		
		}
		
		// For example, 11 params gives a warning and 10 do not.
		if ( MAX_PARAMS < params.size()) {
			Log.w(TAG, "number of parameters " + params.size() + " exceeds the maximum allowed " + MAX_PARAMS);
		}
		
		for (String key : params.keySet()) {
			if (key.length() > MAX_STRING_LENGTH) {
				Log.w(TAG, "At least one parameter's key length " + key.length() + " exceeds the maximum allowed " + MAX_STRING_LENGTH);
				break;
			}
			
			String value = params.get(key);
			if (value.length() > MAX_STRING_LENGTH) {
				Log.w(TAG, "At least one parameter's value length " + value.length() + " exceeds the maximum allowed " + MAX_STRING_LENGTH); 
				break;
			}
		}
		
		for (String key : params.keySet()) {
			if (!key.matches(VALID_CHARACTERS)) {
				Log.w(TAG, "The parameter's key name: " + key + " contain invalid character");
			}
			
			String value = params.get(key);
			if (!value.matches(VALID_CHARACTERS)) {
				Log.w(TAG, "The parameter's value name: "+  value + " contain invalid character");
			}
		}
	}

	@Override
	public void onStart() {
		if (mInitialized && mEnabled) {
			// Runs on the caller's thread, unlike startSession, which posts to the UI thread.
			FlurryAgent.onStartSession(mAppInfo.getActivity(), mKey);
		}
	}

	@Override
	public void onResume(AppLifeCycleResumeState resumeState) {
	}

	@Override
	public void onStop() {
		if (mInitialized && mEnabled) {
			FlurryAgent.onEndSession(mAppInfo.getActivity());
		}
	}
	
	@Override
	public void onPaused() {
	}

	@Override
	public boolean isFlurrySessionActive () {
		// Asks Flurry directly, whatever the state of the flags.
		return FlurryAgent.isSessionActive();
	}

	@Override
	public String getCustomerUserId() {
		// Not supported
		return null;
	}

	@Override
	public void onConfigurationFetched(Map<String, Object> params) {
		mConfigurationFetcher = new ConfigurationFetcherHelper(params, null, null);
		String key = mConfigurationFetcher.getString(ANALYTICS_FLURRY_KEY);
        // mInitialized is left alone, so an empty key stops events through mEnabled alone, and a
        // later non-empty key turns them back on.
        mEnabled = !(key == null || key.isEmpty());
		if(key!=null && !key.isEmpty()) {
			// The keys are compared ignoring case, so "ABC" replacing "abc" does not restart the
			// session.
			if(!key.equalsIgnoreCase(mKey)){
				mKey = key;
				startSession();
			}
		}
	}

	@Override
	public void syncSendRecords() {
		// do nothing
	}
}
