package com.privotec.publishingsdk.monetization.locationmgr;

import android.util.Log;

import com.privotec.publishingsdk.core.AppLifeCycleMgr;
import com.privotec.publishingsdk.core.DelegateSyncMgr;
import com.privotec.publishingsdk.core.PublishingSDKAppInfo;
import com.privotec.publishingsdk.core.PublishingSDKErrors;
import com.privotec.publishingsdk.core.ServiceManager;
import com.privotec.publishingsdk.core.utils.ConfigurationFetcherHelper;
import com.privotec.publishingsdk.core.utils.LocationInternalDelegate;
import com.privotec.publishingsdk.core.utils.Utils;
import com.privotec.publishingsdk.monetization.None;
import com.privotec.publishingsdk.monetization.Source;
import com.privotec.publishingsdk.monetization.chartboost.ChartboostImpl;
import com.privotec.publishingsdk.monetization.promotionpage.PromotionPageChartboost;
import com.privotec.publishingsdk.monetization.promotionpage.PromotionPageImpl;
import com.privotec.publishingsdk.services.Banners;
import com.privotec.publishingsdk.services.ConfigurationFetcherDelegate;
import com.privotec.publishingsdk.services.LocationMgr;
import com.privotec.publishingsdk.services.LocationMgrAttributes;
import com.privotec.publishingsdk.services.LocationMgrInternal;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LocationMgrImpl implements LocationMgr, LocationMgrInternal, LocationInternalDelegate, ConfigurationFetcherDelegate {
	
	// =========================================================================================================================================================================
    // 
    // Constants.
    //
	// =========================================================================================================================================================================
	public final static String TAG = LocationMgrImpl.class.getSimpleName();
	/**
	 * The session start location, which is limited to one non-forced display per session.
	 */
	public final static String LOCATION_SESSION_START = "sessionStart";
	
	// =========================================================================================================================================================================
    // 
    // Types.
    //
    // =========================================================================================================================================================================
	private class LocationData {
		
		// =========================================================================================================================================================================
	    // 
	    // Members.
	    //
	    // =========================================================================================================================================================================
		// The source that show the location.
		public List<String> source;
		
		// The first session in which the location may be displayed.
		public int firstDisplayAtSession;
		
		// By what interval, should the app show an ad. The default is 1.
		public Integer showEveryXDisplays;
		
		// This is to save the number of reports this location has seen.
		public Integer reports;
		
		// True if we are currently counting reports for this location.
		public boolean reportCountLock;
		
		// True if reportLocation() was called - need to show ad later. false if is not waiting for ad to show.
		public boolean reported;
		
		// true if loaction is forced to show. force will disregard rules of monetization.
		public boolean force;
		
		// =========================================================================================================================================================================
	    // 
	    // Interface
	    //
	    // =========================================================================================================================================================================
		// Ctor.
		public LocationData(JSONArray source, int firstDisplayAtSession, int showEveryXDisplays, boolean force) {
			
			this.force = force;
			
			this.source = new ArrayList<String>();
			for (int i = 0; i < source.length(); ++i) {
				
				try {
					this.source.add(source.getString(i));
				} catch (JSONException e) {
					Log.e(TAG, "failed to parse source name for location, exception: " + e.getMessage());
				}
			}
			
			this.firstDisplayAtSession = firstDisplayAtSession;
			
			this.showEveryXDisplays = showEveryXDisplays;
			
			reports = 0;
			reportCountLock = false;
		}
		
		public String getSource() {
			
			// An empty list yields null. The HashMap lookup by null then finds no source, so the
			// location is never ready.
			return source.isEmpty() ? null : source.get(0);
		}
		
		public void removeSource() {
			
			// The last source is never removed, so after onShown walks the list, every later
			// display uses the final source.
			if (source.size() > 1) {
				source.remove(0);
			}
		}
	}
	
	// =========================================================================================================================================================================
    // 
    // Members.
    //
	// =========================================================================================================================================================================
	// Determines if LocationMgr is enable, when disable - isLocationReady() returns LOCATION_MGR_ATTR_NO_SOURCE for non forced locations.
	private boolean mEnable = true;
	
	/**
	 * Set by purchaseAd(). Nothing in this class clears it, and enable() is ignored while it is
	 * set.
	 */
	private boolean mPurchaseAd = false;
	
	// The SDK state.
	private boolean mIsPsdkReady = false;
	
	// Hold list of all of the sources available in the app.
	private Map<String, Source> mSources;
	
	// Hold list of all of the locations for the app, each location maps to its list of sources.
	private Map<String, LocationData> mLocations;
	
	// Hold reference to the app info interface.
	private PublishingSDKAppInfo mAppInfo;
	
	// The time interval between 2 locations, by showing ads.
	private List<Integer> mTimeIntervalSequence;
	
	// Used to advance the interval for each ad by sequence.
	private int mTimeIntervalSequenceIndex;
	
	// Keeps the last time a non forced location was closed.
	private long mLastDisplayTime;
	
	// Hold reference to banner services.
	private Banners mBanners;
	
	// True if banner was shown - needed to return banner at onClosed/onShowFailed
	private boolean mBannerIsShown;
	
	// Save attributes in order to notify onClosed/onShowFailed
	private long mAttributes;
	
	// Reference to the delegate for notifying events for the LocationMgr.
	private DelegateSyncMgr mDelegate;
	
	// Reference to the app life cycle mgr.
	private AppLifeCycleMgr mAppLifeCycleMgr;
	
	// Holds the session number when the session start popup was seen for the last time.
	private long mLastSessionStartSeenSessionNumber;
	
	// Get the remote configuration to allow it to control the LocationMgr.
	private ConfigurationFetcherHelper mConfigurationFetcher;
	
	/**
	 * True while the session start ready notification has not yet been delivered since it was last
	 * armed.
	 */
	private boolean mNotifyWhenSessionStartIsReady;
	
	/**
	 * Creation time. It is set to -1 once the session start cache time has been logged.
	 */
	private long mStartTime;
	
	// Will hold if one of the location was visible
	private boolean mIsLocationVisible;
	
	/**
	 * Copied from the closing source in onClosed.
	 */
	private boolean mIsClosedByBackButton = false;
	// =========================================================================================================================================================================
    // 
    // Interface
    //
    // =========================================================================================================================================================================
	private LocationMgrImpl(PublishingSDKAppInfo appInfo, Map<String, Object> configuration, AppLifeCycleMgr appLifeCycleMgr, DelegateSyncMgr delegate) {

		mAppInfo = appInfo;
		mDelegate = delegate;
		
		mBannerIsShown = false;
		mSources = new HashMap<String, Source>();
		mLocations = new HashMap<String, LocationData>();
		mTimeIntervalSequence = new ArrayList<Integer>();
		mAttributes = LocationMgrAttributes.LOCATION_MGR_ATTR_NO_SOURCE;
		mConfigurationFetcher = new ConfigurationFetcherHelper(configuration, "locationMgr", this);	
		mAppLifeCycleMgr = appLifeCycleMgr;
		mIsLocationVisible = false;
		mNotifyWhenSessionStartIsReady = true;
		
		mBanners = ServiceManager.instance().getBanners();
		
		mStartTime = Utils.now();
		
		// -1 marks "never displayed" for isLocationReady and for the session start check.
		mLastDisplayTime = -1;
		mLastSessionStartSeenSessionNumber = -1;
		
		// Add the none source.
		addSource("none", new None(mAppInfo));
		
		initConfiguration();
	}
	
	private void addSource(String name, Object o) {

		mSources.put(name, (Source)o);
		
		// Combine the promotion page with Chartboost when both exist.
		if (o instanceof PromotionPageImpl) {
			
			// This pairing happens only if "chartboost" was added before the promotion page. Both
			// entries are then replaced by PromotionPageChartboost wrappers, and the Chartboost
			// wrapper gets ppcb in place of this manager. The "chartboost" entry must be a
			// ChartboostImpl for the cast.
			Source chartBoost = mSources.get("chartboost");
			if (chartBoost != null) {
				
				PromotionPageChartboost ppcb = new PromotionPageChartboost(mAppInfo, (PromotionPageImpl)o, (ChartboostImpl)chartBoost, this);
				mSources.put(name, ppcb);
				mSources.put("chartboost", new PromotionPageChartboost(mAppInfo, null, (ChartboostImpl)chartBoost, ppcb));
			}
		}
	}
	
	private long getAttributes(String sourceName) {
		
		if (sourceName == null) {
			return LocationMgrAttributes.LOCATION_MGR_ATTR_NO_SOURCE;
		}
		
		if (sourceName.compareTo("appShelf") == 0) {
			return LocationMgrAttributes.LOCATION_MGR_ATTR_SOURCE_EXIST;
		} else if (sourceName.compareTo("chartboost") == 0) {
			return LocationMgrAttributes.LOCATION_MGR_ATTR_SOURCE_EXIST;
		} else if (sourceName.compareTo("interstitial") == 0) {
			// Only interstitial adds the playing-music flag. Any name not listed maps to no
			// source.
			return LocationMgrAttributes.LOCATION_MGR_ATTR_SOURCE_EXIST | LocationMgrAttributes.LOCATION_MGR_ATTR_PLAYING_MUSIC;
		} else if (sourceName.compareTo("promotionPage") == 0) {
			return LocationMgrAttributes.LOCATION_MGR_ATTR_SOURCE_EXIST;
		} else {
			return LocationMgrAttributes.LOCATION_MGR_ATTR_NO_SOURCE;
		}
	}
	
	private String getSourceName(Object o) {
		String res = null;
		
		if (o == null) {
			return res;
		}
		
		// These labels are for analytics only. Any other class gives null.
		String className = o.getClass().getSimpleName();
		
		if (className.compareTo("AppShelfServiceImpl") == 0) {
		
			res = "app shelf";
		} else if (className.compareTo("ChartboostImpl") == 0) {
		
			res = "CB";
		} else if (className.compareTo("InterstitialsImpl") == 0) {
		
			res = "inter";
		} else if (className.compareTo("PromotionPageImpl") == 0) {
		
			res = "TT campaign";
		}
		
		return res;
	}
	
	private void initConfiguration() {

		mTimeIntervalSequenceIndex = 0;
		mTimeIntervalSequence.clear();
		// Slot 0 is always 0, so the first non-forced show needs no wait; configured intervals
		// follow it, raised to at least 5. A configured [3, 20] gives [0, 5, 20].
		mTimeIntervalSequence.add(0);
		JSONArray ja = mConfigurationFetcher.getJSONArray("timeIntervalSequence");
		if (ja != null) {
			
			for (int i = 0; i < ja.length(); ++i) {

				try {
					int interval = ja.getInt(i);
					mTimeIntervalSequence.add(Math.max(interval, 5));
				} catch (JSONException e) {

					Log.e(TAG, "failed to parse timeIntervalSequence at index: " + i + e.getMessage());
				}
			}
		}
		
		// Size 1 means no configured interval parsed, so the default becomes [0, 15, 30].
		if (mTimeIntervalSequence.size() == 1) {
		
			// Add 15 and 30 only if list was empty.
			mTimeIntervalSequence.add(15);
			mTimeIntervalSequence.add(30);
		}
		
		// Load the source.
		JSONObject sources = mConfigurationFetcher.getJSONObject("sources");
		
		// Load location.
		JSONObject locations = mConfigurationFetcher.getJSONObject("locations");
		
		// When either object is missing, the whole reload is skipped, so the earlier location map
		// and source registrations stay in force.
		if (sources != null && locations != null) {

			// Initialize all of the sources.
			for (Map.Entry<String, Source> entry : mSources.entrySet()) {
				
				Source source = entry.getValue();
				
				source.clearLocations();
				
				// Reset the number of appearances in session.
				source.resetTotalNumOfAppearancesInSession();
				
				JSONObject jo = null;
				try {
					// A source with no entry here has already had its locations cleared and its
					// appearance count reset, but keeps its earlier firstDisplayAtSession and
					// numOfAppearancesInSession.
					jo = sources.getJSONObject(entry.getKey());
				} catch (JSONException e) {

					Log.e(TAG, "failed to parse source configuration, exception: " + e.getMessage());
				}
				
				if (jo != null) {
					
					// Parse the source first display at session.
					if (jo.has("firstDisplayAtSession")) {
						
						try {
							source.setFirstDisplayAtSession(jo.getInt("firstDisplayAtSession"));
						} catch (JSONException e) {

							Log.e(TAG, "failed to parse firstDisplayAtSession, exception: " + e.getMessage());
						}
					}
					
					// Parse the source num of appearances in session.
					if (jo.has("numOfAppearancesInSession")) {
						
						try {
							source.setConfiguredNumOfAppearancesInSession(jo.getInt("numOfAppearancesInSession"));
						} catch (JSONException e) {

							Log.e(TAG, "failed to parse numOfAppearancesInSession, exception: " + e.getMessage());
						}
					}
				}
			}
			
			// initialize all of the location to source mapping.
			mLocations.clear();
			
			// The key contains the location name.
			for (Iterator<String> i = locations.keys(); i.hasNext(); ) {
				
				String key;
				try {
					key = i.next();
					
					LocationData ld = mLocations.get(key);
					if (ld != null) {
						
						// Reset the report state uppon configuration load.
						ld.reported = false;
					}
					
					// Parse location configuration.
					JSONObject jo = locations.getJSONObject(key);
					
					int firstDisplayAtSession = 1;
					int showEveryXDisplays = 1;
					
					// Parse the location first display at session.
					if (jo.has("firstDisplayAtSession")) {
						
						try {
							firstDisplayAtSession = jo.getInt("firstDisplayAtSession");
							// showEveryXDisplays is read only when firstDisplayAtSession is
							// present. If it is missing, the exception comes after
							// firstDisplayAtSession was assigned, so that value stays and
							// showEveryXDisplays stays 1.
							showEveryXDisplays =  jo.getInt("showEveryXDisplays");
						} catch (JSONException e) {

							Log.e(TAG, "failed to parse firstDisplayAtSession, exception: " + e.getMessage());
						}
					}
					
					// Try and parse the source name for this location.
					JSONArray source = null;
					if (jo.has("source")) {
					
						try {
							source = jo.getJSONArray("source");
						} catch (JSONException e) {

							Log.e(TAG, "failed to parse source, exception: " + e.getMessage());
						}
					}
					
					boolean force = false;
					if (jo.has("forceShow")) {
						
						try {
							force = jo.getBoolean("forceShow");
						} catch (JSONException e) {

							Log.e(TAG, "failed to parse force, exception: " + e.getMessage());
						}
					}
					
					// Once parsed insert the information to the location object.
					if (source != null) {
					
						mLocations.put(key, new LocationData(source, firstDisplayAtSession, showEveryXDisplays, force));
						
						// Register the location with each of its sources.
						for (int sourceIndex = 0; sourceIndex < source.length(); ++sourceIndex) {

							try {
								
								// Locate the source by name.
								Source sourceObj = mSources.get(source.getString(sourceIndex));
								if (sourceObj != null) {
									
									sourceObj.setLocation(key);
								}
								
							} catch (JSONException e) {

								Log.e(TAG, "failed to parse source name for location, exception: " + e.getMessage());
							}
						}
					}
				} catch (JSONException e) {
					
					Log.e(TAG, "failed to parse location name, exception: " + e.getMessage());
				}
			}
		}
	}
	
	private void logAnalytics(String source, String destination, String eventName) {
		
		try {
			JSONObject params = new JSONObject();
			params.put(destination, eventName);
			ServiceManager.instance().getAnalytics().logEvent(3L, source, params, false);
		} catch (JSONException e) {
			
			e.printStackTrace();
		}
	}
	
	private void logSessionStartCacheTime(String eventName) {
		
		if (mStartTime > 0) {
		
			// Logged only once, because mStartTime is set to -1. Times above 120 fall into the
			// "120+" bucket. The bucket becomes the parameter key and the label its value, in the
			// order logAnalytics takes them.
			long time = Utils.now() - mStartTime;
			mStartTime = -1;
			logAnalytics(eventName, time <= 120 ? Long.toString(time) : "120+", "start session pop up cache - post launch");
		}
	}
	
	private void purchaseAd() {
		
		enable(false);
		mPurchaseAd = true;
	}
	
	// =========================================================================================================================================================================
    // 
    // LocationMgr.
    //
    // =========================================================================================================================================================================
	@Override
	public void enable(boolean enable) {
		
		// Once purchaseAd() has run, every later call is ignored, so the manager stays disabled.
		if (!mPurchaseAd) {
		
			mEnable = enable;
			
			// Propagate enable/disable state to all of the sources.
			for (Map.Entry<String, Source> entry : mSources.entrySet()) {

				// This includes the "none" source.
				Source source = entry.getValue();
				source.enable(mEnable);
			}
		}
	}
	
	@Override
	public boolean isClosedByBackButton() {
		
		return mIsClosedByBackButton;
	}
	
	@Override
	public boolean isLocationConfigured(String location) {

		boolean ret = false;
		
		// This ignores force and readiness, and only reports whether the location's current source
		// is enabled.
		if (mEnable) {
			
			LocationData ld = mLocations.get(location);
			if (ld != null) {
				
				Source source = mSources.get(ld.getSource());
				if (source != null) {
					ret = source.isEnabled();
				}
			}
		}
		
		return ret;
	}
	
	@Override
	public long isLocationReady(String location) {
		
		long ret = LocationMgrAttributes.LOCATION_MGR_ATTR_NO_SOURCE;
		
		// Try and find the requested location.
		LocationData ld = mLocations.get(location);
		if (ld == null) {
			
			Log.d(TAG, "isLocationReady: location is not ready because no source is configured to location: " + location);
			
			return ret;
		}
		
		// force location will disregard monetization rules.
		boolean force = ld.force;
		if (!mIsPsdkReady && !force) {
			
			Log.d(TAG, "isLocationReady: location " + location + " is not ready because psdk is not ready");
			
			// Every not-ready outcome clears the pending report for this location.
			ld.reported = false;
			
			return ret;
		}
		
		if (!mEnable && !force) {
			
			Log.d(TAG, "isLocationReady: location " + location + " is not ready because LocationMgr is disable");

			ld.reported = false;
			
			return ret;
		}
		
		// Check if we need to ignore this request because session start was already seen in this session.
		boolean isSessionStart = location.compareTo(LOCATION_SESSION_START) == 0;
		// This number is recorded only after a successful show of sessionStart, so a non-forced
		// sessionStart is ready at most once per session.
		boolean sessionStartReportedSeen = mLastSessionStartSeenSessionNumber == ServiceManager.instance().getAppLifeCycleMgr().getSessionNumber();
		if (sessionStartReportedSeen && isSessionStart && !force) {
			
			Log.d(TAG, "isLocationReady: location sessionStart is not ready because it was already was ready once in this session");
			
			ld.reported = false;
			
			return ret;
		}
		
		if (mTimeIntervalSequence.size() == 0) {
			
			ld.reported = false;
			
			return ret;
		}
		
		long timePassSinceLastPopupDisplay = 0;
		// -1 means no non-forced location has closed yet, and the interval check below is skipped.
		if (mLastDisplayTime == -1) {
			Log.d(TAG, "isLocationReady: timePassSinceLastPopupDisaply: was not displayed yet");
		} else {
			timePassSinceLastPopupDisplay = Utils.now() - mLastDisplayTime;
			Log.d(TAG, "isLocationReady: timePassSinceLastPopupDisaply: " + timePassSinceLastPopupDisplay);
		}
		
		int intervalBetweenPopups = mTimeIntervalSequence.get(mTimeIntervalSequenceIndex);
		Log.d(TAG, "isLocationReady: intervalBetweenPopups: " + intervalBetweenPopups);
		
		if (timePassSinceLastPopupDisplay < intervalBetweenPopups && !force && (mLastDisplayTime != -1)) {
			
			Log.d(TAG, "isLocationReady: location is not ready because the time pass since last popup is: " + timePassSinceLastPopupDisplay + ", and the interval is: " + intervalBetweenPopups);

			ld.reported = false;
			
			return ret;
		}
		
		// check if the location should not be displayed indifferent of the source and whatever else.
		long sessionNumber = mAppLifeCycleMgr.getSessionNumber();
		if (sessionNumber < ld.firstDisplayAtSession && !force) {
			
			Log.d(TAG, "isLocationReady: location is not ready location: " + location + ", because session number is: " + sessionNumber + ", and location's firstDisplayAtSession: " + ld.firstDisplayAtSession);
			
			ld.reported = false;
			ret = LocationMgrAttributes.LOCATION_MGR_ATTR_NO_SOURCE;
			return ret;
		}
		
		// Get the source for the requested location.
		Source source = mSources.get(ld.getSource());
		if (source == null) {
			
			Log.d(TAG, "isLocationReady: location is not ready because no source is configured to location: " + location);
			
			ld.reported = false;
			ret = LocationMgrAttributes.LOCATION_MGR_ATTR_NO_SOURCE;
			return ret;
		}
		
		// check if the source should not be displayed by its firstDisplayAtSession and numOfAppearancesInSession.
		if (sessionNumber < source.getFirstDisplayAtSession() && !force) {
			
			Log.d(TAG, "isLocationReady: location is not ready location: " + location + ", because session number is: " + sessionNumber + ", and source's firstDisplayAtSession: " + source.getFirstDisplayAtSession());
			
			ld.reported = false;
			ret = LocationMgrAttributes.LOCATION_MGR_ATTR_NO_SOURCE;
			return ret;
		} else if (source.getConfiguredNumOfAppearancesInSession() <= source.getTotalNumOfAppearancesInSession() && !force) {
			
			Log.d(TAG, "isLocationReady: location is not ready location: " + location + ", because configuredNumOfAppearancesInSession is: " + source.getConfiguredNumOfAppearancesInSession() + ", and totalNumOfAppearancesInSession: " + source.getTotalNumOfAppearancesInSession());
			
			ld.reported = false;
			ret = LocationMgrAttributes.LOCATION_MGR_ATTR_NO_SOURCE;
			return ret;
		}
		
		// When the source is ready, return the attributes of the source.
		if (source.isLocationReady(location)) {
			
			ret = getAttributes(ld.getSource());
		} else {
			
			Log.d(TAG, "isLocationReady: location is not ready because no source is configured to location: " + location);
			
			ld.reported = false;
		}
		
		return ret;
	}
	
	@Override
	public boolean isViewVisible() {
		
		return mIsLocationVisible;
	}

	@Override
	public void onClicked(String location, Object source) {

		// Trigger click when the source is clicked.
		
		// Try and find the requested location.
		LocationData ld = mLocations.get(location);
		// Clicks on forced or unknown locations are not logged.
		if (ld == null || ld.force) {
			return;
		} 
		
		logAnalytics(getSourceName(source), location, "Location Manager Pop Ups - Click");
	}
	
	@Override
	public void onClosed(String location, Object src) {

		Source source = null;
	
		if (src instanceof Source) {
			
			source = (Source)src;
		}

		if (source != null) {
			mIsClosedByBackButton = source.isClosedByBackButton();
		}
		
		mIsLocationVisible = false;
		
		// Restore the banner if it was hidden when the location was shown.
		if (mBannerIsShown) {
			mBanners.show();
		}
		
		//Check if its force location
		LocationData ld = mLocations.get(location);
		if (ld != null) {
			if (!ld.force) {
				// Only non-forced closes restart the interval timer, so forced locations never
				// delay the next popup.
				mLastDisplayTime = Utils.now();
			}
		} 

		mDelegate.onClosed(location, mAttributes);
		// The delegate gets the attributes saved by show() before they are reset.
		mAttributes = LocationMgrAttributes.LOCATION_MGR_ATTR_NO_SOURCE;
		
		if (ld != null) {
			
			// Dispatch to the source implementation of the location.
			final Source locationSource = mSources.get(ld.getSource());
			if (locationSource != null) {
				
				if (locationSource.isLocationReady(location)) {
					
					onLocationLoaded(location, locationSource);
				}
			}
		}
	}
	
	@Override
	public void onConfigurationFetched(boolean result) {
		
		initConfiguration();
		
		// Upadetd enable/disable state.
		enable(mConfigurationFetcher.getBool("enable", true));
		
		for (Map.Entry<String, Source> entry : mSources.entrySet()) {

			Source source = entry.getValue();
			
			// The first ready source ends the loop with the flag cleared. HashMap order decides
			// which source's attributes are reported. When none is ready, the flag is re-armed for
			// onLocationLoaded.
			if (mEnable && mNotifyWhenSessionStartIsReady && source.isLocationReady(LOCATION_SESSION_START)) {
												
				logSessionStartCacheTime(entry.getKey());
				
				mNotifyWhenSessionStartIsReady = false;
				
				mDelegate.onLocationLoaded(LOCATION_SESSION_START, getAttributes(entry.getKey()));
				
				return;
			}
		}
		
		mNotifyWhenSessionStartIsReady = true;
	}

	@Override
	public void onLocationFailed(String location, PublishingSDKErrors psdkError, Object o) {

		Log.d(TAG, "onLocationFailed " + location);
		
		// If the requested location is not invalid drop it.
		LocationData ld = mLocations.get(location);
		if (ld != null) {

			// Only handle notifications from the current source of the location, or when it is ready.
			final Source source = mSources.get(ld.getSource());
			// Identity check: o must be the exact object stored in mSources. Since addSource may
			// store a wrapper, o can differ from the object that raised the event.
			if (source != null && ((source == o) || (source.isLocationReady(location)))) {
				
				boolean isSessionStart = location != null && location.compareTo(LOCATION_SESSION_START) == 0;
				if (isSessionStart) {
					
					// Wakes one thread waiting on this instance for the session start outcome. The
					// delegate is not told of a session start failure.
					synchronized (this) {
						
						notify();
					}
				} else {
				
					mDelegate.onLocationFailed(location, psdkError);
				}
			}
		}
	}
	
	@Override
	public void onLocationLoaded(String location, Object o) {

		Log.d(TAG, "onLocationLoaded " + location);
		
		// If the requested location is not invalid drop it.
		LocationData ld = mLocations.get(location);
		if (ld != null) {
			
			// Only handle notifications from the current source of the location, or when it is ready.
			final Source source = mSources.get(ld.getSource());
			if (source != null && ((source == o) || (source.isLocationReady(location)))) {
				
				boolean isSessionStart = location != null && location.compareTo(LOCATION_SESSION_START) == 0;
				
				// A session start load is passed on only while armed. Arming happens in the
				// constructor and in onConfigurationFetched, so one notification goes out per
				// arming.
				if (!isSessionStart || mNotifyWhenSessionStartIsReady) {
					
					// Report the session start only once until it is re-armed.
						if (isSessionStart) {
							
								logSessionStartCacheTime(getSourceName(o));
								
								mNotifyWhenSessionStartIsReady = false;
						
								synchronized (this) {
									
									notify();
								}
					}
						
					mDelegate.onLocationLoaded(location, getAttributes(ld.getSource()));
				}
			}
		}
	}
	
	@Override
	public void onPsdkNotReady() {
		
		mIsPsdkReady = false;
	}

	@Override
	public void onPsdkReady() {
		
		mIsPsdkReady = true;
	}

	@Override
	public void onShowFailed(String location, Object source) {
		
		// Restore the banner if it was hidden when the location was shown.
		if (mBannerIsShown) {
			mBanners.show();
		}
		
		mIsLocationVisible = false;
		
		mDelegate.onShowFailed(location, mAttributes);
		mAttributes = LocationMgrAttributes.LOCATION_MGR_ATTR_NO_SOURCE;
	}
	
	@Override
	public void onShown(String location, Object source) {

		LocationData ld = mLocations.get(location);

		// No force
		if (ld != null) {

			if (!ld.force) {

				ld.reportCountLock = true;

				// Remove the top source in order to force getting the next available source from the next time.
				ld.removeSource();
			}
		}

		// Notify the animation end for every source except the app shelf.
		if (source != null) {
			// The check is on the exact simple class name, so a wrapper or subclass of the app
			// shelf still triggers the animation callback.
			if (source.getClass().getSimpleName().compareTo("AppShelfServiceImpl") != 0) {

				mDelegate.onStartAnimationEnded();
			}
		}

		mDelegate.onShown(location, mAttributes);
	}
	
	@Override
    public void reportLocation(String location) {
        
        LocationData ld = mLocations.get(location);
        if (ld != null) {

			if (!ld.force) {

				Log.v(TAG, "reportLocation called for location - " + location);

				ld.reported = true;

				// A location that has not been shown since the last release does not count
				// reports.
				if (ld.reportCountLock) {

					// Count the reports, the lock is released every showEveryXDisplays reports.
					++ld.reports;

					// The lock is set in onShown and released once the report count reaches a
					// multiple of showEveryXDisplays. With 3, reports 1 and 2 keep it and report 3
					// releases it.
					ld.reportCountLock = (ld.reports % ld.showEveryXDisplays) == 0 ? false : true;

					Log.v(TAG, "counting report for location - " + location + ". num of reports - " + ld.reports + ". "
							+ ((ld.reportCountLock) ? "will show on next display." : "will NOT show on next display."));
				}
			}
        }
    }
	
	@Override
	public long show(String location) {
		
		long attr = LocationMgrAttributes.LOCATION_MGR_ATTR_NO_SOURCE;
		
		// If the requested location is not invalid drop it.
		LocationData ld = mLocations.get(location);
		if (ld == null) {
			return attr;
		}
		
		if (ServiceManager.instance().getRewardedAdsService() != null)
		{
			if (ServiceManager.instance().getRewardedAdsService().isAdPlaying())
			{
				Log.d(TAG, "show: location " + location + " cant be shown because RV is playing");
				return attr;
			}
		}
		
		if (mIsLocationVisible) {
			
			Log.d(TAG, "show: location " + location + " cant be shown because one of the location is allready in view");
			
			return attr;
		}
		
		// The order matters: a playing rewarded ad or a visible location blocks the show before
		// any readiness rule is evaluated.
		attr = isLocationReady(location);
		if (attr == LocationMgrAttributes.LOCATION_MGR_ATTR_NO_SOURCE) {
			
			return attr;
		}
		
		// Get the source for the requested location.
		Source source = mSources.get(ld.getSource());
		
		if (source != null && source.show(location)) {
			
			if (location != null && location.compareTo(LOCATION_SESSION_START) == 0) {
				
				mLastSessionStartSeenSessionNumber = ServiceManager.instance().getAppLifeCycleMgr().getSessionNumber();				
			}
			
			if (mBanners != null) {
				
				// mBannerIsShown records whether the banner was up, so onClosed and onShowFailed
				// show it again only in that case.
				mBannerIsShown = mBanners.isShown();
				if (mBannerIsShown) {
					mBanners.hide();
				}
			}
			mIsLocationVisible = true;
			
			// Increment totalNumOfAppearancesInSession only when source successfully executes it's location.
			// Dont count the forced locations.
			if (!ld.force) {
				
				source.incrementTotalNumOfAppearancesInSession();
				
				// Advance the index in the sequence (if not reached the end).
				if (mTimeIntervalSequence.size() > mTimeIntervalSequenceIndex + 1) {
					++mTimeIntervalSequenceIndex;
				}
			}
			
			mAttributes = getAttributes(ld.getSource());
			
			attr = mAttributes;
		} else {
			
			attr = LocationMgrAttributes.LOCATION_MGR_ATTR_NO_SOURCE;
		}
		
		return attr;
	}
}
