/*
 * Declares the contract for an analytics agent: app lifecycle hooks (start, resume with a resume
 * state, pause, stop), session control, event logging that reports success as a boolean, and a
 * hook for fetched configuration.
 */
package com.privotec.publishingsdk.services;

import com.privotec.publishingsdk.core.AppLifeCycleResumeState;

import java.util.Map;

import org.json.JSONObject;

public interface AnalyticsAgents {
    public void onStart();
    public void onResume(AppLifeCycleResumeState appLifeCycleResumeState);
    public void onPaused();
    public void onStop();
    /**
     * The array holds one enabled flag per analytics service; setAnalyticsServices replaces it.
     */
    public boolean[] getAnalyticsServices();
    public String getFlurryAPIKey();
    public void startNewSession();
    public void setAnalyticsServices(boolean[] analyticsServices);
    public String getCustomerUserId();
    public boolean logEvent (String eventName, JSONObject params, boolean isTimed);
    public boolean endTimedEvent (String eventName, JSONObject params);
    public boolean requestEngagement(String engagementName, JSONObject params);
    public boolean isFlurrySessionActive();
    public void syncSendRecords();
    public void onConfigurationFetched(Map<String, Object> configuration);
}
