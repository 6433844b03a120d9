// Stand-in for the InMobi 4 SDK IMBannerListener: how an IMBanner reports back.
package com.inmobi.monetization;

import java.util.Map;

public interface IMBannerListener {
    void onBannerRequestSucceeded(IMBanner banner);

    void onBannerRequestFailed(IMBanner banner, IMErrorCode errorCode);

    void onShowBannerScreen(IMBanner banner);

    void onDismissBannerScreen(IMBanner banner);

    void onLeaveApplication(IMBanner banner);

    void onBannerInteraction(IMBanner banner, Map<String, String> params);
}
