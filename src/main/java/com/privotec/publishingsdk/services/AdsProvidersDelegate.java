/*
 * Callbacks for a banner tap and for an ad request completing or failing.
 */
package com.privotec.publishingsdk.services;

public interface AdsProvidersDelegate {
    public void bannerTapped();
    public void requestCompleted();
    public void requestFailed();
}
