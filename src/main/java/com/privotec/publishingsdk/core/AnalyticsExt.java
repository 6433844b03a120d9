/*
 * Exposes a customer user id, a Flurry API key and Flurry session state.
 */
package com.privotec.publishingsdk.core;

public interface AnalyticsExt {
	public String  getCustomerUserId();
    public String  getFlurryAPIKey();
    public boolean isFlurrySessionActive();
}
