// Stand-in for the Google Mobile Ads SDK (play-services-ads) MediationAdRequest: only the type is used here.
package com.google.android.gms.ads.mediation;

public interface MediationAdRequest {
}
