// Stand-in for the Vungle 3 SDK EventListener: how VunglePub reports back.
package com.vungle.publisher;

public interface EventListener {
    void onAdEnd(boolean wasCallToActionClicked);

    void onAdStart();

    void onAdUnavailable(String reason);

    void onAdPlayableChanged(boolean isAdPlayable);

    void onVideoView(boolean isCompletedView, int watchedMillis, int videoDurationMillis);
}
