/*
 * Tracks two play times in milliseconds from lifecycle callbacks. The total game time spans
 * launches and is persisted in SharedPreferences; the session time leaves out time spent in the
 * background. onPaused adds the foreground stretch since the last resume to the total and saves
 * it. onResume starts a new stretch, then either resets the session or adds the background gap to
 * the session's down time.
 */
package com.privotec.publishingsdk.core.utils;

import android.content.Context;
import android.content.SharedPreferences;

import com.privotec.publishingsdk.core.AppLifeCycleDelegate;
import com.privotec.publishingsdk.core.AppLifeCycleResumeState;
import com.privotec.publishingsdk.core.PublishingSDKAppInfo;

import java.util.Calendar;

public class PSDKTimeManager extends AppLifeCycleDelegate {

	public static final String USERPREFS_KEY = "psdkAnalytics";
	public static final String USERPREFS_TOTAL_GAME_TIME_KEY = "psdkAnalyticsTotalGameTime";

	private PublishingSDKAppInfo mAppInfo;
	/**
	 * -1 means no pause is waiting to be matched by a resume.
	 */
	private long mWentToBackgroundTime = -1;
	private long mSessionAccumulatedDownTime = 0;
	private long mStartSessionTime;
	private long mResumeTime;
	private long mTotalGameTime;

	public PSDKTimeManager(PublishingSDKAppInfo appInfo) {
		mAppInfo = appInfo;
		mStartSessionTime = now();
		mTotalGameTime = getTotalGameTimeFromPersistency();
		mResumeTime = now();
	}

	private void sessionTimerReset() {
		mStartSessionTime = now();
		mSessionAccumulatedDownTime = 0;
		mWentToBackgroundTime = -1;
	}

	private long getTotalGameTimeFromPersistency() {
		SharedPreferences sharedPreferences = mAppInfo.getActivity().getSharedPreferences(USERPREFS_KEY, Context.MODE_PRIVATE);
		return sharedPreferences.getLong(USERPREFS_TOTAL_GAME_TIME_KEY, 0);
	}

	private void setTotalGameTimeToPersistency(long totalGameTime) {
		SharedPreferences.Editor editor = mAppInfo.getActivity().getSharedPreferences(USERPREFS_KEY, Context.MODE_PRIVATE).edit();
		editor.putLong(USERPREFS_TOTAL_GAME_TIME_KEY, totalGameTime);
		// apply saves asynchronously, so onPaused does not wait for disk.
		editor.apply();
	}

	public long timeSinceResume() {
		return now() - mResumeTime;
	}

	public long getTotalGameTime() {
		// Adds the still-open stretch since the last resume to the stored total.
		return mTotalGameTime + timeSinceResume();
	}

	public long getTotalSessionTime() {
		// Example: session started at 0, paused at 60000, resumed at 90000, queried at 120000
		// gives 120000 - 0 - 30000 = 90000.
		return now() - mStartSessionTime - mSessionAccumulatedDownTime;
	}

	public long now() {
		return Calendar.getInstance().getTimeInMillis();
	}

	@Override
	public void onDestroy() {}

	@Override
	public void onPaused() {
		mWentToBackgroundTime = now();
		mTotalGameTime = mTotalGameTime + timeSinceResume();
		setTotalGameTimeToPersistency(mTotalGameTime);
	}

	@Override
	public void onResume(AppLifeCycleResumeState resumeState) {
		mResumeTime = now();
		
		// A new session or an app restart starts the session from now and drops the accumulated
		// down time.
		if (resumeState == AppLifeCycleResumeState.ALCRS_NEW_SESSION || resumeState == AppLifeCycleResumeState.ALCRS_RESTART_APP) 
		{
			sessionTimerReset();
		}
		else
		{
			// Skips a resume with no earlier pause, such as the first resume after construction.
			if (mWentToBackgroundTime != -1)
			{
				mSessionAccumulatedDownTime += now() - mWentToBackgroundTime;
				mWentToBackgroundTime = -1;
			}
		}
	}

	@Override
	public void onStart() {}

	@Override
	public void onStop() {}

}
