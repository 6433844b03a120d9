/*
 * A configuration fetch or a language change starts a thread that walks a copy of the registered
 * locations, downloads each and reports it to mDelegate as loaded or failed; mDownloadLock lets
 * only one such walk run at a time. Downloaded content goes into mContents, which together with
 * mEnabled decides whether a location is ready; show then opens the location's index.html in a
 * WebViewService on the UI thread. The web view's callbacks come back through this class's
 * LocationInternalDelegate methods and are passed on under the shown location. mLocations and
 * mContents are guarded by this object's monitor, because setLocation and the download thread
 * reach them from different threads.
 */
package com.privotec.publishingsdk.monetization.appshelf;

import android.util.Log;

import com.privotec.publishingsdk.core.AppLifeCycleMgr;
import com.privotec.publishingsdk.core.HttpConnector;
import com.privotec.publishingsdk.core.Language;
import com.privotec.publishingsdk.core.PublishingSDKAppInfo;
import com.privotec.publishingsdk.core.PublishingSDKErrors;
import com.privotec.publishingsdk.core.utils.ConfigurationFetcherHelper;
import com.privotec.publishingsdk.core.utils.LocationInternalDelegate;
import com.privotec.publishingsdk.core.utils.PublishingSDKFileUtils;
import com.privotec.publishingsdk.core.utils.ZipDecompress;
import com.privotec.publishingsdk.monetization.Source;
import com.privotec.publishingsdk.services.AppShelfService;
import com.privotec.publishingsdk.services.ConfigurationFetcherDelegate;
import com.privotec.publishingsdk.services.WebViewDelegate;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

// The app shelf: a page of other apps, shown at its locations. On each configuration fetch it fetches per location
// https://<serverDomain>/rest/appshelf/<store>/<appId>/<location>/?language=&orientation= , the shelf's content:
// skinUrl (a zip holding index.html), apps (at least numOfApps, each with a thumbnail url and an optional crc) and
// houseAds (the house-ads configuration). All of it is kept in <cache>/ttpsdk/appShelf/<location>/ beside content.json.
public class AppShelfServiceImpl extends Source implements AppShelfService, Language, LocationInternalDelegate, ConfigurationFetcherDelegate
{
	private static final String TAG = AppShelfServiceImpl.class.getSimpleName();

	private AppShelfServiceImpl(AppLifeCycleMgr appLifeCycleMgr, String store, Map<String, Object> config, String language, String orientation, PublishingSDKAppInfo appInfo, LocationInternalDelegate delegate, WebViewDelegate webViewDelegate)
	{
		super(appInfo);

		mAppInfo = appInfo;
		mStore = store;
		mLanguage = language;
		mOrientation = orientation;
		mDelegate = delegate;
		mWebViewDelegate = webViewDelegate;
		mFileUtils = new PublishingSDKFileUtils();
		mLocations = new HashSet<String>();
		mContents = new HashMap<String, JSONObject>();
		mConfigurationFetcher = new ConfigurationFetcherHelper(config, "appShelf", this);
		appLifeCycleMgr.register(this);
	}

	private String getDir(String location)
	{
		// No trailing '/': the file names appended later keep their leading '/'.
		return mAppInfo.getCacheDir() + "/ttpsdk/appShelf/" + location;
	}

	// fetches the location's content, its skin and thumbnails; null when all of them are in place
	private PublishingSDKErrors download(String location)
	{
		final String dir = getDir(location);
		StringBuilder sb = new StringBuilder("https://");
		sb.append(mConfigurationFetcher.getString("serverDomain")).append("/rest/appshelf/");
		sb.append(mStore).append("/").append(mAppInfo.getAppId()).append("/").append(location).append("/");
		sb.append("?language=").append(mLanguage).append("&orientation=").append(mOrientation);

		HttpConnector connector = new HttpConnector(null);
		String result = connector.startDownload(sb.toString());
		if (null == result)
		{
			return PublishingSDKErrors.PSDK_APPSHELF_FAILED_TO_GET_CONFIGURATION_URLS_FROM_SERVER_ERROR;
		}

		JSONObject content;
		try
		{
			content = new JSONObject(result);
		}
		catch (JSONException e)
		{
			return PublishingSDKErrors.PSDK_APPSHELF_FAILED_PARSE_CONFIGURATION_ERROR;
		}
		// A missing skinUrl or apps array comes back as null.
		String skinUrl = content.optString("skinUrl", null);
		JSONArray apps = content.optJSONArray("apps");
		if (null == skinUrl || null == apps)
		{
			return PublishingSDKErrors.PSDK_APPSHELF_MANDATORY_CONFIGURATION_MISSING_ERROR;
		}
		// A missing numOfApps counts as 0, so any number of apps passes; numOfApps 6 with 5 apps
		// fails.
		if (apps.length() < content.optInt("numOfApps", 0))
		{
			return PublishingSDKErrors.PSDK_APPSHELF_CONFIGURATION_NUM_OF_APPS_ERROR;
		}

		mFileUtils.makeDir(dir);
		// The substring keeps the '/', so ".../s/skin.zip" gives "<dir>/skin.zip".
		String skinFile = dir + skinUrl.substring(skinUrl.lastIndexOf('/'));
		// A skin is fetched only when its zip is not yet in the folder, so a new skin needs a new
		// file name.
		if (false == mFileUtils.isFileExist(skinFile))
		{
			if (false == connector.startDownload(skinUrl, dir))
			{
				return PublishingSDKErrors.PSDK_APPSHELF_FAILED_TO_DOWNLOAD_SKIN_URL_ERROR;
			}
			if (false == new ZipDecompress(skinFile, dir).unzip())
			{
				// The zip is removed so the next fetch downloads it again instead of finding it in
				// place.
				mFileUtils.removeFile(skinFile);
				return PublishingSDKErrors.PSDK_APPSHELF_FAILED_TO_UNZIP_LAYOUT_FILE_ERROR;
			}
		}

		for (int i = 0; i < apps.length(); ++i)
		{
			JSONObject app = apps.optJSONObject(i);
			// Entries that are not objects, or have no thumbnail, are skipped.
			String thumbnail = null == app ? null : app.optString("thumbnail", null);
			if (null == thumbnail)
			{
				continue;
			}
			// Derived from the URL's last segment, the same way as the skin's zip.
			String thumbnailFile = dir + thumbnail.substring(thumbnail.lastIndexOf('/'));
			if (false == mFileUtils.isFileExist(thumbnailFile) && false == connector.startDownload(thumbnail, dir))
			{
				return PublishingSDKErrors.PSDK_APPSHELF_FAILED_TO_DOWNLOAD_THUMBNAIL;
			}
			// The CRC is checked only when the app gives one, also for a thumbnail already on
			// disk. A mismatching file is removed so the next fetch downloads it again.
			if (app.has("crc") && app.optLong("crc") != mFileUtils.calcFileCRC(thumbnailFile))
			{
				mFileUtils.removeFile(thumbnailFile);
				return PublishingSDKErrors.PSDK_APPSHELF_THUMBNAIL_CRC_ERROR;
			}
		}

		// Saved only after the skin and thumbnails are in place.
		if (false == mFileUtils.saveStringToFile(dir + "/content.json", result))
		{
			return PublishingSDKErrors.PSDK_APPSHELF_FAILED_TO_SAVE_CONFIG_FILE_ERROR;
		}
		synchronized (this)
		{
			// Published last, so a location becomes ready only once its files are on disk.
			mContents.put(location, content);
		}
		return null;
	}

	private void downloadLocations()
	{
		List<String> locations;
		synchronized (this)
		{
			// The copy lets setLocation add locations during the download; those wait for the next
			// fetch.
			locations = new ArrayList<String>(mLocations);
		}
		for (String location : locations)
		{
			PublishingSDKErrors error = download(location);
			// A disabled service still downloads, but reports each location as disabled.
			if (null == error && false == mEnabled)
			{
				error = PublishingSDKErrors.PSDK_APPSHELF_SERVICE_IS_DISABLE_ERROR;
			}

			if (null == error)
			{
				onLocationLoaded(location, this);
			}
			else
			{
				Log.e(TAG, "location '" + location + "' failed: " + error.getDescription());
				onLocationFailed(location, error, this);
			}
		}
	}

	@Override
	public void onConfigurationFetched(boolean fetched)
	{
		new Thread(new Runnable() {
			@Override
			public void run()
			{
				// one download at a time: a language change or a fetch during a download waits for it
				synchronized (mDownloadLock)
				{
					// Locations run one after another; one location's failure does not stop the
					// rest.
					downloadLocations();
				}
			}
		}).start();
	}

	// the content is fetched in the new language
	@Override
	public void setLanguage(String language)
	{
		// All locations are downloaded again with the new language.
		mLanguage = language;
		onConfigurationFetched(false);
	}

	@Override
	public synchronized void setLocation(String location)
	{
		// The set drops duplicates. A new location is downloaded only at the next fetch or
		// language change.
		mLocations.add(location);
	}

	@Override
	public synchronized boolean isLocationReady(String location)
	{
		// A later failed download does not remove a location from mContents, so it stays ready
		// with its earlier content.
		return mEnabled && mContents.containsKey(location);
	}

	@Override
	public boolean show(String location)
	{
		if (false == isLocationReady(location))
		{
			Log.e(TAG, "show failed, location '" + location + "' is not ready");
			return false;
		}

		// Kept so the web view's callbacks, which report no location, are passed on under it.
		mShownLocation = location;
		final WebViewService webViewService = new WebViewService(this, mWebViewDelegate);
		final String url = "file://" + getDir(location) + "/index.html";
		mWebViewService = webViewService;
		// execute only on the UI thread!
		mAppInfo.getActivity().runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				// openOnNewActivity defaults to false when the configuration has no value.
				webViewService.openWebViewWithUrl(url, mAppInfo.getActivity(), mStore, mConfigurationFetcher.getBool("openOnNewActivity", false));
			}
		});
		return true;
	}

	@Override
	public boolean close()
	{
		// Returns true even when nothing is open.
		if (null != mWebViewService)
		{
			mWebViewService.closeWebView();
		}
		return true;
	}

	@Override
	public void enable(boolean enable)
	{
		// An unchanged state sends no callbacks, so enable(false) twice reports only once.
		if (enable == mEnabled)
		{
			return;
		}
		mEnabled = enable;

		List<String> locations;
		synchronized (this)
		{
			// Only locations with downloaded content are reported again.
			locations = new ArrayList<String>(mContents.keySet());
		}
		for (String location : locations)
		{
			if (enable)
			{
				onLocationLoaded(location, this);
			}
			else
			{
				onLocationFailed(location, PublishingSDKErrors.PSDK_APPSHELF_SERVICE_IS_DISABLE_ERROR, this);
			}
		}
	}

	@Override
	public boolean isClosedByBackButton()
	{
		return mClosedByBackButton;
	}

	// the house-ads configuration the shelf's content holds, "" when no location's content holds one
	@Override
	public synchronized String getHouseAdsConfiguration()
	{
		// HashMap order is unspecified, so when several locations hold house ads, which one is
		// returned is not fixed.
		for (JSONObject content : mContents.values())
		{
			JSONObject houseAds = content.optJSONObject("houseAds");
			if (null != houseAds)
			{
				return houseAds.toString();
			}
		}
		return "";
	}

	@Override
	public void onPaused()
	{
		// The shelf closes whenever the app pauses.
		close();
	}

	@Override
	public void onLocationLoaded(String location, Object source)
	{
		mDelegate.onLocationLoaded(location, this);
	}

	@Override
	public void onLocationFailed(String location, PublishingSDKErrors error, Object source)
	{
		mDelegate.onLocationFailed(location, error, this);
	}

	// the web view reports no location: it is the one shown

	@Override
	public void onShown(String location, Object source)
	{
		mDelegate.onShown(mShownLocation, this);
	}

	@Override
	public void onShowFailed(String location, Object source)
	{
		mDelegate.onShowFailed(mShownLocation, this);
	}

	@Override
	public void onClicked(String location, Object source)
	{
		mDelegate.onClicked(mShownLocation, this);
	}

	@Override
	public void onClosed(String location, Object source)
	{
		// Read before the service is dropped. With no open service the flag goes back to false.
		mClosedByBackButton = null != mWebViewService && mWebViewService.isClosedByBackButton();
		mWebViewService = null;
		mDelegate.onClosed(mShownLocation, this);
	}

	private PublishingSDKAppInfo mAppInfo;
	private String mStore;
	private String mLanguage;
	private String mOrientation;
	private LocationInternalDelegate mDelegate;
	private WebViewDelegate mWebViewDelegate;
	private ConfigurationFetcherHelper mConfigurationFetcher;
	private PublishingSDKFileUtils mFileUtils;
	private Set<String> mLocations;
	private Map<String, JSONObject> mContents;
	private WebViewService mWebViewService;
	private String mShownLocation;
	private boolean mClosedByBackButton;
	/**
	 * A lock separate from this object's monitor, so setLocation and isLocationReady don't wait
	 * for a whole download.
	 */
	private final Object mDownloadLock = new Object();
}
