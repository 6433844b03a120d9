/*
 * Declares a view-based ads provider: its key, its view, its size and ad requests.
 */
package com.privotec.publishingsdk.services;

import android.view.View;

public interface AdsProviders {
    public void setAdKey(String adKey);
    public View createAdView(AdsProvidersDelegate delegate);
    public int getHeight();
    public int getWidth();
    public void requestAd();
}
