/*
 * Abstract base with a constructor and three event and configuration hooks, all with empty bodies,
 * so a subclass overrides only the hooks it needs.
 */
package com.privotec.publishingsdk.analytics;

import com.privotec.publishingsdk.core.PublishingSDKAppInfo;

import java.util.Map;

public abstract class AnalyticsAgent 
{
	public AnalyticsAgent(PublishingSDKAppInfo appInfo, Map<String, Object> config)
	{
		
	}
	public void endTimedEvent(String eventName, Map<String, String> parameters)
	{
		
	}
	
	public void logEvent(String eventName, Map<String, String> parameters, boolean sendRecordsHint)
	{
		
	}
	
	public void onConfigurationFetched(Map<String, Object> config)
	{
		
	}
}
