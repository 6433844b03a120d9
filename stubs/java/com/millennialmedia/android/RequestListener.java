// Stand-in for the Millennial Media 5 SDK RequestListener: how an MMAdView or MMInterstitial reports back.
package com.millennialmedia.android;

public interface RequestListener {
    void requestCompleted(MMAd ad);

    void requestFailed(MMAd ad, MMException error);

    void onSingleTap(MMAd ad);

    void MMAdOverlayLaunched(MMAd ad);

    void MMAdOverlayClosed(MMAd ad);

    void MMAdRequestIsCaching(MMAd ad);
}
