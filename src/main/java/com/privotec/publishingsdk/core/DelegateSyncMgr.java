/*
 * Sits between the SDK's internal services and the publisher's delegates. Most callbacks are keyed
 * by delegate, method and sometimes their first argument, and are stored in one shared map that
 * serves as the replay queue before onPSDKReady and as a record of what was delivered after it.
 * onPSDKReady forwards to the startup delegate and then replays each stored entry by reflection on
 * the UI thread. After that, a non-forced call reaches the publisher only if its key is absent, so
 * repeats are dropped until an opposite call clears the key. startNewSession empties the map, so
 * the next onPSDKReady replays again.
 */
package com.privotec.publishingsdk.core;

import android.os.Looper;
import android.util.Log;

import com.privotec.publishingsdk.services.BannersDelegate;
import com.privotec.publishingsdk.services.DynamicAppExpansionDelegate;
import com.privotec.publishingsdk.services.LoadingStatus;
import com.privotec.publishingsdk.services.LocationMgrDelegate;
import com.privotec.publishingsdk.services.RewardedAdsDelegate;
import com.privotec.publishingsdk.services.SocialGameDelegate;
import com.privotec.publishingsdk.services.WebViewDelegate;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

// this class takes care of synchronization of delegate callbacks to publisher
// i.e. if any of the delegates such as onBannerShown is called before PSDK_READY, we store the call
// and dispatch it once PSDK_READY arrives. A call cancels its stored opposite (e.g. shown/hidden).
public class DelegateSyncMgr extends AppLifeCycleDelegate implements StartupDelegate, BannersDelegate, RewardedAdsDelegate,
        SocialGameDelegate, LocationMgrDelegate, DynamicAppExpansionDelegate, WebViewDelegate {

	private static final String TAG = DelegateSyncMgr.class.getSimpleName();

	private StartupDelegate mStartupDelegate;
	private BannersDelegate mBannersDelegate;
	private WebViewDelegate mWebViewDelegate;
	private RewardedAdsDelegate mRewardedAdsDelegate;
	private SocialGameDelegate mSocialGameDelegate;
	private LocationMgrDelegate mLocationMgrDelegate;
	private PublishingSDKAppInfo mAppInfo;
	private DynamicAppExpansionDelegate mDynamicAppExpansionDelegate;

	/**
	 * Latest call per key built by formatMethodEntry. Dispatching never removes an entry; only an
	 * opposite call or startNewSession does.
	 */
	private Map<String, DispatchData> mDispatchData;

	/**
	 * Set by onPSDKReady and cleared by startNewSession; while false, pushDispatchData only stores
	 * calls.
	 */
	private boolean mPsdkReady = false;

	/**
	 * True until the first onPSDKReady of a session; only that call replays the stored entries.
	 */
	private boolean mNewSession = true;

	public DelegateSyncMgr(PublishingSDKAppInfo appInfo, StartupDelegate startupDelegate, BannersDelegate bannersDelegate, WebViewDelegate webViewDelegate,
			RewardedAdsDelegate rewardedAdsDelegate, SocialGameDelegate socialGameDelegate,
			LocationMgrDelegate locationMgrDelegate, DynamicAppExpansionDelegate dynamicAppExpansionDelegate) {

		mStartupDelegate = startupDelegate;
		mBannersDelegate = bannersDelegate;
		mWebViewDelegate = webViewDelegate;
		mRewardedAdsDelegate = rewardedAdsDelegate;
		mSocialGameDelegate = socialGameDelegate;
		mLocationMgrDelegate = locationMgrDelegate;
		mDynamicAppExpansionDelegate = dynamicAppExpansionDelegate;
		mDispatchData = new HashMap<String, DispatchData>();
		mAppInfo = appInfo;
	}

	/**
	 * Checks the argument pattern dispatch relies on: a non-null argument needs its class, and a
	 * second class needs a first one, because lookup and invoke choose their form by which classes
	 * are non-null. A null argument with a class is allowed and is passed as null. On false the
	 * call is only logged and dropped.
	 */
	private boolean assertDispatch(Object param1, Class<?> paramCls1, Object param2, Class<?> paramCls2) {

		boolean retVal = false;
		if (param1 != null && paramCls1 == null)
			Log.e(TAG, "Assert error: param1 != null && paramCls1 == null");
		else if (param2 != null && paramCls2 == null)
			Log.e(TAG, "Assert error: param2 != null && paramCls2 == null");
		else if (paramCls2 != null && paramCls1 == null)
			Log.e(TAG, "Assert error: paramCls2 != null && paramCls1 == null");
		else
			retVal = true;
		return retVal;
	}

	/**
	 * Calls methodName on delegate by reflection, matching the method by the given parameter
	 * classes, so primitive parameters must come as their primitive classes (long.class,
	 * Boolean.TYPE) to find the interface signature. It invokes at once when already on the main
	 * thread, otherwise it posts to the app activity's UI thread, so publisher callbacks run on
	 * the UI thread either way. Lookup and invocation exceptions are logged, not thrown.
	 */
	private void dispatch(final Object delegate, final String methodName, final Object param1, final Class<?> paramCls1,
                                                                       final Object param2, final Class<?> paramCls2) {
		if (assertDispatch(param1, paramCls1, param2, paramCls2)) {

			Class<?> delegateClass = null;
			try {
				// Resolves the delegate's runtime class by name; getMethod then finds public
				// methods only, including inherited ones.
				delegateClass = Class.forName(delegate.getClass().getName());

			} catch (ClassNotFoundException e) {
				Log.e(TAG, Thread.currentThread().getStackTrace()[2].getMethodName() + ", ClassNotFoundException: " + e.getMessage());
			}

			Method reflectMethod = null;
			try {
				// At most two parameters are supported, and how many classes are non-null decides
				// how many are used.
				if (paramCls1 != null) {
					if (paramCls2 != null)
						reflectMethod = delegateClass.getMethod(methodName, paramCls1, paramCls2);
					else
						reflectMethod = delegateClass.getMethod(methodName, paramCls1);
				} else {
					reflectMethod = delegateClass.getMethod(methodName);
				}

				reflectMethod.setAccessible(true);

			} catch (SecurityException e) {
				Log.e(TAG, Thread.currentThread().getStackTrace()[2].getMethodName() + ", SecurityException: " + e.getMessage());
			} catch (NoSuchMethodException e) {
				Log.e(TAG, Thread.currentThread().getStackTrace()[2].getMethodName() + ", NoSuchMethodException: " + e.getMessage());
			}

			try {
				if (Looper.getMainLooper().getThread() == Thread.currentThread()) {
					if (paramCls1 != null) {
						if (paramCls2 != null)
							reflectMethod.invoke(delegate, param1, param2);
						else
							reflectMethod.invoke(delegate, param1);
					} else {
						reflectMethod.invoke(delegate);
					}
				} else {
					// Copied into a final local so the Runnable can capture it; the call then runs
					// later on the UI thread, after dispatch has returned.
					final Method fmethod = reflectMethod;
					mAppInfo.getActivity().runOnUiThread(new Runnable() {

						@Override
						public void run() {
							try {
								if (paramCls1 != null) {
									if (paramCls2 != null)
										fmethod.invoke(delegate, param1, param2);
									else
										fmethod.invoke(delegate, param1);
								} else {
									fmethod.invoke(delegate);
								}
							} catch (IllegalArgumentException e) {
								Log.e(TAG, Thread.currentThread().getStackTrace()[2].getMethodName() + ", IllegalArgumentException: " + e.getMessage());
							} catch (IllegalAccessException e) {
								Log.e(TAG, Thread.currentThread().getStackTrace()[2].getMethodName() + ", IllegalAccessException: " + e.getMessage());
							} catch (InvocationTargetException e) {
								Log.e(TAG, Thread.currentThread().getStackTrace()[2].getMethodName() + ", InvocationTargetException: " + e.getMessage());
							}
						}
					});
				}
			} catch (IllegalArgumentException e) {
				Log.e(TAG, Thread.currentThread().getStackTrace()[2].getMethodName() + ", IllegalArgumentException: " + e.getMessage());
			} catch (IllegalAccessException e) {
				Log.e(TAG, Thread.currentThread().getStackTrace()[2].getMethodName() + ", IllegalAccessException: " + e.getMessage());
			} catch (InvocationTargetException e) {
				Log.e(TAG, Thread.currentThread().getStackTrace()[2].getMethodName() + ", InvocationTargetException: " + e.getMessage());
			}
		}
	}

	/**
	 * One stored call: the target delegate, method name and up to two arguments with the classes
	 * used to look the method up.
	 */
	private class DispatchData {
		public DispatchData(Object delegate, String method, Object param1, Class<?> paramCls1, Object param2, Class<?> paramCls2) {

			this.delegate = delegate;
			this.method = method;
			this.param1 = param1;
			this.paramCls1 = paramCls1;
			this.param2 = param2;
			this.paramCls2 = paramCls2;
		}

		Object delegate;
		String method;
		Object param1;
		Class<?> paramCls1;
		Object param2;
		Class<?> paramCls2;
	}

	/**
	 * Builds the key delegateName.method, plus .param1 when param1 is present and not a Boolean,
	 * and returns null when method is null so an absent opposite gives no key. For example
	 * onShown("menu", 5) gives LocationMgrDelegate.onShown.menu, so each location has its own
	 * entry, while achievementsDidClose(true) and (false) share one key. The second argument is
	 * never part of the key.
	 */
	private String formatMethodEntry(Object delegate, String delegateName, String method, Object param1) {
		String methodEntry = null;
		if (method != null) {
			StringBuilder sb = new StringBuilder();
			sb.append(delegateName);
			sb.append(".");
			sb.append(method);
			if (param1 != null && !(param1 instanceof Boolean)) {
				sb.append(".");
				sb.append(param1);
			}

			methodEntry = sb.toString();
		}
		return methodEntry;
	}

	/**
	 * Stores a call under its key and removes its opposites' keys, which are built with the same
	 * param1. It dispatches only if the SDK is ready and the key was absent or force is set.
	 * Example: after ready, adIsReady twice delivers only the first; adIsNotReady then removes the
	 * adIsReady entry, so the next adIsReady is delivered again.
	 */
	private void pushDispatchData(Object delegate, String delegateName, String method, String oppositeMethod, String oppositeMethod2, Object param1,
			Class<?> paramCls1, Object param2, Class<?> paramCls2, boolean force) {

		String methodEntry = formatMethodEntry(delegate, delegateName, method, param1);
		String oppositeMethodEntry = formatMethodEntry(delegate, delegateName, oppositeMethod, param1);
		String oppositeMethod2Entry = formatMethodEntry(delegate, delegateName, oppositeMethod2, param1);
		// An opposite given only in the second slot is rejected, and nothing is stored or
		// dispatched.
		if (oppositeMethodEntry == null && oppositeMethod2Entry != null) {
			Log.e(TAG, "Assert error: oppositeMethodEntry == null && oppositeMethod2Entry != null");
		} else {
			Log.v(TAG, "pushDispatchData methodEntry: " + methodEntry + ", oppositeMethodEntry: " + oppositeMethodEntry + ", oppositeMethod2Entry: "
					+ oppositeMethod2Entry);
			boolean dispatch = false;
			// The check, store and removals share the lock that onPSDKReady holds during replay,
			// so the ready flag and the map contents are read together.
			synchronized (this) {

				Log.v(TAG, "pushDispatchData mPsdkReady: " + mPsdkReady);
				// Decided before the put below, because after it the key would always be present.
				if (mPsdkReady && (mDispatchData.get(methodEntry) == null || (force == true))) {
					Log.v(TAG, "pushDispatchData dispatch " + methodEntry);
					dispatch = true;
				}

				// Stored even after ready, replacing any earlier call with this key, so the map
				// keeps only the latest arguments per key.
				mDispatchData.put(methodEntry, new DispatchData(delegate, method, param1, paramCls1, param2, paramCls2));

				if (oppositeMethodEntry != null)
					mDispatchData.remove(oppositeMethodEntry);

				if (oppositeMethod2Entry != null) {
					mDispatchData.remove(oppositeMethod2Entry);
				}
			}
			// Dispatched after leaving the lock, so publisher code runs without holding this
			// object's monitor.
			if (dispatch) {
				dispatch(delegate, method, param1, paramCls1, param2, paramCls2);
			}
		}
	}

	// a call that goes straight through before PSDK_READY clears its stored opposites, so they are not dispatched later
	private void removeDispatchData(String delegateName, String oppositeMethod, String oppositeMethod2, Object param1) {
		// No param1 means plain keys; for example the pre-ready connectionFailed path removes the
		// key SocialGameDelegate.socialServiceConnected. A null oppositeMethod2 gives a null key,
		// which removes nothing.
		synchronized (this) {
			mDispatchData.remove(formatMethodEntry(null, delegateName, oppositeMethod, param1));
			mDispatchData.remove(formatMethodEntry(null, delegateName, oppositeMethod2, param1));
		}
	}

	/**
	 * These overloads fill the unused trailing slots with null, so callers pass only the opposites
	 * and arguments they have.
	 */
	private void pushDispatchData(Object delegate, String delegateName, String method, String oppositeMethod, String oppositeMethod2, Object param1,
			Class<?> paramCls1, boolean force) {
		pushDispatchData(delegate, delegateName, method, oppositeMethod, oppositeMethod2, param1, paramCls1, null, null, force);
	}

	private void pushDispatchData(Object delegate, String delegateName, String method, String oppositeMethod, String oppositeMethod2, boolean force) {
		pushDispatchData(delegate, delegateName, method, oppositeMethod, oppositeMethod2, null, null, null, null, force);
	}

	private void pushDispatchData(Object delegate, String delegateName, String method, String oppositeMethod, boolean force) {
		pushDispatchData(delegate, delegateName, method, oppositeMethod, null, null, null, null, null, force);
	}

	private void pushDispatchData(Object delegate, String delegateName, String method, boolean force) {
		pushDispatchData(delegate, delegateName, method, null, null, null, null, null, null, force);
	}

	// ************************************************************************
	// SocialGameDelegate
	// ************************************************************************
	@Override
	public void achievementsWillShow() {
		Log.v(TAG, "SocialGameDelegate achievementsWillShow");
		// Stored like other calls before ready; the matching close call removes it.
		pushDispatchData(mSocialGameDelegate, "SocialGameDelegate", "achievementsWillShow", "achievementsDidClose", false);
	}

	@Override
	public void leaderboardWillShow() {
		Log.v(TAG, "SocialGameDelegate leaderboardWillShow");
		pushDispatchData(mSocialGameDelegate, "SocialGameDelegate", "leaderboardWillShow", "leaderboardDidClose", false);
	}

	@Override
	public void connectDialogWillShow() {
		Log.v(TAG, "SocialGameDelegate connectDialogWillShow");
		pushDispatchData(mSocialGameDelegate, "SocialGameDelegate", "connectDialogWillShow", "connectDialogDidClose", false);
	}

	@Override
	public void achievementsDidClose(boolean didConnect) {
		Log.v(TAG, "SocialGameDelegate achievementsDidClose");
		// Before ready, the close goes straight to the publisher instead of being stored, and the
		// stored will-show entry is dropped, so replay cannot later announce a screen that has
		// already closed.
		if (mPsdkReady) {
			// didConnect is paired with Boolean.TYPE so getMethod matches the primitive boolean
			// parameter; being a Boolean it stays out of the key.
			pushDispatchData(mSocialGameDelegate, "SocialGameDelegate", "achievementsDidClose", "achievementsWillShow", null, Boolean.valueOf(didConnect),
					Boolean.TYPE, false);
		} else {
			removeDispatchData("SocialGameDelegate", "achievementsWillShow", null, null);
			mSocialGameDelegate.achievementsDidClose(didConnect);
		}
	}

	@Override
	public void leaderboardDidClose(boolean didConnect) {
		Log.v(TAG, "SocialGameDelegate leaderboardDidClose");
		// Same split as achievementsDidClose: stored after ready, forwarded directly before it.
		if (mPsdkReady) {
			pushDispatchData(mSocialGameDelegate, "SocialGameDelegate", "leaderboardDidClose", "leaderboardWillShow", null, Boolean.valueOf(didConnect),
					Boolean.TYPE, false);
		} else {
			removeDispatchData("SocialGameDelegate", "leaderboardWillShow", null, null);
			mSocialGameDelegate.leaderboardDidClose(didConnect);
		}
	}

	@Override
	public void connectDialogDidClose() {
		Log.v(TAG, "SocialGameDelegate connectDialogDidClose");
		if (mPsdkReady) {
			pushDispatchData(mSocialGameDelegate, "SocialGameDelegate", "connectDialogDidClose", "connectDialogWillShow", false);
		} else {
			removeDispatchData("SocialGameDelegate", "connectDialogWillShow", null, null);
			mSocialGameDelegate.connectDialogDidClose();
		}
	}

	@Override
	public void socialServiceConnected() {
		Log.v(TAG, "SocialGameDelegate socialServiceConnected");
		pushDispatchData(mSocialGameDelegate, "SocialGameDelegate", "socialServiceConnected", "connectionFailed", false);
	}

	@Override
	public void connectionFailed(String error) {
		Log.v(TAG, "SocialGameDelegate connectionFailed");
		// After ready the error text becomes part of the key, so each distinct error string is
		// tracked apart and a repeat of the same text is suppressed.
		if (mPsdkReady) {
			pushDispatchData(mSocialGameDelegate, "SocialGameDelegate", "connectionFailed", "socialServiceConnected", null, error, String.class, false);
		} else {
			// Before ready the failure skips the queue and clears the stored
			// socialServiceConnected entry.
			removeDispatchData("SocialGameDelegate", "socialServiceConnected", null, null);
			mSocialGameDelegate.connectionFailed(error);
		}
	}

	// ************************************************************************
	// RewardedAdsDelegate
	// ************************************************************************
	@Override
	public void adIsNotReady() {
		Log.v(TAG, "RewardedAdsDelegate adIsNotReady");
		// Ready and not-ready replace each other, so before ready only the last of the two is
		// replayed.
		pushDispatchData(mRewardedAdsDelegate, "RewardedAdsDelegate", "adIsNotReady", "adIsReady", false);
	}

	@Override
	public void adIsReady() {
		Log.v(TAG, "RewardedAdsDelegate adIsReady");
		pushDispatchData(mRewardedAdsDelegate, "RewardedAdsDelegate", "adIsReady", "adIsNotReady", false);
	}

	@Override
	public void adShouldReward() {
		Log.v(TAG, "RewardedAdsDelegate adShouldReward");
		// Forced, so every reward decision after ready is delivered even if the same one was
		// delivered before.
		pushDispatchData(mRewardedAdsDelegate, "RewardedAdsDelegate", "adShouldReward", "adShouldNotReward", true);
	}

	@Override
	public void adShouldNotReward() {
		Log.v(TAG, "RewardedAdsDelegate adShouldNotReward");
		pushDispatchData(mRewardedAdsDelegate, "RewardedAdsDelegate", "adShouldNotReward", "adShouldReward", true);
	}

	@Override
	public void adWillShow() {
		Log.v(TAG, "RewardedAdsDelegate adWillShow");
		pushDispatchData(mRewardedAdsDelegate, "RewardedAdsDelegate", "adWillShow", "adDidClose", false);
	}

	@Override
	public void adDidClose() {
		Log.v(TAG, "RewardedAdsDelegate adDidClose");
		if (mPsdkReady) {
			pushDispatchData(mRewardedAdsDelegate, "RewardedAdsDelegate", "adDidClose", "adWillShow", false);
		} else {
			// Before ready, a pending adWillShow is dropped and the close is reported at once.
			removeDispatchData("RewardedAdsDelegate", "adWillShow", null, null);
			mRewardedAdsDelegate.adDidClose();
		}
	}

	// ************************************************************************
	// LocationMgrDelegate
	// ************************************************************************
	@Override
	public void onConfigurationLoaded() {
		Log.v(TAG, "LocationMgrDelegate onConfigurationLoaded");
		// Forced with no opposite: after ready each call is delivered, while before ready repeated
		// calls collapse into one replay.
		pushDispatchData(mLocationMgrDelegate, "LocationMgrDelegate", "onConfigurationLoaded", true);
	}

	@Override
	public void onLocationFailed(String currentLocation, PublishingSDKErrors error) {
		Log.v(TAG, "LocationMgrDelegate onLocationFailed");
		// Keyed by currentLocation; the error goes as the second argument with its class and is
		// not part of the key.
		pushDispatchData(mLocationMgrDelegate, "LocationMgrDelegate", "onLocationFailed", "onLocationLoaded", null, currentLocation, String.class, error,
				PublishingSDKErrors.class, false);
	}

	@Override
	public void onLocationLoaded(String currentLocation, long attributes) {
		Log.v(TAG, "LocationMgrDelegate onLocationLoaded");
		// attributes is boxed for the argument array but looked up as long.class to match the
		// primitive parameter.
		pushDispatchData(mLocationMgrDelegate, "LocationMgrDelegate", "onLocationLoaded", "onLocationFailed", null, currentLocation, String.class,
				Long.valueOf(attributes), long.class, false);
	}

	@Override
	public void onShowFailed(String currentLocation, long attributes) {
		Log.v(TAG, "LocationMgrDelegate onShowFailed");
		// Before ready, shown and closed entries for this same location are dropped and the
		// failure goes straight to the publisher; entries for other locations stay stored.
		if (mPsdkReady) {
			pushDispatchData(mLocationMgrDelegate, "LocationMgrDelegate", "onShowFailed", "onShown", "onClosed", currentLocation, String.class,
					Long.valueOf(attributes), long.class, false);
		} else {
			removeDispatchData("LocationMgrDelegate", "onShown", "onClosed", currentLocation);
			mLocationMgrDelegate.onShowFailed(currentLocation, attributes);
		}
	}

	@Override
	public void onClosed(String currentLocation, long attributes) {
		Log.v(TAG, "LocationMgrDelegate onClosed");
		if (mPsdkReady) {
			pushDispatchData(mLocationMgrDelegate, "LocationMgrDelegate", "onClosed", "onShown", "onShowFailed", currentLocation, String.class,
					Long.valueOf(attributes), long.class, false);
		} else {
			removeDispatchData("LocationMgrDelegate", "onShown", "onShowFailed", currentLocation);
			mLocationMgrDelegate.onClosed(currentLocation, attributes);
		}
	}

	@Override
	public void onShown(String currentLocation, long attributes) {
		Log.v(TAG, "LocationMgrDelegate onShown");
		// Clears the failed and closed entries for the same location, so a later onClosed for that
		// location is delivered again after ready.
		pushDispatchData(mLocationMgrDelegate, "LocationMgrDelegate", "onShown", "onShowFailed", "onClosed", currentLocation, String.class,
				Long.valueOf(attributes), long.class, false);
	}

	// ************************************************************************
	// DynamicAppExpansionDelegate
	// ************************************************************************
	@Override
	public void contentDidLoad(List<String> names) {
		Log.v(TAG, "DynamicAppExpansionDelegate contentDidLoad");
		// Keyed by the string form of names, so loads of different name lists are tracked apart.
		pushDispatchData(mDynamicAppExpansionDelegate, "DynamicAppExpansionDelegate", "contentDidLoad", "contentFailedToLoad", null, names, List.class,
				false);
	}

	@Override
	public void contentFailedToLoad(List<String> names, LoadingStatus loadingErrorCode) {
		Log.v(TAG, "DynamicAppExpansionDelegate contentFailedToLoad");
		// The error code's method parameter is looked up by the value's runtime class.
		pushDispatchData(mDynamicAppExpansionDelegate, "DynamicAppExpansionDelegate", "contentFailedToLoad", "contentDidLoad", null, names, List.class,
				loadingErrorCode, loadingErrorCode.getClass(), false);
	}

	@Override
	public void contentLoadProgressUpdate(List<String> names, int loaded) {
		Log.v(TAG, "DynamicAppExpansionDelegate contentLoadProgressUpdate");
		// Forced with no opposites; before ready only the latest progress for the same names is
		// kept, so 30 then 60 replays just 60.
		pushDispatchData(mDynamicAppExpansionDelegate, "DynamicAppExpansionDelegate", "contentLoadProgressUpdate", null, null, names,
				List.class, Integer.valueOf(loaded), Integer.TYPE, true);
	}

	// ************************************************************************
	// StartupDelegate
	// ************************************************************************
	@Override
	public void onConfigurationReady() {
        System.out.println("GALB 2 onConfigurationReady");
		Log.v(TAG, "StartupDelegate onConfigurationReady");
		// Forwarded at once and never stored, on whatever thread calls it.
		mStartupDelegate.onConfigurationReady();
	}

	@Override
	public void onPSDKReady() {
	    // After the first ready of a session, only the flag is set and the call forwarded; nothing
	    // is replayed.
	    if (!mNewSession) {
	        mPsdkReady = true;
	        mStartupDelegate.onPSDKReady();
	    }
	    else {
            // The lock is held while the publisher hears onPSDKReady and all stored calls are
            // replayed, so calls arriving meanwhile wait, then see the ready flag and the keys
            // already present.
            synchronized (this) {
                mPsdkReady = true;
                // The publisher gets onPSDKReady before any replayed callback.
                mStartupDelegate.onPSDKReady();

                // Replay follows HashMap iteration order, not the order of the original calls.
                // Entries stay in the map, so later identical non-forced calls count as repeats.
                Iterator<Entry<String, DispatchData>> iter = mDispatchData.entrySet().iterator();
                while (iter.hasNext()) {
                    Entry<String, DispatchData> entry = iter.next();
                    DispatchData dispatchData = entry.getValue();
                    System.out.println(entry.getKey() + "/" + entry.getValue());
                    dispatch(dispatchData.delegate, dispatchData.method, dispatchData.param1, dispatchData.paramCls1, dispatchData.param2, dispatchData.paramCls2);
                }
            }
            // Set after the replay, so a second onPSDKReady in the same session skips it.
            mNewSession = false;
        }
	}

	// ************************************************************************
	// BannersDelegate
	// ************************************************************************
	@Override
	public void onBannerShown() {
		Log.v(TAG, "BannersDelegate onBannerShown");
		// Shown clears both hidden and failed, while hidden and failed each clear only shown.
		// Before ready, shown then hidden leaves only the hidden entry, so replay reports a hidden
		// banner.
		pushDispatchData(mBannersDelegate, "BannersDelegate", "onBannerShown", "onBannerHidden", "onBannerFailed", false);
	}

	@Override
	public void onBannerHidden() {
		Log.v(TAG, "BannersDelegate onBannerHidden");
		pushDispatchData(mBannersDelegate, "BannersDelegate", "onBannerHidden", "onBannerShown", false);
	}

	@Override
	public void onBannerConfigurationUpdate() {
		Log.v(TAG, "BannersDelegate onBannerConfigurationUpdate");
		// Forced with no opposite, so each update after ready is delivered.
		pushDispatchData(mBannersDelegate, "BannersDelegate", "onBannerConfigurationUpdate", true);
	}

	@Override
	public void onBannerFailed() {
		Log.v(TAG, "BannersDelegate onBannerFailed");
		pushDispatchData(mBannersDelegate, "BannersDelegate", "onBannerFailed", "onBannerShown", false);
	}

	// ************************************************************************
	// WebViewDelegate
	// ************************************************************************
    @Override
    public void onPlaySound(String soundName) {
        // WebView callbacks skip the map and go out only when a publisher delegate was given.
        if (mWebViewDelegate != null)
            mWebViewDelegate.onPlaySound(soundName);
    }

    @Override
    public void onStartAnimationEnded() {
        if (mWebViewDelegate != null)
            mWebViewDelegate.onStartAnimationEnded();
    }

    /**
     * Returns to the pre-ready state: later calls are stored again, and the next onPSDKReady
     * replays them.
     */
    public void startNewSession() {
        mPsdkReady = false;
        mNewSession = true;
        mDispatchData.clear();
    }
}
