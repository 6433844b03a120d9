/*
 * Adapts the Chartboost interstitial SDK to the location-based Source interface. It forwards
 * Chartboost events to a LocationInternalDelegate as loaded, failed, shown, clicked or closed.
 * setLocation collects location names, and a ConfigurationFetcherHelper supplies the id, signature
 * and interstitial switch. When a fetch brings a valid id and signature, onConfigurationFetched
 * posts a Handler message that runs InitializeAd, which starts the SDK and caches every collected
 * location. Caching requires mInitialized, the inherited mEnabled, mEnabledInterstitial and
 * mLocationMgrEnabled (set by enable); showing and readiness checks require the first three. Cache
 * requests run on the activity's UI thread.
 */
package com.privotec.publishingsdk.monetization.chartboost;

import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.chartboost.sdk.Chartboost;
import com.chartboost.sdk.ChartboostDelegate;
import com.chartboost.sdk.Libraries.CBLogging;
import com.chartboost.sdk.Model.CBError;
import com.privotec.publishingsdk.core.AppLifeCycleResumeState;
import com.privotec.publishingsdk.core.PublishingSDKAppInfo;
import com.privotec.publishingsdk.core.PublishingSDKErrors;
import com.privotec.publishingsdk.core.utils.ConfigurationFetcherHelper;
import com.privotec.publishingsdk.core.utils.LocationInternalDelegate;
import com.privotec.publishingsdk.core.utils.Utils;
import com.privotec.publishingsdk.monetization.Source;
import com.privotec.publishingsdk.services.ConfigurationFetcherDelegate;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class ChartboostImpl extends Source implements ConfigurationFetcherDelegate {
	private final static String TAG = ChartboostImpl.class.getSimpleName();

	private final static String LOCATION_CHARTBOOST_ENABLE_INTERSTITIAL = "chartboostEnableInterstitial";
	private final static String CONFIG_KEY_CHARTBOOST_ID = "chartboostId";
	private final static String CONFIG_KEY_CHARTBOOST_SIGNATURE = "chartboostSignature";
	private String mChartboostId;
	private String mChartboostSignature;
	
	/**
	 * A set, so a location registered twice is cached and reported once.
	 */
	private Set<String> mChartboostLocations;
	
	private PublishingSDKAppInfo mAppInfo;

	private boolean mLocationMgrEnabled;
	private boolean mEnabledInterstitial;

	private ConfigurationFetcherHelper mConfigurationFetcher;
	private LocationInternalDelegate mDelegate;
	private boolean mInitialized;
	
	/**
	 * A Handler built without a Looper binds to the thread that constructs this object, so
	 * InitializeAd runs on that thread's looper. The message code is not inspected.
	 */
	public Handler mInitializeAdHandler = new Handler() {
		@Override
		public void handleMessage(Message message) {
			Log.v(TAG, "InitializeAd handler");
			InitializeAd();
		}
	};

	/**
	 * All flags start false, so nothing is cached or shown until configuration arrives and
	 * enable(true) is called. The helper is given this object as its delegate, which is how
	 * onConfigurationFetched gets called.
	 */
	private ChartboostImpl(PublishingSDKAppInfo psdkAppInfo, Map<String, Object> params, LocationInternalDelegate delegate) {
		super(psdkAppInfo);
		this.mLocationMgrEnabled = false;
		this.mEnabledInterstitial = false;
		this.mInitialized = false;
		this.mDelegate = delegate;
		this.mAppInfo = psdkAppInfo;
		this.mChartboostLocations = new HashSet<String>();
		this.mConfigurationFetcher = new ConfigurationFetcherHelper(params, "chartboost", this);
	}
	
	private void InitializeAd()
	{
		Chartboost.startWithAppId(mAppInfo.getActivity(), mChartboostId, mChartboostSignature);
		Chartboost.setLoggingLevel(CBLogging.Level.ALL);
		Chartboost.setDelegate(new ChartboostDelegate()
		{
			@Override
			public void didCacheInterstitial(String location) {
				// The flags are checked again here because they may have changed since the
				// request. A cached ad is reported as failed while any of them is off.
				if (mEnabled && mLocationMgrEnabled && mEnabledInterstitial) {
					Log.v(TAG, "didCacheInterstitial, location:" + location);
					mDelegate.onLocationLoaded(location, ChartboostImpl.this);
				} else {
					Log.v(TAG, "didCacheInterstitial, location:" + location + ". report failure mEnabled: " + mEnabled + ", mLocationMgrEnabled" + mLocationMgrEnabled + ", mEnabledInterstitial" + mEnabledInterstitial);
					mDelegate.onLocationFailed(location, PublishingSDKErrors.PSDK_CORE_BASE_ERROR, ChartboostImpl.this);
				}
			}
			@Override
			public void didClickInterstitial(String location) {
				Log.v(TAG, "didClickInterstitial, location:" + location);
				mDelegate.onClicked(location, ChartboostImpl.this);
				super.didClickInterstitial(location);
			}
			@Override
			public void didCloseInterstitial(String location) {
				Log.v(TAG, "didCloseInterstitial, location:" + location);
			}
			@Override
			public void didDismissInterstitial(String location) {
				Log.v(TAG, "didDismissInterstitial, location:" + location);
				mDelegate.onClosed(location, ChartboostImpl.this);
			}
			@Override
			public void didDisplayInterstitial(String location) {
				Log.v(TAG, "didDisplayInterstitial, location:" + location);
				mDelegate.onShown(location, ChartboostImpl.this);
				super.didDisplayInterstitial(location);
			}
			@Override
			public void didFailToLoadInterstitial(String location,
					CBError.CBImpressionError error) {
				Log.v(TAG, "didFailToLoadInterstitial, location:" + location + ", error: " + error);
				mDelegate.onLocationFailed(location, PublishingSDKErrors.PSDK_CORE_BASE_ERROR, ChartboostImpl.this);
				// The retry comes one minute later and repeats on each failure, until cacheAd's
				// gate turns it away.
				cacheChartboost(location, 60000);
			}
			@Override
			public boolean shouldDisplayInterstitial(String location) {
				Log.v(TAG, "shouldDisplayInterstitial, location:" + location);
				return true;
			}
			@Override
			public boolean shouldRequestInterstitial(String location) {
				// The SDK default is only logged; every request is allowed.
				Log.v(TAG, "shouldRequestInterstitial, location:" + location + ", default: " + super.shouldRequestInterstitial(location));
				return true;
			}
		});
		// Lifecycle calls were skipped until now by the mInitialized checks, so onCreate and
		// onStart are issued here.
		Chartboost.onCreate(mAppInfo.getActivity());
		Chartboost.onStart(mAppInfo.getActivity());
		this.mEnabled = true;
		this.mInitialized = true;
		
		// Cache all chartboost locations
		for (String location : mChartboostLocations) {
			cacheChartboost(location, 0);
		}
	}
	
	/**
	 * Returns true only when a request was posted. With no network, failure is reported at once.
	 * On the UI thread, an uncached location is requested, and the result arrives through
	 * didCacheInterstitial or didFailToLoadInterstitial. An already cached location is reported
	 * straight away, based on the current flags.
	 */
	private boolean cacheAd(final String location)
	{
		Log.v(TAG, "cacheAd, location:" + location + ", mInitialized: " + mInitialized + ", mEnabled: " + mEnabled + ", mEnabledInterstitial: " + mEnabledInterstitial + ", mLocationMgrEnabled: " + mLocationMgrEnabled);
		if (!mInitialized || !mEnabled || !mEnabledInterstitial || !mLocationMgrEnabled) {
			return false;
		}
		
		if (Utils.isNetworkAvailable(mAppInfo.getActivity())) {
			// Try to cache chartboost asset
			this.mAppInfo.getActivity().runOnUiThread(new Runnable() {
				public void run() {
					Log.v(TAG, "cacheAd on ui thread, location:" + location);
					if (!Chartboost.hasInterstitial(location)) {
						Chartboost.cacheInterstitial(location);
					} else if (mEnabled && mLocationMgrEnabled && mEnabledInterstitial) {
						mDelegate.onLocationLoaded(location, ChartboostImpl.this);
					} else {
						mDelegate.onLocationFailed(location, PublishingSDKErrors.PSDK_CORE_BASE_ERROR, ChartboostImpl.this);
					}
				}
			});
			return true;
		} else {
			mDelegate.onLocationFailed(location, PublishingSDKErrors.PSDK_CORE_BASE_ERROR, this);
		}
		return false;
	}
	
	private void cacheChartboost(final String location, final long delay) {
		this.mAppInfo.getActivity().runOnUiThread(new Runnable() {
			public void run() {
				// With no delay, cacheAd runs directly. Otherwise the Handler is created inside
				// run, so it binds to the UI thread's looper.
				if (delay <= 0) {
					cacheAd(location);
				} else {
					new Handler().postDelayed(new Runnable() {
						public void run() {
							cacheAd(location);
						}
					},delay);
				}
			}
			
		});	
	}
	
	@Override
	public void clearLocations() {
		// Report all locations as failed
		for (String location : this.mChartboostLocations) {
			this.mDelegate.onLocationFailed(location, PublishingSDKErrors.PSDK_CORE_BASE_ERROR, this);
		}

		this.mChartboostLocations.clear();
	}
	
	@Override
	public boolean close() {
		return false;
	}

	@Override
	public void enable(boolean enable) {
		// Only a real change acts. Turning on reports cached locations as loaded and caches the
		// rest; turning off reports every location as failed.
		if (enable != this.mLocationMgrEnabled) {
			this.mLocationMgrEnabled = enable;
			// Report all cached locations as ready, cache the others
			for (String location : this.mChartboostLocations) {
				if (this.mLocationMgrEnabled) {
					// mInitialized is checked first, so the SDK is never queried before
					// startWithAppId.
					if (mInitialized && Chartboost.hasInterstitial(location)) {
						mDelegate.onLocationLoaded(location, ChartboostImpl.this);
					} else {
						cacheChartboost(location, 0);
					}
				} else {
					// Report all locations as failed
					this.mDelegate.onLocationFailed(location, PublishingSDKErrors.PSDK_CORE_BASE_ERROR, this);
				}
			}
		}
	}

	@Override
	public boolean isClosedByBackButton() {
		return false;
	}

	@Override
	public boolean isLocationReady(String location) {
		// mLocationMgrEnabled is not part of this check, so a cached ad reads as ready while the
		// location manager is off.
		if (mInitialized && mEnabled && mEnabledInterstitial) {
			return Chartboost.hasInterstitial(location);
		} else {
			return false;
		}
	}

	@Override
	public boolean onBackPressed() {
		if (mInitialized) {
			// Returns Chartboost's answer on whether it consumed the back press.
			return Chartboost.onBackPressed();
		} else {
			return false;
		}
	}

	@Override
	public void onConfigurationFetched(boolean isLoaded) {
		boolean chartboostIdIsValid = false;
		
		this.mChartboostId = this.mConfigurationFetcher.getString(CONFIG_KEY_CHARTBOOST_ID);
		this.mChartboostSignature = this.mConfigurationFetcher.getString(CONFIG_KEY_CHARTBOOST_SIGNATURE);
		this.mEnabledInterstitial = this.mConfigurationFetcher.getBool(LOCATION_CHARTBOOST_ENABLE_INTERSTITIAL, true);
		
		if(mChartboostId != null && !mChartboostId.isEmpty() && mChartboostSignature != null && !mChartboostSignature.isEmpty()) {
			chartboostIdIsValid = true;
		}
		if (chartboostIdIsValid && !this.mInitialized) {
			this.mInitializeAdHandler.obtainMessage(1).sendToTarget();
		} else if (chartboostIdIsValid && this.mInitialized && !this.mEnabled) {
			this.mEnabled = true;
		} else if (!chartboostIdIsValid && this.mInitialized && this.mEnabled) {
			this.mEnabled = false;
		}
		
		// Unless this is the first configuration fetched, report failure; then cache all chartboost locations
		Boolean shouldReportFailure = true;
		if (this.mFirstConfigurationFetched.booleanValue()) {
			shouldReportFailure = false;
		}
		this.mFirstConfigurationFetched = false;

		for (String location : this.mChartboostLocations) {
			if (shouldReportFailure) {
				this.mDelegate.onLocationFailed(location, PublishingSDKErrors.PSDK_CORE_BASE_ERROR, this);
			}
			cacheChartboost(location, 0);
		}
	}

	@Override
	public void onDestroy() {
		if (this.mInitialized) {
			Chartboost.onDestroy(this.mAppInfo.getActivity());
		}
	}

	@Override
	public void onPaused() {
		if (this.mInitialized) {
			this.mAppInfo.getActivity().runOnUiThread(new Runnable() {
				public void run() {
					Chartboost.onPause(mAppInfo.getActivity());
				}
			});			
		}
	}

	@Override
	public void onResume(AppLifeCycleResumeState aAppLifeCycleResumeState) {
		// A resume state of ALCRS_RESUME is not forwarded; other states reach Chartboost only
		// while fully enabled.
		if (this.mInitialized && this.mEnabled && this.mLocationMgrEnabled && (aAppLifeCycleResumeState != AppLifeCycleResumeState.ALCRS_RESUME)) {
			this.mAppInfo.getActivity().runOnUiThread(new Runnable() {
				public void run() {
					Chartboost.onResume(mAppInfo.getActivity());
				}
			});			
		}
	}

	@Override
	public void onStart() {
		if (this.mInitialized) {
			Chartboost.onStart(this.mAppInfo.getActivity());
		}
	}

	@Override
	public void onStop() {
	}

	/**
	 * The installed Chartboost delegate reads mDelegate at each callback, so later SDK events also
	 * reach the replacement.
	 */
	public void setAltDelegate(LocationInternalDelegate delegate) {
		this.mDelegate = delegate;
	}

	@Override
	public void setLocation(String location) {
		mChartboostLocations.add(location);
	}

	@Override
	public boolean show(String location) {
		boolean showSucceeded = false;
		if (mInitialized && mEnabled && mEnabledInterstitial) {
			Chartboost.showInterstitial(location);
			showSucceeded = true;
		}
		return showSucceeded;
	}
}
