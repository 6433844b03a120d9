/*
 * Drives the SDK's startup and session flow from activity lifecycle callbacks. onResume sorts each
 * return into a plain resume, a new session or an app restart, going by how long ago onPaused
 * recorded the background time. For the latter two it bumps and persists the session number, and
 * it fans the state out to registered delegates on AsyncTasks. A background thread then waits for
 * the runtime config, an optional sessionStart location and the splash (restart), or for
 * appIsReady (otherwise), before calling onPSDKReady on the startup delegate. A launch-time
 * analytics event is logged only once both the splash-timer flag and the config flag are set.
 */
package com.privotec.publishingsdk.core;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.util.Log;

import com.privotec.publishingsdk.core.utils.LocalStorage;
import com.privotec.publishingsdk.core.utils.Utils;
import com.privotec.publishingsdk.services.LocationMgr;
import com.privotec.publishingsdk.services.LocationMgrAttributes;
import com.privotec.publishingsdk.services.LocationMgrInternal;
import com.privotec.publishingsdk.services.RuntimeConfig;
import com.privotec.publishingsdk.services.RuntimeConfigStatus;
import com.privotec.publishingsdk.services.Splash;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class AppLifeCycleMgr {
	private static final String TAG = AppLifeCycleMgr.class.getSimpleName();
	
	/**
	 * Defaults, in the units of Utils.now(): the away time after which a resume counts as a new
	 * session, the away time after which it counts as a restart, and the budget for the
	 * sessionStart wait, which is multiplied by 1000 because Object.wait takes milliseconds.
	 */
	public static final long DEFAULT_SESSION_TIME = 300;
	public static final long DEFAULT_RESTART_TIME = 3600;
	public static final long DEFAULT_PSDK_READY_TIMEOUT = 8;
	/**
	 * Preference key under which onPaused persists the background time. Its absence (the -1
	 * default) marks the very first launch in the analytics event names.
	 */
	private static String PSDK_ENTER_BACKGROUND_DATE = "PSDK_BACKGROUND_TIME";

    private static final String PSDK_USERPREFS_LANG_KEY = "psdkPersistencyLanguage";
    private static final String PSDK_USERPREFS_DEVICE_LANGUAGE = "psdkDeviceLanguage";

	/**
	 * Preference key for the session counter, read in the constructor and rewritten each time
	 * onResume starts a new session or restart.
	 */
	private static String PSDK_SESSION_NUMBER = "PSDK_SESSION_NUMBER";
	
	private long mSessionTime;
	private long mRestartTime;
	private long mPsdkReadyTimeout;
	/**
	 * Last time onPaused ran in this instance, or -1 until then, so the first onResume after
	 * construction always counts as a restart whatever is persisted.
	 */
	private long mGoToBackgroundTime;
	private long mSessionNumber;

	private LocalStorage mLocalStorage;
	
	private DelegateSyncMgr mStartupDelegate = null;
	private Splash mSplash = null;
	private boolean mSplashIsDone = false;
    private long mStartTime;
	
	private List<AppLifeCycleDelegate> mDelegates = new ArrayList<AppLifeCycleDelegate>();
	/**
	 * Counts resumes that passed the duplicate guard; a value of 1 marks the first launch of this
	 * instance in the event names.
	 */
	private long mOnResumeCount = 0;
	
	/**
	 * Two gates for sendPSDKReadyAnalytics: only the call that finds both true logs the launch
	 * event, and it then clears both.
	 */
	private boolean mSplashTimerIsDone = false;
	private boolean mSessionStartAndRuntimeConfigReady = false;
	private Activity mActivity;

    /**
     * Guards against a second onResume, or a second appIsReady, within one foreground cycle;
     * onPaused clears both flags.
     */
    private boolean mResumeAlreadyCalled = false;
	private boolean mAppIsReadyAlreadyCalled = false;
	/**
	 * Monitor on which the non-restart startup thread waits until appIsReady notifies it.
	 */
	private Object mAppIsReadyLock;

    /**
     * Runs one delegate callback off the calling thread. A non-null first argument goes to
     * onResume; a null one means onPaused.
     */
    private class AppLifeCycleMgrAsyncTask extends AsyncTask<AppLifeCycleResumeState, Void, Void> {
		AppLifeCycleDelegate mAppLifeCycleDelegate;
		
		AppLifeCycleMgrAsyncTask(AppLifeCycleDelegate appLifeCycleDelegate) {
			mAppLifeCycleDelegate = appLifeCycleDelegate;
		}
		
		@Override
		protected Void doInBackground(AppLifeCycleResumeState... params) {
			if (params[0] != null)
				mAppLifeCycleDelegate.onResume(params[0]);
			else
				mAppLifeCycleDelegate.onPaused();
			return null;
		}	
	}

    private void handleDeviceLanguageChanged() {
        // check if changed compare to persistency
        String lang = Locale.getDefault().getLanguage();

        SharedPreferences prefs = mActivity.getSharedPreferences(PSDK_USERPREFS_LANG_KEY, Context.MODE_PRIVATE);
        String prefsLang = prefs.getString(PSDK_USERPREFS_DEVICE_LANGUAGE, "");

        // An empty stored value, as on the first run, counts as a change, so the event is logged
        // once and the language stored; e.g. stored "en" and device now "fr" logs and stores "fr".
        if (prefsLang.isEmpty() || (lang.compareTo(prefsLang) != 0)) {
            // language changed
            SharedPreferences.Editor editor = prefs.edit();
            editor.putString(PSDK_USERPREFS_DEVICE_LANGUAGE, lang);
            editor.apply();

            if (ServiceManager.instance().getAnalytics() != null) {
                try {
                    JSONObject jsonObject = new JSONObject();
                    jsonObject.put("Language Code", lang);

                    ServiceManager.instance().getAnalytics().logEvent(3, "Device Language Changed", jsonObject, false);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    private void logCurrentLanguageToPersistency() {
    }

    private void onPause() {
        synchronized (mDelegates) {
            for (AppLifeCycleDelegate delegate : mDelegates) {
                delegate.onPaused();
            }

            // inform location mgr
            if (ServiceManager.instance().getLocationMgr() != null) {
                LocationMgrInternal locationMgrInternal = (LocationMgrInternal) ServiceManager.instance().getLocationMgr();
                if (locationMgrInternal != null) {
                    locationMgrInternal.onPsdkNotReady();
                }
            }
        }
    }

	/**
	 * Starts with the default timings, which setConfigParams may replace before onResume reads
	 * them.
	 */
	public AppLifeCycleMgr(DelegateSyncMgr startupDelegate, Activity activity) {
		super();	
		
        mSessionTime = DEFAULT_SESSION_TIME;
        mRestartTime = DEFAULT_RESTART_TIME;
        mPsdkReadyTimeout = DEFAULT_PSDK_READY_TIMEOUT;
        mGoToBackgroundTime = -1;

        mStartupDelegate = startupDelegate;
		mLocalStorage = new LocalStorage(activity);
		mActivity = activity;
		
		//get session number
		mSessionNumber = mLocalStorage.getLong(PSDK_SESSION_NUMBER, 0);

        mAppIsReadyAlreadyCalled = false;
        mAppIsReadyLock = new Object();
    }
    
    /**
     * Leaves the ready timeout at its current value.
     */
    public void setConfigParams(long sessionTime, long restartTime) {
    	mSessionTime = sessionTime;
		mRestartTime = restartTime;
    }
    
    
	public void setConfigParams(long sessionTime, long restartTime, long psdkReadyTimeout) {
    	mSessionTime = sessionTime;
		mRestartTime = restartTime;
		mPsdkReadyTimeout = psdkReadyTimeout;
    }

    public void setSplash(Splash splash) {
    	mSplash = splash;
    }

    /**
     * Delegates are never removed, so each one receives every later lifecycle callback.
     */
    public void register(AppLifeCycleDelegate appLifeCycleDelegate) {
        synchronized (mDelegates) {
            mDelegates.add(appLifeCycleDelegate);
        }
    }

	/**
	 * Returns ALCRS_NONE, having done only the language check, when called again before onPaused;
	 * otherwise returns the state it worked out.
	 */
	public AppLifeCycleResumeState onResume() {

        // Runs even for a duplicate resume, because it sits before the guard.
        handleDeviceLanguageChanged();

        logCurrentLanguageToPersistency();

        if (mResumeAlreadyCalled) {
            return AppLifeCycleResumeState.ALCRS_NONE;
        } else {
            mResumeAlreadyCalled = true;
        }

        mOnResumeCount++;
        
        // With the defaults 300 and 3600: away 200 stays a resume, away 1000 is a new session, and
        // away 4000 is a restart. A value exactly equal to a limit falls into the shorter class
        // because the tests are strict.
        AppLifeCycleResumeState alcResumeState = AppLifeCycleResumeState.ALCRS_RESUME;

        // store start time
        mStartTime = Utils.now();

        //check the type of startup
        mSplashIsDone = false;
        // Without a splash there is no timer to wait for, so that gate starts open.
        mSplashTimerIsDone = mSplash == null;
		mSessionStartAndRuntimeConfigReady = false;

        if (mGoToBackgroundTime > 0) {
            long timeAway = Utils.now() - mGoToBackgroundTime;
            if (timeAway > mRestartTime)
                alcResumeState = AppLifeCycleResumeState.ALCRS_RESTART_APP;
            else if (timeAway > mSessionTime)
            	alcResumeState = AppLifeCycleResumeState.ALCRS_NEW_SESSION;
        } else {
            // No pause recorded by this instance yet, as on a cold start.
            alcResumeState = AppLifeCycleResumeState.ALCRS_RESTART_APP;
        }

        //increment and store session number
        if (alcResumeState != AppLifeCycleResumeState.ALCRS_RESUME) {
        	++mSessionNumber;
            mLocalStorage.setLong(PSDK_SESSION_NUMBER, mSessionNumber);
            mStartupDelegate.startNewSession();
        }

        //register startup delegate
        updateStartupDelegate(alcResumeState);

        // execute(state, null) passes a two-element array, of which only the first element is
        // read.
        for (AppLifeCycleDelegate delegate : mDelegates) {
            // fire in another thread to avoid locking other then deadlock
            new AppLifeCycleMgrAsyncTask(delegate).execute(alcResumeState, null);
        }

        return alcResumeState;
	}

    /**
     * Re-arms the resume and appIsReady guards, then records when the app left: in memory for the
     * next onResume and in storage for the launch-event names.
     */
    public void onPaused() {
        mResumeAlreadyCalled = false;
		mAppIsReadyAlreadyCalled = false;

        // Persisted so a later process, whose in-memory time starts at -1, can still tell a first
        // launch from later ones.
        mGoToBackgroundTime = Utils.now();
        mLocalStorage.setLong(PSDK_ENTER_BACKGROUND_DATE, mGoToBackgroundTime);

        for (AppLifeCycleDelegate delegate : mDelegates) {
            // fire in another thread to avoid locking other then deadlock
            new AppLifeCycleMgrAsyncTask(delegate).execute(null, null);
        }

        // inform location mgr
        if (ServiceManager.instance().getLocationMgr() != null) {
            ((LocationMgrInternal) ServiceManager.instance().getLocationMgr()).onPsdkNotReady();
        }
    }

    /**
     * Starts one thread whose waits depend on the state. Both paths end in onPSDKReady on the
     * startup delegate, which therefore never runs on the caller's thread.
     */
    private void updateStartupDelegate(AppLifeCycleResumeState alcResumeState) {
    	if (alcResumeState == AppLifeCycleResumeState.ALCRS_RESTART_APP) {
    		new Thread(new Runnable() {
				public void run() {
                    long waitStartTime = Utils.now();

                    // make sure config is ready
                    RuntimeConfig runtimeConfig = ServiceManager.instance().getRuntimeConfig();
                    if (runtimeConfig != null) {
		    			try {
		    				// Waits only while the config has not reached Aborted, Done or Error,
		    				// and returns once something notifies on the config object or the
		    				// thread is interrupted.
		    				synchronized(runtimeConfig) {
				    			RuntimeConfigStatus runtimeConfigStatus = runtimeConfig.getStatus();
				    			if (runtimeConfigStatus != RuntimeConfigStatus.Aborted && 
				    				runtimeConfigStatus != RuntimeConfigStatus.Done && 
				    				runtimeConfigStatus != RuntimeConfigStatus.Error) {
				    				runtimeConfig.wait();
				    			}
		    				}
			    		} catch (InterruptedException e) {
			    			Log.e(TAG, "Wait for RuntimeConfig, InterruptedException: " + e.getMessage());
			    		}
                    }

                    // Also reached after an interruption, so startup still proceeds.
                    mStartupDelegate.onConfigurationReady();
                    
                    //wait for sessionStart in case of sessionStart configured as location source
		    		long leftTimeToWaitForSessionStart = mPsdkReadyTimeout - (Utils.now() - waitStartTime);
		    		if (leftTimeToWaitForSessionStart > 0) {
                        LocationMgr locMgr = ServiceManager.instance().getLocationMgr();
                        if (locMgr != null && locMgr.isLocationConfigured("sessionStart")) {
                            // Waits only when sessionStart is configured but has no location
                            // source yet. The wait ends on a notify on the location manager or on
                            // timeout.
                            if (locMgr.isLocationReady("sessionStart") == LocationMgrAttributes.LOCATION_MGR_ATTR_NO_SOURCE) {
                                try {
                                    synchronized(locMgr) {
                                        Log.d(TAG, "Waiting for sessionStart " + 1000 * leftTimeToWaitForSessionStart + " mili");

                                        locMgr.wait(1000 * leftTimeToWaitForSessionStart);
                                    }
                                } catch (InterruptedException e) {
                                    Log.e(TAG, "Wait for sessionStart, InterruptedException: " + e.getMessage());
                                }
                            }
                        }
                    }

                    Log.d(TAG, "Finish Waiting for sessionStart");

                    //wait for splash screen to complete
					mSessionStartAndRuntimeConfigReady = true;
					
					// The config flag was just set, so whichever of this thread and
					// onSplashScreenTimerDone comes second logs the event. With a splash, this
					// blocks on this manager's monitor until onSplashScreenDone notifies, unless
					// the splash already finished, and resets the flag after a wait.
					if (mSplash != null) {
						// wait for splash screen timer and rest app
						synchronized (AppLifeCycleMgr.this) {
							if (mSplashIsDone == false) {
								try {
									AppLifeCycleMgr.this.wait();
									mSplashIsDone = false;
								} catch (InterruptedException e) {
					    			Log.e(TAG, "Wait for Splash, InterruptedException: " + e.getMessage());
								}
							}
						}
					}
					
					// Sent after the splash wait, so the reported time covers it. It logs only if
					// the splash-timer flag is set too.
					sendPSDKReadyAnalytics();
                    // update location manager psdk is ready
                    if (ServiceManager.instance().getLocationMgr() != null) {
                        LocationMgrInternal locationMgrInternal = (LocationMgrInternal) ServiceManager.instance().getLocationMgr();
                        if (locationMgrInternal != null) {
                            locationMgrInternal.onPsdkReady();
                        }
                    }
                    // Last step, so the startup delegate sees config, location and splash all
                    // settled.
                    mStartupDelegate.onPSDKReady();
				}
            }).start();
    	} else {
        	new Thread(new Runnable() {
				public void run() {
					// Resume and new-session paths have no config or splash wait, so both gates
					// open and the launch event is logged at once.
					mSplashTimerIsDone = true;
                    mSessionStartAndRuntimeConfigReady = true;
					sendPSDKReadyAnalytics();

                    // update location manager psdk is ready
                    if (ServiceManager.instance().getLocationMgr() != null) {
                        LocationMgrInternal locationMgrInternal = (LocationMgrInternal) ServiceManager.instance().getLocationMgr();
                        if (locationMgrInternal != null) {
                            locationMgrInternal.onPsdkReady();
                        }
                    }

					// Checking the flag and waiting under the same lock pairs with the notify in
					// appIsReady. If appIsReady already ran, onPSDKReady fires immediately.
					synchronized (mAppIsReadyLock) {
						if (!mAppIsReadyAlreadyCalled) { // app logic not ready
							try {
								mAppIsReadyLock.wait();
							} catch (InterruptedException e) {
								e.printStackTrace();
							}
						}
						mStartupDelegate.onPSDKReady();
					}
				}
        	}).start();
    	} 		
    }
    
    /**
     * Opens the splash-timer gate and logs the launch event if the config gate is already open;
     * otherwise the startup thread logs it later.
     */
    public void onSplashScreenTimerDone() {
    	mSplashTimerIsDone = true;
    	sendPSDKReadyAnalytics();
    }
    
    /**
     * Releases the restart thread waiting for the splash. Setting the flag first also covers a
     * call made before that thread starts waiting.
     */
    public void onSplashScreenDone() {
    	mSplashIsDone = true;
    	synchronized (this) {
    		notify();		
    	}
    }

	/**
	 * Synchronized on this manager, so the check, the log and the flag reset don't interleave
	 * between the startup thread and the splash-timer callback. Without analytics it returns
	 * before clearing the gates.
	 */
	private synchronized void sendPSDKReadyAnalytics() {
        String eventName;

        if (ServiceManager.instance().getAnalytics() == null)
            return;

		if (!mSplashTimerIsDone || !mSessionStartAndRuntimeConfigReady)
			return;

        // Nothing persisted means the first launch ever. Otherwise the first resume of this
        // instance is a later launch, and any other resume is a return from background.
        long bgTime = mLocalStorage.getLong(PSDK_ENTER_BACKGROUND_DATE, -1);
        if (bgTime == -1) { // Startup (very first).
            eventName = "PSDK launch - first";
        } else {
            if (mOnResumeCount == 1) { // Startup (after very first).
                eventName = "PSDK launch - post first";
            } else { // Returns from non-startup background.
                eventName = "PSDK on return from BG";
            }
        }

        try {
            JSONObject jsonObject = new JSONObject();
            // The event name is the key, and the time bucket since onResume is its value.
            jsonObject.put(eventName, timeToReport());

            ServiceManager.instance().getAnalytics().logEvent(3, "Application Launch Time", jsonObject, false);
        } catch (JSONException e) {
            e.printStackTrace();
		}

		mSessionStartAndRuntimeConfigReady = false;
		mSplashTimerIsDone = false;
    }

    /**
     * Buckets the time since onResume began; e.g. 7 gives "6-10", 16 gives "16-20", and 21 or more
     * gives "21+".
     */
    private String timeToReport() {
        long elapsedSeconds = Utils.now() - mStartTime;

        if (elapsedSeconds < 6) {
            return "1-5";
        } else if (elapsedSeconds < 11) {
            return "6-10";
        } else if (elapsedSeconds < 16) {
            return "11-15";
        } else if (elapsedSeconds < 21) {
            return "16-20";
        } else {
            return "21+";
        }
    }

    public long getSessionNumber() {
    	return mSessionNumber;
    }
    
	/**
	 * Runs once per foreground cycle. It releases the non-restart startup thread waiting on
	 * mAppIsReadyLock, then logs an app launch-time event named the same way as the PSDK one.
	 */
	public void appIsReady() {
		if (mAppIsReadyAlreadyCalled == false) {
			mAppIsReadyAlreadyCalled = true;

			synchronized (mAppIsReadyLock) {
				mAppIsReadyLock.notify();
			}

			if (ServiceManager.instance().getAnalytics() != null) {
				String eventName;

				long bgTime = mLocalStorage.getLong(PSDK_ENTER_BACKGROUND_DATE, -1);
				if (bgTime == -1) { // Startup (very first).
					eventName = "App launch - first";
				} else {
					if (mOnResumeCount == 1) { // Startup (after very first).
						eventName = "App launch - post first";
					} else { // Returns from non-startup background.
						eventName = "App returns from BG";
					}
				}

				try {
					JSONObject jsonObject = new JSONObject();
					jsonObject.put(eventName, timeToReport());

					ServiceManager.instance().getAnalytics().logEvent(3, "Application Launch Time", jsonObject, false);
				} catch (JSONException e) {
					e.printStackTrace();
				}

				if (mSplash != null)
					mSplash.appIsReady();
			}
		}
	}

	/**
	 * Unlike onResume and onPaused, this calls delegates on the caller's thread while the list is
	 * locked.
	 */
	public void onStart() {
        synchronized (mDelegates) {
            for (AppLifeCycleDelegate delegate : mDelegates) {
                delegate.onStart();
            }
        }
	}
	
	public void onStop() {
        synchronized (mDelegates) {
            for (AppLifeCycleDelegate delegate : mDelegates) {
                delegate.onStop();
            }
        }
	}
	
	/**
	 * Notifies delegates first, then calls the service manager's onDestroy through reflection so
	 * the method can be reached even if it is not public. Any reflection failure is only logged.
	 */
	public void onDestroy() {
        synchronized (mDelegates) {
            for (AppLifeCycleDelegate delegate : mDelegates) {
                delegate.onDestroy();
            }
        }
        
        // stop the service manager
        try {
            Class<?> cls = Class.forName("com.privotec.publishingsdk.core.ServiceManager");
            Method m = cls.getDeclaredMethod("onDestroy");
            m.setAccessible(true);
            m.invoke(ServiceManager.instance());
        } catch (ClassNotFoundException e) {
            Log.e(TAG, Thread.currentThread().getStackTrace()[2].getMethodName() + ", ClassNotFoundException: " + e.getMessage());
        } catch (SecurityException e) {
            Log.e(TAG, Thread.currentThread().getStackTrace()[2].getMethodName() + ", SecurityException: " + e.getMessage());
        } catch (NoSuchMethodException e) {
            Log.e(TAG, Thread.currentThread().getStackTrace()[2].getMethodName() + ", NoSuchMethodException: " + e.getMessage());
        } catch (IllegalArgumentException e) {
            Log.e(TAG, Thread.currentThread().getStackTrace()[2].getMethodName() + ", IllegalArgumentException: " + e.getMessage());
        } catch (IllegalAccessException e) {
            Log.e(TAG, Thread.currentThread().getStackTrace()[2].getMethodName() + ", IllegalAccessException: " + e.getMessage());
        } catch (InvocationTargetException e) {
            Log.e(TAG, Thread.currentThread().getStackTrace()[2].getMethodName() + ", InvocationTargetException: " +e.getMessage());
        }
	}

    /**
     * |= does not short-circuit, so every delegate is called even after one reports the result
     * handled; returns true if any did.
     */
    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        boolean handled = false;

        synchronized (mDelegates) {
            for (AppLifeCycleDelegate delegate : mDelegates) {
                handled |= delegate.onActivityResult(requestCode, resultCode, data);
            }
        }

        return handled;
    }

    /**
     * Same rule as onActivityResult: every delegate sees the back press, and the result is true if
     * any consumed it.
     */
    public boolean onBackPressed() {
        boolean handled = false;

        synchronized (mDelegates) {
            for (AppLifeCycleDelegate delegate : mDelegates) {
                handled |= delegate.onBackPressed();
            }
        }

        return handled;
    }
}
