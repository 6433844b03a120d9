/*
 * drives the game's rewarded ads through their bridge under Robolectric and checks them by the
 * engine calls heard in game.received(). Each test starts the game, waits until an ad is ready and
 * then shows it. It notes the length of received() before the show so that only calls caused by
 * the show are matched. The second test also follows the banners, which must hide while the ad
 * plays and come back after its close.
 */
package com.privotec.mpandroid;

import com.privotec.mobile.acs.services.RewardedAdsServiceBridge;
import com.privotec.mobile.acs.services.di.DI;
import com.privotec.mobile.services.PSDKBannersServiceWrapper;
import com.privotec.publishingsdk.core.ServiceManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class RewardedAdsTest {
    /**
     * these are matched as plain text in game.received(); READY and BANNER_SHOWN are awaited from
     * offset 0, so any earlier occurrence of them counts
     */
    private static final String READY = "RewardedAdsDelegateWrapperJni.adIsReady()";
    private static final String WILL_SHOW = "RewardedAdsDelegateWrapperJni.adWillShow()";
    private static final String DID_CLOSE = "RewardedAdsDelegateWrapperJni.adDidClose()";
    private static final String BANNER_SHOWN = "BannersDelegateWrapperJni.onBannerShown()";

    private Launch game;
    private RewardedAdsServiceBridge rewardedAds;

    @After
    public void tearDown() {
        if (game != null) {
            game.stop();
        }
    }

    // the providers are built once the configuration fetcher reports, 4 s after the start when no server answers
    // (the ad SDKs are process-wide: an earlier test's fetcher, reporting late, may have set them up for its own game first)
    private void startUntilAnAdIsReady() {
        game = Launch.start();
        rewardedAds = DI.getRootInjector().getInstance(RewardedAdsServiceBridge.class);
        // the bridge's own readiness is polled first, for up to 10 s, and only then is the
        // engine's adIsReady call looked for
        assertTrue(game.runUntil(rewardedAds::isAdReady, 10000));
        assertTrue(game.runUntil(READY, 0, 5000));
    }

    @Test
    public void theGamesRewardedAdShowsAndRewards() {
        startUntilAnAdIsReady();
        int before = game.received().length();
        rewardedAds.showAd();
        assertTrue(game.runUntil(DID_CLOSE, before, 5000));
        String calls = game.received().substring(before);
        // (?s) lets .* cross line breaks, so the three calls need only come in this order, with
        // anything between them
        assertTrue(calls, calls.matches("(?s).*adWillShow\\(\\).*adShouldReward\\(\\).*adDidClose\\(\\).*"));
        assertFalse(rewardedAds.isAdPlaying());
    }

    @Test
    public void whileARewardedAdPlaysBannersStayHiddenAndComeBackAfterIt() {
        startUntilAnAdIsReady();
        assertTrue(DI.getRootInjector().getInstance(PSDKBannersServiceWrapper.class).show());
        assertTrue(game.runUntil(BANNER_SHOWN, 0, 5000));

        int before = game.received().length();
        rewardedAds.showAd();
        assertTrue(game.runUntil(WILL_SHOW, before, 5000));
        assertTrue(rewardedAds.isAdPlaying());
        // indexOf from before gives -1 or an index at or past before, and before is above 0 once
        // READY was heard, so > 0 means the hide came after the show
        assertTrue(game.received().indexOf("BannersDelegateWrapperJni.onBannerHidden()", before) > 0);
        // the banners service refuses a show while the ad plays
        assertFalse(ServiceManager.instance().getBanners().show());

        assertTrue(game.runUntil(DID_CLOSE, before, 5000));
        // searching from the close, not from before, means the earlier banner show cannot satisfy
        // the wait; the banner must be shown again after the ad
        assertTrue(game.runUntil(BANNER_SHOWN, game.received().indexOf(DID_CLOSE, before), 5000));
    }
}
