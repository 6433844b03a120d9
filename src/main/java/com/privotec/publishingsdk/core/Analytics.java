/*
 * The SDK's analytics front end covers plain or JSON events, one form taking a long of agent
 * flags, and timed events that are later ended. It also covers purchase reports and engagement
 * requests, which return a boolean.
 */
package com.privotec.publishingsdk.core;

import java.util.Map;

import org.json.JSONObject;

public interface Analytics {
    public void logEvent(long agentFlags, String eventName, JSONObject params, boolean isTimed);
    public void logEvent(String eventName, Map<String, String> params, boolean isTimed);
    public void logComplexEvent(String eventName, JSONObject params);
    public void endLogEvent(String eventName, Object params);
    public void reportPurchase(String price, String currency, String productId);
    public boolean requestEngagement(String engagement, JSONObject metaData);
}
