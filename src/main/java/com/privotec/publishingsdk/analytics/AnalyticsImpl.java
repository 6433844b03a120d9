/*
 * Sends analytics calls to agents that are created by reflection from three fixed class names and
 * kept in one shared set, at most one agent per class name. The constructor reads shared settings
 * and calls configure. For each service, configure hands that service's config map to manageAgent,
 * which creates, reconfigures or removes the matching agent. Each fetched configuration reruns
 * configure and then starts a new session on every agent. Event calls choose agents by a bit mask:
 * 1 Flurry, 2 TT analytics, 4 DeltaDNA. Lifecycle callbacks go to every agent in the set.
 */
package com.privotec.publishingsdk.analytics;

import android.text.TextUtils;
import android.util.Log;

import com.privotec.publishingsdk.core.Analytics;
import com.privotec.publishingsdk.core.AnalyticsExt;
import com.privotec.publishingsdk.core.AppLifeCycleDelegate;
import com.privotec.publishingsdk.core.AppLifeCycleResumeState;
import com.privotec.publishingsdk.core.Language;
import com.privotec.publishingsdk.core.PublishingSDKAppInfo;
import com.privotec.publishingsdk.core.ServiceManager;
import com.privotec.publishingsdk.core.utils.ConfigurationFetcherHelper;
import com.privotec.publishingsdk.services.AnalyticsAgents;
import com.privotec.publishingsdk.services.AnalyticsDelegate;
import com.privotec.publishingsdk.services.ConfigurationFetcherDelegate;

import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

import org.json.JSONException;
import org.json.JSONObject;

public class AnalyticsImpl extends AppLifeCycleDelegate implements Analytics, AnalyticsExt, ConfigurationFetcherDelegate, Language
{
	public final static String 						TAG = AnalyticsImpl.class.getSimpleName();
	protected final String 							PSDK_SERVICE_PARAM_FLURRY = "flurry";
	protected final String 							PSDK_SERVICE_PARAM_TTANALYTICS = "ttAnalytics";	
	protected final String 							PSDK_SERVICE_PARAM_DELTADNA = "deltaDna";
	protected final String 							PSDK_SERVICE_PARAM_GEO_CODE = "geoCode";
	/**
	 * A "key" entry holding an empty string disables the agent for that service, as checked in
	 * manageAgent.
	 */
	protected final String 							PSDK_SERVICE_PARAM_AGENT_KEY = "key";
	protected final String							PSDK_SERVICE_PARAM_DDNA_ENGAGEURL = "engageUrl";
	protected final String							PSDK_SERVICE_PARAM_DDNA_COLLECTURL = "collectUrl";
		
	public final static String         				CONFIG_ANALYTICS = "analytics";
			
	/**
	 * These names are used both to load agents with Class.forName and to find existing agents by
	 * exact getClass().getName() match, so an instance of a subclass would not be found by these
	 * names.
	 */
	protected final String 							PSDK_CLS_NAME_FLURRY = "com.privotec.publishingsdk.analyticsagents.flurryanalytics.FlurryTTAgent";
	protected final String 							PSDK_CLS_NAME_TT_ANALYTICS = "com.privotec.publishingsdk.analyticsagents.ttanalytics.TTAnalyticsAgent";
	protected final String 							PSDK_CLS_NAME_DELTA_DNA = "com.privotec.publishingsdk.analyticsagents.deltadnaanalytics.DeltaDNAAgent";

	
	protected PublishingSDKAppInfo                  mAppInfo;
	protected boolean								mFirstSessionAfterInstall;
	protected String								mPsdkLanguage;
	protected String 								mStore;
	protected String 								mGamePlatformVersion;
	/**
	 * Read by event calls and lifecycle callbacks, and written by configure and by the background
	 * thread in destroyTTAnalytics. A copy-on-write set lets iteration run while another thread
	 * removes an element.
	 */
	protected Set<AnalyticsAgents>       			mAnalyticsAgents;
	protected ConfigurationFetcherHelper			mConfigurationFetcher;
	protected AnalyticsDelegate						mDelegate;
	
	protected AnalyticsImpl (PublishingSDKAppInfo appInfo, Map<String, Object> configuration, AnalyticsDelegate delegate)
	{
		mAppInfo = appInfo;
		mConfigurationFetcher = new ConfigurationFetcherHelper(configuration, CONFIG_ANALYTICS, this);
		mStore = mConfigurationFetcher.getString("store");
		mGamePlatformVersion = mConfigurationFetcher.getString("gamePlatformVersion");
		mPsdkLanguage = mConfigurationFetcher.getString("psdkLang");
		// Defaults to false when absent, and is passed on only in the DeltaDNA service map.
		mFirstSessionAfterInstall = mConfigurationFetcher.getBool("isFirstSessionAfterInstall", false);
		mAnalyticsAgents = new CopyOnWriteArraySet<AnalyticsAgents>();
		mDelegate = delegate;
		// Must run after the fields above are set, because configure copies store, version,
		// language and the first-session flag into the service maps.
		configure();
	}
	
    /**
     * Linear scan by exact runtime class name, returning the first match, or null when no agent of
     * that class is in the set.
     */
    private AnalyticsAgents getAgent(String agentName) 
    {
		 Iterator<AnalyticsAgents> i = mAnalyticsAgents.iterator();
         while (i.hasNext()) 
         {
        	 AnalyticsAgents element = i.next();
        	 if (element.getClass().getName().compareTo(agentName) == 0)
        	 {
        		 return element;
        	 }
         }		
         
         return null;
    }
	
    /**
     * Maps an agent class name back to its configuration key, and returns null for any other name.
     */
    private String getServiceName(String agentName)
    {    	
    	if (agentName.compareTo(PSDK_CLS_NAME_TT_ANALYTICS) == 0)
    	{
    		return PSDK_SERVICE_PARAM_TTANALYTICS;
    	}
    	else if (agentName.compareTo(PSDK_CLS_NAME_DELTA_DNA) == 0)
    	{
    		return PSDK_SERVICE_PARAM_DELTADNA;
    	}
    	else if (agentName.compareTo(PSDK_CLS_NAME_FLURRY) == 0)
    	{
    		return PSDK_SERVICE_PARAM_FLURRY;
    	}
    	else
    	{
    		return null;
    	}
    }
    
	/**
	 * Uses the same exact class-name match as getAgent, but returns a boolean.
	 */
	protected boolean agentExists(String agentClassName)
	{
		for (AnalyticsAgents element : mAnalyticsAgents) 
		{
			if (element.getClass().getName().compareTo(agentClassName) == 0)
			{
				return true;
			}
		}
		
		return false;
	}
	
	/**
	 * Services are processed in this order: Flurry, TT analytics, DeltaDNA. A null map (service
	 * missing) leaves any current agent alone, while an empty map removes it, as decided in
	 * manageAgent.
	 */
	protected void configure()
	{
		Map<String, Object> service;
		String key;

		service = mConfigurationFetcher.getMap(PSDK_SERVICE_PARAM_FLURRY);
		manageAgent(service, PSDK_CLS_NAME_FLURRY);

		service = mConfigurationFetcher.getMap(PSDK_SERVICE_PARAM_TTANALYTICS);
		// Extra fields are added only to non-empty maps, so an empty map still means "remove the
		// agent".
		if (service != null && (!service.isEmpty()))
		{
			service.put("store", mStore);
			service.put("gamePlatformVersion", mGamePlatformVersion);
			service.put("psdkLang", mPsdkLanguage);
			key = mConfigurationFetcher.getString(PSDK_SERVICE_PARAM_GEO_CODE);
			// A missing geo code is sent as UNKNOWN instead of being left out.
			service.put(PSDK_SERVICE_PARAM_GEO_CODE, key == null? "UNKNOWN" : key);
		}		
		manageAgent(service, PSDK_CLS_NAME_TT_ANALYTICS);

		service = mConfigurationFetcher.getMap(PSDK_SERVICE_PARAM_DELTADNA);
		if (service != null && (!service.isEmpty()))
		{
			service.put("isFirstSessionAfterInstall", mFirstSessionAfterInstall);
			service.put("gamePlatformVersion", mGamePlatformVersion);
		}

		manageAgent(service, PSDK_CLS_NAME_DELTA_DNA);
	}
	
	/**
	 * Flushes pending records with syncSendRecords on a new thread and only then takes the agent
	 * out of the set. Until that thread finishes, the agent stays in the set and still receives
	 * events, lifecycle callbacks and startNewSession.
	 */
	protected void destroyTTAnalytics(final AnalyticsAgents element)
	{
		new Thread(new Runnable()
		{
			
			@Override
			public void run() 
			{
				element.syncSendRecords();
				mAnalyticsAgents.remove(element);
			}
		}).start();
	}
	
	/**
	 * Accepts a JSONObject or a Map. Any other type, including null, is logged as an error and
	 * replaced by an empty JSONObject. Unlike logEvent, there is no flag mask here: every agent in
	 * the set is asked to end the timed event.
	 */
	@Override
	public void endLogEvent(String eventName, Object parameters)
	{
    	if (!(parameters instanceof JSONObject) && !(parameters instanceof java.util.Map))
    	{
			Log.e(TAG, "params recieved in endLogEvent are niether a json object or a map - will not include params for this event.");
			parameters = new JSONObject();
    	}
    	
    	if (parameters instanceof JSONObject)
    	{
			// Holds the simple class names of agents that reported success; it is used only for
			// the verbose log lines.
			ArrayList<String> listOfLoganalytics = new ArrayList<String>();
			for (AnalyticsAgents element : mAnalyticsAgents) 
			{
				if (element.endTimedEvent(eventName, (JSONObject)parameters) == true)
				{
					listOfLoganalytics.add(element.getClass().getSimpleName());
				}
			}

			if (listOfLoganalytics.isEmpty() == false)
			{
				Log.v(TAG, "endTimedEvent: " + eventName);
				logParams((JSONObject) parameters);
				Log.v(TAG, "Log: " + eventName + " sent to: " + TextUtils.join(", ", listOfLoganalytics.toArray()));
			}
    	}
    	else if (parameters instanceof java.util.Map)
    	{
    		// The converted value is a JSONObject, so the recursive call takes the first branch
    		// and recurses only once.
    		endLogEvent(eventName, new JSONObject((java.util.Map<?, ?>)parameters));
    	}

	}
	
	@Override
	public String getCustomerUserId()
	{
        // Only the DeltaDNA agent supplies a customer user id, so this returns null when that
        // agent is not configured.
        AnalyticsAgents element = getAgent(PSDK_CLS_NAME_DELTA_DNA);
        if (element != null)
        {
        	return element.getCustomerUserId();
        }
        
        return null;
	}
	
	@Override
	public String getFlurryAPIKey()
	{
        AnalyticsAgents element = getAgent(PSDK_CLS_NAME_FLURRY);
        if (element != null)
        {
        	return element.getFlurryAPIKey();
        }
        
        return null;
	}
	
	@Override
	public boolean isFlurrySessionActive()
	{
        // Returns false when no Flurry agent exists, and the same applies to getFlurryAPIKey,
        // which returns null.
        AnalyticsAgents element = getAgent(PSDK_CLS_NAME_FLURRY);
        if (element != null)
        {
        	return element.isFlurrySessionActive();
        }
        
        return false;
	}
	
	@Override
	public void logComplexEvent(String eventName, JSONObject parameters)
	{
		// DeltaDNA only
		logEvent(4L, eventName, parameters, false);
	}

	/**
	 * agentFlags is a mask that can combine bits: 1 Flurry, 4 DeltaDNA, 2 TT analytics. Agents are
	 * called in that order whatever the bits are, and a selected agent that is not configured is
	 * skipped silently. For example, mask 3 reaches Flurry and then TT analytics, and mask 5
	 * reaches Flurry and then DeltaDNA.
	 */
	@Override
	public void logEvent(long  agentFlags, String eventName, JSONObject parameters, boolean sendRecordsHint)
	{
		ArrayList<String> listOfLoganalytics = new ArrayList<String>();
		
		// Flurry
		if ((agentFlags & 1L) == 1L)
		{
	        // Flurry gets parameters exactly as passed, possibly null, because the empty-object
	        // replacement happens only in the later branches.
	        AnalyticsAgents element = getAgent(PSDK_CLS_NAME_FLURRY);
			if (element != null)
			{
				if (element.logEvent(eventName, parameters,  sendRecordsHint) == true)
				{
					listOfLoganalytics.add(element.getClass().getSimpleName());
				}
			}
		}
		
		// DeltaDNA
		if ((agentFlags & 4L) == 4L)
		{
			AnalyticsAgents element = getAgent(PSDK_CLS_NAME_DELTA_DNA);
			if (element != null)
			{
				// A null is replaced once here, and the same empty object is then reused by the TT
				// analytics branch and by logParams. For example, mask 6 with null sends one
				// shared empty object to both agents.
				if (parameters == null)
				{
					parameters = new JSONObject();
				}

				if (element.logEvent(eventName, parameters, sendRecordsHint) == true)
				{
					listOfLoganalytics.add(element.getClass().getSimpleName());
				}
			}
		}
		
		// TT analytics
		if ((agentFlags & 2L) == 2L)
		{
			AnalyticsAgents element = getAgent(PSDK_CLS_NAME_TT_ANALYTICS);
			if (element != null)
			{
				if (parameters == null)
				{
					parameters = new JSONObject();
				}
				if (element.logEvent(eventName, parameters, sendRecordsHint) == true)
				{
					listOfLoganalytics.add(element.getClass().getSimpleName());
				}
			}
		}
		
		// Logging happens only when at least one agent accepted the event. If only Flurry ran with
		// null parameters, logParams does nothing.
		if (listOfLoganalytics.isEmpty() == false)
		{
			Log.v(TAG, "logEvent: " + eventName);
			logParams(parameters);
			Log.v(TAG, "Log: " + eventName + " sent to: " + TextUtils.join(", ", listOfLoganalytics.toArray()));
		}

	}
	
	/**
	 * Converts the string map and uses mask 3, so DeltaDNA never receives events sent through this
	 * overload.
	 */
	@Override
	public void logEvent(String eventName, Map<String, String> parameters, boolean sendRecordsHint)
	{
		// Flurry and TT analytics
		logEvent(3L, eventName, new JSONObject(parameters), sendRecordsHint);
	}

	/**
	 * Builds one verbose line in the form "key: value, key: value". lastKey counts the keys
	 * visited so that the separator is left out after the last one. For example, with three keys a
	 * comma follows keys 0 and 1 only. A key whose getString call throws is skipped but still
	 * counted.
	 */
	protected void logParams(JSONObject parameters)
	{
		if (parameters != null)
		{
			String logMsg = "";
			
			Iterator<String> i = parameters.keys();
			int lastKey = 0;
			while (i.hasNext())
			{
				try 
				{
					String key = i.next();
					logMsg += key + ": " + parameters.getString(key);
					
					if (lastKey < parameters.length()-1)
					{
						logMsg += ", ";
					}
				}
				catch (JSONException e) {
					e.printStackTrace();
				}
				lastKey++;
			}
			Log.v(TAG, logMsg);
		}
	}
	
	/**
	 * Decides what happens for one service. A null map does nothing. An empty map, an empty-string
	 * key, or (DeltaDNA only) an empty engage or collect URL removes any existing agent and stops.
	 * Otherwise an existing agent is reconfigured and a missing one is built. A key or URL that is
	 * absent or not a string does not disable the agent.
	 */
	protected void manageAgent(Map<String, Object> service, String agentName)
	{
		if (service == null)
		{
			return;
		}
		
		boolean agentExists = agentExists(agentName);
		if (service.isEmpty())
		{
			if (agentExists)
			{
				removeAgent(agentName);
			}
			return;
		}

		Object key =  service.get(PSDK_SERVICE_PARAM_AGENT_KEY);
		if (key != null && (key instanceof String) && ((String)key).isEmpty())
		{
			if (agentExists)
			{
				removeAgent(agentName);
			}
			return;
		}
		
		if (agentName.equals(PSDK_CLS_NAME_DELTA_DNA))
		{
			Object engageUrl = service.get(PSDK_SERVICE_PARAM_DDNA_ENGAGEURL);
			Object collectUrl = service.get(PSDK_SERVICE_PARAM_DDNA_COLLECTURL);
			boolean isEngageUrlEmpty = (engageUrl != null && (engageUrl instanceof String) && ((String)engageUrl).isEmpty());
			boolean isCollectUrlEmpty = (collectUrl != null && (collectUrl instanceof String) && ((String)collectUrl).isEmpty());
			
			if (isEngageUrlEmpty || isCollectUrlEmpty)
			{
				if (agentExists)
				{
					removeAgent(agentName);
				}				
				return;
			}
		}
		
		
		// An existing agent is reconfigured through onConfigurationFetched rather than rebuilt, so
		// the same instance stays in the set across fetches.
		if (agentExists)
		{
			(getAgent(agentName)).onConfigurationFetched(service);
		}
		else
		{
			AnalyticsAgents analyticsAgent = null;
	
			try 
			{
				// Any reflection failure below, including an exception thrown by the agent's
				// constructor (wrapped as InvocationTargetException), is only logged and leaves
				// analyticsAgent null.
				Class<?> agentClass = Class.forName(agentName);
				// The DeltaDNA constructor also takes the delegate. The other agents take only the
				// app info and the service map.
				if (agentName.compareTo(PSDK_CLS_NAME_DELTA_DNA) == 0)
				{
					analyticsAgent = (AnalyticsAgents)agentClass.getConstructor(new Class<?>[] {PublishingSDKAppInfo.class, Map.class, AnalyticsDelegate.class}).
							newInstance(new Object[] {mAppInfo, service, mDelegate});
				}
				else
				{
					analyticsAgent = (AnalyticsAgents)agentClass.getConstructor(new Class<?>[] {PublishingSDKAppInfo.class, Map.class}).
							newInstance(new Object[] {mAppInfo, service});
				}
			} 
			catch (ClassNotFoundException e) 
			{
				Log.e(TAG, "failed to create class " + agentName + ". Exception - " + e.toString());
			} 
			catch (NoSuchMethodException e) 
			{
				Log.e(TAG, "failed to create class " + agentName + ". Exception - " + e.toString());
			} 
			catch (InstantiationException e) 
			{
				Log.e(TAG, "failed to create class " + agentName + ". Exception - " + e.toString());
			} 
			catch (IllegalAccessException e) 
			{
				Log.e(TAG, "failed to create class " + agentName + ". Exception - " + e.toString());
			} 
			catch (IllegalArgumentException e) 
			{
				Log.e(TAG, "failed to create class " + agentName + ". Exception - " + e.toString());
			} 
			catch (InvocationTargetException e) 
			{
				Log.e(TAG, "failed to create class " + agentName + ". Exception - " + e.toString());
			}
			
			// Null after any caught failure, so the set is left unchanged and later calls simply
			// find no agent of this class.
			if (analyticsAgent  != null)
			{
				mAnalyticsAgents.add(analyticsAgent );
			}
		}

	}
	
	@Override
	public void onConfigurationFetched(boolean success) 
	{
		// configure runs first so that agents created from the new configuration also get
		// startNewSession.
		configure();
		startNewSession();
	}
	
	/**
	 * Each lifecycle callback goes to every agent currently in the set, in insertion order.
	 */
	@Override
	public void onPaused() 
	{
		for (AnalyticsAgents element : mAnalyticsAgents) 
		{
			element.onPaused();
		}		
	}
    
    @Override
	public void onResume(AppLifeCycleResumeState state) 
	{

		for (AnalyticsAgents element : mAnalyticsAgents) 
		{
			element.onResume(state);
		}
		
	}
    
    @Override
	public void onStart() 
	{
		for (AnalyticsAgents element : mAnalyticsAgents) 
		{
			element.onStart();
		}
	}
    
    @Override
	public void onStop() 
    {
		for (AnalyticsAgents element : mAnalyticsAgents) 
		{
			element.onStop();
		}
	}
	
	/**
	 * TT analytics agents are handed to destroyTTAnalytics, which flushes and then removes them
	 * asynchronously. Other matching agents are collected first and removed after the loop.
	 */
	protected void removeAgent(String agentClassName)
	{
		ArrayList<AnalyticsAgents> agentsListToRemove = new ArrayList<AnalyticsAgents>();
		for (AnalyticsAgents element : mAnalyticsAgents) 
		{
			String name = element.getClass().getName();
			if (name.compareTo(agentClassName) == 0)
			{
				if (name.compareTo(PSDK_CLS_NAME_TT_ANALYTICS) == 0)
				{
					destroyTTAnalytics(element);
				}
				else
				{
					agentsListToRemove.add(element);
				}
			}
		}	
		
		for (AnalyticsAgents element : agentsListToRemove) 
		{
			mAnalyticsAgents.remove(element);
		}
	}
	
	/**
	 * Sends the purchase to Flurry and TT analytics with mask 3, then to the service returned by
	 * getAppsFlyer() if there is one. A JSONException from put skips both reports.
	 */
	@Override
	public void reportPurchase(String amount, String currency, String productId) 
	{
		JSONObject payload = null;
		try 
		{
			payload = new JSONObject();
			payload.put("Purchase sum", amount);
			payload.put("Currency code", currency);
			payload.put("Product ID", productId);
			// Flurry and TT analytics
			logEvent(3L, "reportPurchase", payload, false);

			if(ServiceManager.instance().getAppsFlyer() != null)
				ServiceManager.instance().getAppsFlyer().reportPurchase(amount, currency);
		}
		catch (JSONException e)
		{
			Log.e(TAG, "report purchase failed. Exception - " + e.getMessage());
		}

	}
	
	@Override
	public boolean requestEngagement(String decision, JSONObject payload) 
	{
        // Only the DeltaDNA agent handles engagement requests; returns false when that agent is
        // absent.
        AnalyticsAgents element = getAgent(PSDK_CLS_NAME_DELTA_DNA);
        if (element != null)
        {
        	return element.requestEngagement(decision, payload);
        }
        
        return false;
	}
	
	/**
	 * Stores the language, then logs a change event to Flurry only (mask 1) through the Analytics
	 * instance that ServiceManager returns. The new language reaches the TT analytics config only
	 * on the next configure.
	 */
	@Override
	public void setLanguage(String language) 
	{
		mPsdkLanguage = language;
		
		if (ServiceManager.instance().getAnalytics() != null)
		{
			try
			{
				JSONObject payload = new JSONObject();
				payload.put("Language Code", mPsdkLanguage);
				// Flurry only
				ServiceManager.instance().getAnalytics().logEvent(1L, "User Language Changed", payload, false);
			}
			catch (JSONException e)
			{
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Called after configure on each fetched configuration; every agent in the set at that moment
	 * gets a new session.
	 */
	protected void startNewSession()
	{
		for (AnalyticsAgents element : mAnalyticsAgents) 
		{
			element.startNewSession();
		}
	}
}
