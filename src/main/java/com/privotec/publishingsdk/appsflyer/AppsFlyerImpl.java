/*
 * Reports app launches and purchases to AppsFlyer. The constructor registers with the lifecycle
 * manager and builds an "appsFlyer" configuration helper with this object as its delegate.
 * onConfigurationFetched sends one launch report per reporting cycle, and onResume starts a new
 * cycle on a new session or an app restart. It also sets the purchase-tracking flag, which
 * reportPurchase checks before it sends anything.
 */
package com.privotec.publishingsdk.appsflyer;

import android.util.Log;

import com.appsflyer.AppsFlyerLib;
import com.privotec.publishingsdk.core.AppLifeCycleDelegate;
import com.privotec.publishingsdk.core.AppLifeCycleMgr;
import com.privotec.publishingsdk.core.AppLifeCycleResumeState;
import com.privotec.publishingsdk.core.PublishingSDKAppInfo;
import com.privotec.publishingsdk.core.ServiceManager;
import com.privotec.publishingsdk.core.utils.ConfigurationFetcherHelper;
import com.privotec.publishingsdk.services.AppsFlyer;
import com.privotec.publishingsdk.services.ConfigurationFetcherDelegate;

import java.util.HashMap;
import java.util.Map;

public class AppsFlyerImpl extends AppLifeCycleDelegate implements
		ConfigurationFetcherDelegate, AppsFlyer {

	private static final String TAG = AppsFlyerImpl.class.getSimpleName();
	private static final String APPSFLYER = "appsFlyer";
	private static final String APPSFLYER_DEVKEY = "appsFlyerKey";

	private static final String ENABLE_PURCHASE_TRACKING = "enablePurchaseTracking";
	private PublishingSDKAppInfo mAppInfo;
	private ConfigurationFetcherHelper mConfigurationFetcher;
	private boolean mReported;
	private boolean mEnablePurchaseTracking = false;

	public AppsFlyerImpl(PublishingSDKAppInfo appInfo, String appsFlyerKey, boolean enablePurchaseTracking, AppLifeCycleMgr appLifeCycleMgr) {
		appLifeCycleMgr.register(this);

		mAppInfo = appInfo;
		Map<String, Object> defConfiguration = new HashMap<String, Object>();
		// With a null key the defaults map stays empty, so the launch report and purchase tracking
		// wait until the fetched configuration has a key.
		if (appsFlyerKey != null) {
			defConfiguration.put(APPSFLYER_DEVKEY,
					appsFlyerKey);
			defConfiguration.put(ENABLE_PURCHASE_TRACKING, enablePurchaseTracking);
		}
		mConfigurationFetcher = new ConfigurationFetcherHelper(
				defConfiguration, APPSFLYER, this);
		mReported = false;
	}

	@Override
	public void onConfigurationFetched(boolean newParams) {
		final String appsFlyerKey = mConfigurationFetcher
				.getString(APPSFLYER_DEVKEY);
		// Without a key, no launch is reported and purchases are ignored.
		if (appsFlyerKey == null || appsFlyerKey.length() == 0) {
			mEnablePurchaseTracking = false;
		} else {
			if (!this.mReported) {
				// The flag is set before posting, so repeated fetches in the same cycle do not
				// queue a second launch report.
				this.mReported = true;
				mAppInfo.getActivity().runOnUiThread(new Runnable() {
					@Override
					public void run() {

						// The customer user ID is set before sendTracking so the launch report can
						// carry it; it is set only when the analytics extension returns a
						// non-empty ID.
						if (ServiceManager.instance().getAnalyticsExt() != null) {
							String userId = ServiceManager.instance().getAnalyticsExt().getCustomerUserId();
							if (userId != null && !userId.isEmpty()) {
								// set the user id for appsflyer
								AppsFlyerLib.setCustomerUserId(userId);
							}
						}

						AppsFlyerLib.setAppsFlyerKey(appsFlyerKey);
						AppsFlyerLib.sendTracking(mAppInfo.getActivity());

						Log.d(TAG, "PSDKAppsFlyer Reported trackAppLaunch");
					}
				});
			}

			// Purchase tracking defaults to true once a key is present and the flag is missing.
			mEnablePurchaseTracking = mConfigurationFetcher.getBool(ENABLE_PURCHASE_TRACKING, true);
		}
	}

	@Override
	public void onResume(AppLifeCycleResumeState appLifeCycleResumeState) {
		// Other resume states keep mReported set, so no new launch report is sent.
		if ((appLifeCycleResumeState == AppLifeCycleResumeState.ALCRS_NEW_SESSION) ||
				(appLifeCycleResumeState == AppLifeCycleResumeState.ALCRS_RESTART_APP))
			this.mReported = false;
	}

	@Override
	public void reportPurchase(final String price, final String currency) {
		if (mEnablePurchaseTracking) {
			// A price that cannot be parsed, such as "abc", is logged and stays 0, then hits the
			// zero-price branch below, so nothing is sent.
			float priceValue = 0.0f;
			if (price != null) {
				try {
					priceValue = Float.parseFloat(price);
				} catch (NumberFormatException e) {
					Log.d(TAG, "PSDKAppsFlyer Exception: " + e.getLocalizedMessage());
				}
			}

			if (priceValue == 0) {
				ServiceManager.instance().getLogger().log("AppsFlyer", "AppsFlyerImpl reportPurchase called with price zero", 1);
			} else {


				if (currency == null || currency.isEmpty()) {
					ServiceManager.instance().getLogger().log("AppsFlyer", "AppsFlyerImpl reportPurchase called without currency", 1);
				} else if (currency != null && !currency.isEmpty()) {
					// For example, "1.99" with "USD" is posted. The currency code is set first,
					// and the raw price string is sent, not the parsed float.
					mAppInfo.getActivity().runOnUiThread(new Runnable() {
						@Override
						public void run() {
							AppsFlyerLib.setCurrencyCode(currency);
							AppsFlyerLib.sendTrackingWithEvent(mAppInfo.getActivity().getApplicationContext(), "purchase", price);
							Log.d(TAG, "PSDKAppsFlyer Reported trackAppLaunch");
						}
					});
				} else {
					ServiceManager.instance().getLogger().log("AppsFlyer", "AppsFlyerImpl reportPurchase called without currency", 1);
				}
			}
		}
	}

}
