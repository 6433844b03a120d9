// Stand-in for the Flurry ads SDK FlurryAdErrorType: which step of an ad failed.
package com.flurry.android.ads;

/**
 * Only FETCH exists here. The SDK's enum also has RENDER and CLICK.
 */
public enum FlurryAdErrorType {
    FETCH
}
