/*
 * Holds the aggregating delegate and the enabled flag that AdsProviderBridgeImpl.update writes.
 */
package com.privotec.publishingsdk.rewardedads;

public abstract class ProvidersDelegate {
    protected AdsProviderDelegate mDelegate;
    protected boolean mEnabled;
}
