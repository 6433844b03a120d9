/*
 * Manages promotion pages for a set of locations. setLocation registers a location and restores
 * its page from a local JSON file on a background thread. Once configuration is fetched, each
 * location's content.json is requested from the promotion server with an ETag-conditional request,
 * then stored as a new page, merged into the loaded page, or replaced by the local page when the
 * server answers 304. Readiness is tracked per location: onLocationLoaded sets it and
 * onLocationFailed clears it. show opens a PromotionPageWebView on the UI thread only for a ready
 * location, and lifecycle events invalidate, close or destroy pages.
 */
package com.privotec.publishingsdk.monetization.promotionpage;

import android.os.Build;
import android.util.DisplayMetrics;
import android.util.Log;

import com.privotec.publishingsdk.core.AppLifeCycleMgr;
import com.privotec.publishingsdk.core.AppLifeCycleResumeState;
import com.privotec.publishingsdk.core.HttpConnector;
import com.privotec.publishingsdk.core.PublishingSDKAppInfo;
import com.privotec.publishingsdk.core.PublishingSDKErrors;
import com.privotec.publishingsdk.core.ServiceManager;
import com.privotec.publishingsdk.core.utils.ConfigurationFetcherHelper;
import com.privotec.publishingsdk.core.utils.LocalStorage;
import com.privotec.publishingsdk.core.utils.LocationInternalDelegate;
import com.privotec.publishingsdk.core.utils.PublishingSDKFileUtils;
import com.privotec.publishingsdk.core.utils.Utils;
import com.privotec.publishingsdk.monetization.Source;
import com.privotec.publishingsdk.services.ConfigurationFetcherDelegate;
import com.privotec.publishingsdk.services.WebViewDelegate;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts both as a monetization Source and as the LocationInternalDelegate of its own PromotionPage
 * objects. It records readiness from their callbacks and forwards each callback to mDelegate with
 * itself as the source.
 */
public class PromotionPageImpl extends Source implements ConfigurationFetcherDelegate, LocationInternalDelegate
{
	private static final String TAG = PromotionPageImpl.class.getSimpleName();

	public PromotionPageImpl(AppLifeCycleMgr appLifeCycleMgr, Map<String, Object> psdkParams, PublishingSDKAppInfo appInfo, WebViewDelegate webViewDelegate, LocationInternalDelegate delegate)
	{
		super(appInfo);

		mAppInfo = appInfo;
		mDelegate = delegate;
		mWebViewDelegate = webViewDelegate;
		mFileUtils = new PublishingSDKFileUtils();
		// A plain map, so every access below is guarded by synchronized(this).
		mLocationsReady = new HashMap<String, Boolean>();
		// Synchronized wrappers lock single calls only, so every iteration over these collections
		// below first locks the collection itself.
		mLocations = Collections.synchronizedMap(new HashMap<String, PromotionPage>());
		mLocationsSync = Collections.synchronizedMap(new HashMap<String, Object>());
		mLocationsLoaded = Collections.synchronizedSet(new HashSet<String>());
		mConfigurationFetcher = new ConfigurationFetcherHelper(psdkParams, "promotionPage", this);
		
		mStore = mConfigurationFetcher.getString("store");
		mOpenOnNewActivity = mConfigurationFetcher.getBool("openOnNewActivity", false);
		mServerDomain = mConfigurationFetcher.getString("serverDomain", "promotion.ttpsdk.info");
		appLifeCycleMgr.register(this);

		mClosedByBackButton = false;
		Utils.refreshInstalledPackages(mAppInfo.getActivity().getPackageManager());
	}

	@Override
	public void onConfigurationFetched(boolean fetched)
	{
		// Runs on its own thread because each download is a blocking HTTP call and may wait for
		// the location's local load to finish.
		new Thread(new Runnable() {
			@Override
			public void run()
			{
				ArrayList<String> locationsToDownload = new ArrayList<String>();
				synchronized (mLocations)
				{
					Set<String> locations = mLocations.keySet();
					for (String location : locations)
					{
						// the sessionStart location is downloaded first
						if (0 == location.compareTo("sessionStart"))
						{
							// Inserting at index 0 rather than appending puts it ahead of the
							// others, which keep the map's iteration order.
							locationsToDownload.add(0, location);
						}
						else
						{
							locationsToDownload.add(location);
						}
					}
				}
				// Locations are downloaded one after another on this single thread.
				for (String location : locationsToDownload)
				{
					downloadPromotionPageForLocation(location);
				}
				
				// Gathers the ad unit ids of every page that exists so far; null entries are
				// locations whose page has not been created yet.
				HashSet<String> adUnits = new HashSet<String>();
				synchronized (mLocations)
				{
					for (Iterator<Map.Entry<String, PromotionPage>> it = mLocations.entrySet().iterator(); it.hasNext();)
					{
						Map.Entry<String, PromotionPage> locationEntry = it.next();
						PromotionPage promoPage = locationEntry.getValue();
						if (null != promoPage)
						{
							promoPage.getAdUnitIds(adUnits);
						}
					}
				}
			}
		}).start();
	}

	@Override
	public boolean isClosedByBackButton()
	{
		// While a web view is open it is asked directly; otherwise the value that close() saved
		// from the last web view is returned.
		return mWebView != null ? mWebView.isClosedByBackButton() : mClosedByBackButton;
	}
	
	@Override
	public Set<String> getLocations()
	{
		return mLocations.keySet();
	}

	@Override
	public void setLocation(String locationId)
	{
		// The key is stored with a null page so getLocations and the configuration download see
		// the location before its page exists; any earlier page for it is destroyed.
		PromotionPage promoPage = mLocations.put(locationId, null);
		if (null != promoPage)
			promoPage.destroy();
		// A fresh sync object, and removing the location from the loaded set, restart the
		// handshake so a download for this location waits for the new local load.
		mLocationsSync.put(locationId, new Object());
		mLocationsLoaded.remove(locationId);
		loadPromotionPageForLocation(locationId);
	}

	@Override
	public boolean close()
	{
		if (null != mWebView)
		{
			mClosedByBackButton = mWebView.isClosedByBackButton();
			mWebView.closeWebView();
			mWebView = null;
		}
		return true;
	}

	@Override
	public boolean isLocationReady(String location)
	{
		synchronized (this)
		{
			Boolean locationReady = mLocationsReady.get(location);
			// A location that never reported either way (null) counts as not ready.
			return (null == locationReady || false == locationReady) ? false : true;
		}
	}

	@Override
	public boolean show(final String location)
	{
		if (false == this.mEnabled)
		{
			Log.e(TAG, "show failed, PromotionPage service is disabled");
			return false;
		}

		// While a page is shown, further calls report success without opening a second web view.
		if (mShown)
		{
			return true;
		}


		if (false == isLocationReady(location))
		{
			return false;
		}
		
		PromotionPage promoPage = mLocations.get(location);
		if (null == promoPage)
		{
			Log.e(TAG, "show failed, location '" + location + "' is unknown");
			return false;
		}

		final String promotionPageUrl = promoPage.getPromotionPagePath();

		// The web view is built on the calling thread, but openUrl must run on the UI thread;
		// mShown is set before openUrl has actually run.
		mWebView = new PromotionPageWebView(this, mWebViewDelegate, promoPage);
		// execute only on the UI thread!
		mAppInfo.getActivity().runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				mWebView.openUrl(promotionPageUrl, mAppInfo.getActivity(), mStore, location, mConfigurationFetcher.getBool("sendIDFA", true), mOpenOnNewActivity);
			}
		});

		mShown = true;
		return true;
	}

	@Override
	public void enable(boolean enable)
	{
		// Repeated calls with the same value do nothing, so failures are reported only on a real
		// switch to disabled.
		if (enable == mEnabled)
		{
			return;
		}
		mEnabled = enable;
		
		// if disabling service, notify all failure
		if (false == mEnabled)
		{
			synchronized (this)
			{
				// onLocationFailed also writes to mLocationsReady during this iteration, but it
				// only replaces the value of an existing key, which does not disturb the iterator;
				// the lock on this is re-entrant.
				Iterator<Map.Entry<String, Boolean>> it = mLocationsReady.entrySet().iterator();
				while (it.hasNext())
				{
					Map.Entry<String, Boolean> locationEntry = it.next();
					onLocationFailed(locationEntry.getKey(), PublishingSDKErrors.PSDK_PROMOTION_PAGE_SERICE_DISABLED_ERROR, null);
					mLocationsReady.put(locationEntry.getKey(), false);
				}
			}
		}
	}

	/**
	 * Replaces the receiver of every forwarded callback from this point on.
	 */
	public void setAltDelegate(LocationInternalDelegate altDelegate)
	{
		mDelegate = altDelegate;
	}

	@Override
	public void onLocationFailed(String location, PublishingSDKErrors error, Object source)
	{
		synchronized (this)
		{
			mLocationsReady.put(location, false);
		}
		// The delegate is called outside the lock, and it always receives this object as the
		// source.
		mDelegate.onLocationFailed(location, error, this);
	}

	@Override
	public void onClicked(String location, Object adUnitID)
	{
		// The delegate is notified before the lookup, so unknown locations are still reported; the
		// lookup only drives the log messages.
		mDelegate.onClicked(location, this);
		PromotionPage promoPage = mLocations.get(location);
		if (null == promoPage)
		{
			Log.e(TAG, "onShown called for unknown location '" + location + "'.");
			return;
		}
		if (null == adUnitID || !(adUnitID instanceof String))
		{
			Log.e(TAG, "onShown for location '" + location + "' was called without adUnitID.");
		}
	}
	
	@Override
	public void onShown(String location, Object adUnitID)
	{
		mDelegate.onShown(location, this);
		PromotionPage promoPage = mLocations.get(location);
		if (null == promoPage)
		{
			Log.e(TAG, "onShown called for unknown location '" + location + "'.");
		}
	}

	@Override
	public void onShowFailed(String location, Object adUnitID)
	{
		mDelegate.onShowFailed(location, this);
	}

	@Override
	public void onLocationLoaded(String location, Object promotionPage)
	{
		synchronized (this)
		{
			mLocationsReady.put(location, true);
		}
		mDelegate.onLocationLoaded(location, this);
	}
	
	@Override
	public void onClosed(final String location, Object adUnitID)
	{
		// Clearing mShown lets the next show open a page again.
		mShown = false;
		mDelegate.onClosed(location, this);

		// Off the UI thread, the closed location is marked failed, its page saved and its ad unit
		// selection updated. Every other location that is still ready then gets the same
		// treatment, so after any close all locations report not ready.
		new Thread(new Runnable() {

			@Override
			public void run()
			{
				PromotionPage promoPage = mLocations.get(location);
				if (null != promoPage)
				{
					onLocationFailed(location, PublishingSDKErrors.PSDK_PROMOTION_PAGE_BASE_ERROR, this);
					promoPage.save();
					promoPage.updateSelectedAdUnits(location);
				}
				
				synchronized (PromotionPageImpl.this)
				{
					Set<String> keys = mLocationsReady.keySet();
					for (String aLocation : keys)
					{
						// The closed location was already handled above.
						if (0 == aLocation.compareTo(location))
							continue;

						// Keys come from the map's own key set, so get never returns null here
						// before unboxing.
						if (mLocationsReady.get(aLocation) == false)
						{
							continue;
						}

						promoPage = mLocations.get(aLocation);
						if (null != promoPage)
						{
							onLocationFailed(aLocation, PublishingSDKErrors.PSDK_PROMOTION_PAGE_BASE_ERROR, this);
							promoPage.save();
							promoPage.updateSelectedAdUnits(aLocation);
						}
					}
				}
			}
		}).start();
	}

	@Override
	public void onResume(AppLifeCycleResumeState sessionState)
	{
		// The installed package list is refreshed before readiness is checked again.
		Utils.refreshInstalledPackages(mAppInfo.getActivity().getPackageManager());

		synchronized (this)
		{
			// Locations whose page is missing, or whose page fails ensureLocationReady, are
			// collected first and marked failed after the scan.
			List<String> locationsToMarkAsFailed = new ArrayList<>();
			for (String aLocation : mLocationsReady.keySet())
			{
				if (mLocationsReady.get(aLocation) == false)
				{
					continue;
				}

				PromotionPage promoPage = mLocations.get(aLocation);
				if (promoPage == null || !promoPage.ensureLocationReady())
				{
					locationsToMarkAsFailed.add(aLocation);
				}
			}
			for (String aLocation : locationsToMarkAsFailed)
			{
				onLocationFailed(aLocation, PublishingSDKErrors.PSDK_PROMOTION_PAGE_BASE_ERROR, this);
			}

			// A new session or an app restart stops here. An ordinary resume also saves each
			// still-ready page and refreshes its ad unit selection.
			if (sessionState == AppLifeCycleResumeState.ALCRS_NEW_SESSION || sessionState == AppLifeCycleResumeState.ALCRS_RESTART_APP)
			{
				return;
			}
			
			for (String aLocation : mLocationsReady.keySet())
			{
				if (mLocationsReady.get(aLocation) == false)
				{
					continue;
				}

				PromotionPage promoPage = mLocations.get(aLocation);
				if (null != promoPage)
				{
					promoPage.save();
					promoPage.updateSelectedAdUnits(aLocation);
				}
			}
		}
	}
	
	@Override
	public void onPaused()
	{
		// Pausing closes any open web view and keeps its back-button state.
		close();		
	}

	@Override
	public void onDestroy()
	{
		synchronized (mLocations)
		{
			for (PromotionPage promoPage : mLocations.values())
			{
				if (null != promoPage)
					promoPage.destroy();
			}
		}
	}

	
	/**
	 * Restores a location's page from its saved JSON file. On success the page is stored;
	 * otherwise it is destroyed. The finally block always marks the location loaded and notifies,
	 * so a waiting download goes on even when loading throws.
	 */
	private void loadPromotionPageForLocation(final String location)
	{
		new Thread(new Runnable() {

			@Override
			public void run()
			{

				PromotionPage promoPage = new PromotionPage(mAppInfo, PromotionPageImpl.this);
				// Relies on setLocation having stored this location's sync object before starting
				// the thread.
				Object locationSync = mLocationsSync.get(location);
				synchronized (locationSync) {
					try
					{
						if (promoPage.fromJsonFile(location))
							mLocations.put(location, promoPage);
						else
							promoPage.destroy();
					}
					catch (Exception e)
					{
					}
					finally
					{
						mLocationsLoaded.add(location);
						// Only the download for this location waits on this object, so waking one
						// waiter is enough.
						locationSync.notify();
					}
				}
				
			}
		}).start();
		
	}

	/**
	 * Fetches a location's content.json and decides whether to keep the local page, store a new
	 * one or merge into the existing one; failures are reported through onLocationFailed.
	 */
	private void downloadPromotionPageForLocation(String location)
	{
		DisplayMetrics metrics = new DisplayMetrics();
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1)
			mAppInfo.getActivity().getWindowManager().getDefaultDisplay().getRealMetrics(metrics);
		else
			mAppInfo.getActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);

		String orientation = mConfigurationFetcher.getString("orientation");
		// Pixels are converted to density-independent units. For example, 1080x1920 px at density
		// 3.0 gives 360x640; "portrait" keeps 360x640, and "landscape" swaps it to 640x360.
		int deviceWidth = (int) (metrics.widthPixels / metrics.density);
		int deviceHeight = (int) (metrics.heightPixels / metrics.density);
        if(orientation.equals("portrait")) {
            int deviceWidth2 = (deviceWidth < deviceHeight) ? deviceWidth : deviceHeight; // choose smaller value
            int deviceHeight2 = (deviceHeight > deviceWidth) ? deviceHeight : deviceWidth; // choose bigger value
            deviceWidth = deviceWidth2;
            deviceHeight = deviceHeight2;
        } else if (orientation.equals("landscape")) {
            int deviceWidth2 = (deviceWidth > deviceHeight) ? deviceWidth : deviceHeight; // choose bigger value
            int deviceHeight2 = (deviceHeight < deviceWidth) ? deviceHeight : deviceWidth; // choose smaller value
            deviceWidth = deviceWidth2;
            deviceHeight = deviceHeight2;
        } else {
            Log.e(TAG, "orientation is not landscape or portrait, url will contain the current original width and height");
        }

		StringBuilder sb = new StringBuilder("https://");
		sb.append(mServerDomain).append("/rest/promotions/");
		sb.append(mConfigurationFetcher.getString("store")).append("/");
		sb.append(mAppInfo.getAppId()).append("/");
		sb.append(location).append("/").append("?orientation=").append(orientation).append("&");
		sb.append("deviceWidth=").append(deviceWidth).append("&");
		sb.append("deviceHeight=").append(deviceHeight).append("&");
		sb.append("psdkVersion=").append(ServiceManager.PSDK_VERSION_VALUE).append("&");
		sb.append("osVersion=").append(android.os.Build.VERSION.SDK_INT);
		
		LocalStorage localStorage = new LocalStorage(mAppInfo.getActivity());
		// check if we have etag for this file
		String responseHeader = localStorage.getString(ETAG_KEY_PREFIX + location);
		Map<String, String> additionalHeaders = null;
		if (null != responseHeader)
		{
			additionalHeaders = new HashMap<String, String>(1);
			additionalHeaders.put("If-None-Match", responseHeader);
		}
		HttpConnector connector = new HttpConnector(null);
		String result = connector.startDownload(sb.toString(), additionalHeaders);
		// A null result means no body was received; only a 304 status leads to reusing the locally
		// loaded page.
		if (null == result)
		{
			int responseCode = connector.getResponseCode();
			if (responseCode == 304)
			{
				Log.d(TAG, "no changes were made to location page, no need to download");
				Object locationSync = mLocationsSync.get(location);
				synchronized (locationSync) {
					// The loop waits until the local load thread has finished, re-checking after
					// each wake-up; interrupts are ignored and waiting continues.
					while (false == mLocationsLoaded.contains(location))
					{
						try
						{
							locationSync.wait();
						}
						catch (InterruptedException e)
						{
						}
					}
				}
				
				// When the local file gave no page, control falls through and the location is
				// reported as failed.
				PromotionPage promoPage = mLocations.get(location);
				if (null != promoPage)
				{
					promoPage.selectAndDownloadAdUnits(location);
					return;
				}
			}

			Log.e(TAG, "failed to download content.json");
			onLocationFailed(location, PublishingSDKErrors.PSDK_PROMOTION_PAGE_FAILED_TO_DOWNLOAD_JSON_ERROR, null);
			return;
		}
		else
		{
			// The new ETag is stored only after a body has arrived.
			responseHeader = connector.getHeader("ETag");
			if (null != responseHeader)
			{
				String parsedEtag = responseHeader;
				// strip a leading /W from the etag
				if (responseHeader.toLowerCase().startsWith("/w"))
					parsedEtag = responseHeader.substring(2);
				localStorage.setString(ETAG_KEY_PREFIX + location, parsedEtag);
			}
		}
		try
		{
			JSONObject json = new JSONObject(result);
			// A body without this key, or one that fails to parse, is only logged: no failure
			// callback is made and readiness is left unchanged.
			if (json.has("promotionPage"))
			{
				PromotionPage promotionPage = new PromotionPage(mAppInfo, this);
				
				boolean fromJsonSuccess = promotionPage.fromJson(json);
				if (!fromJsonSuccess)
				{
					// report error to listener
					onLocationFailed(location, PublishingSDKErrors.PSDK_PROMOTION_PAGE_FAILED_INVALID_JSON_ERROR, null);
					promotionPage.destroy();
				}
				else
				{
					// On the first download the new page is stored and starts its own download.
					// Otherwise its data is merged into the page already held and the temporary
					// page is destroyed.
					PromotionPage oldPromotionPage = mLocations.get(location);
					if (null == oldPromotionPage)
					{
						mLocations.put(location, promotionPage);
						promotionPage.startDownload(location);
					}
					else
					{
						oldPromotionPage.mergeData(promotionPage, location);
						promotionPage.destroy();
					}
					// Cache cleanup runs after every successfully parsed download.
					cleanUp();
				}
			}
			else
			{
				Log.e(TAG, "error: missing key promotionPage");
			}
		}
		catch (JSONException e)
		{
			Log.e(TAG, "failed to parse promotionPage, exception: " + e.getMessage());
		}

	}
	
	/**
	 * Deletes cached ad unit directories whose names match no ad unit id of any current page. For
	 * example, if pages reference A and B and the cache holds A, B and C, only C is removed. If no
	 * ids are found at all, nothing is deleted.
	 */
	public void cleanUp()
	{
		final String ADUNITS = "/ttpsdk/promoPage/adUnits/";

		// get all ad units from all location
		List<String> allAdUnits = new ArrayList<String>();
		List<AdUnit> adUnits;
		synchronized (mLocations)
		{
			for(PromotionPage promoPage : mLocations.values()){
				if (promoPage == null)
					continue;
				adUnits = promoPage.getAdUnits();
				for(AdUnit adUnit : adUnits){
					allAdUnits.add(adUnit.getAdUnitId());
				}
			}
		}
		if(allAdUnits.isEmpty())
		{
			Log.w(TAG, "No ad Units found from all promotion pages - no cleaning !!!");
		}
		else
		{
			// remove all ad units that no longer exist
			String adUnitsPath = mAppInfo.getCacheDir() + ADUNITS;
			File appAdUnitsCacheDirec = new File(adUnitsPath);
			// listFiles returns null when the directory does not exist, and then there is nothing
			// to clean.
			File lst[] = appAdUnitsCacheDirec.listFiles();
			if(lst != null)
			{
				for(File entry : lst)
				{
					if(!allAdUnits.contains(entry.getName()))
					{
						Log.e(TAG, "Ariel cleanUp: " + entry.getName());
						mFileUtils.removeDir(entry.getAbsolutePath());
					}
				}
			}
		}
	}

	private final String ETAG_KEY_PREFIX = "ETag-";
	/**
	 * Per-location readiness; true only between onLocationLoaded and the next failure.
	 */
	private Map<String, Boolean> mLocationsReady;
	/**
	 * Values may be null between setLocation and the moment a page is loaded or downloaded.
	 */
	private Map<String, PromotionPage> mLocations;
	private PublishingSDKAppInfo mAppInfo;
	private String mStore;
	private WebViewDelegate mWebViewDelegate;
	/**
	 * Set by show and reset by close; not null only while a page is open.
	 */
	private PromotionPageWebView mWebView;
	private ConfigurationFetcherHelper mConfigurationFetcher;
	private JSONObject mJson;
	private String mServerDomain;
	private boolean mOpenOnNewActivity;
	private boolean mShown = false;
	/**
	 * Receives every forwarded location callback; setAltDelegate can replace it.
	 */
	LocationInternalDelegate mDelegate;
	private boolean mClosedByBackButton;
	private PublishingSDKFileUtils mFileUtils;
	/**
	 * Per-location lock objects; together with mLocationsLoaded they let a 304 download wait for
	 * the local load.
	 */
	private Map<String, Object> mLocationsSync;
	private Set<String> mLocationsLoaded;
}
