/*
 * Drives the banners service through PSDKBannersServiceWrapper, as the game reaches it, and checks
 * the result in the activity's content layout. The tests cover show and hide of the AdMob view,
 * the fallback to house ads without a network, refusal while a location popup is up, a saved
 * remote configuration taking over, and a StartApp adaptor loading for AdMob. Progress is read
 * from the calls the game received, as text from an offset, and from ShadowLog; layout checks wait
 * up to 8000 ms because the providers are built only after the configuration fetcher reports.
 */
package com.privotec.mpandroid;

import android.app.Application;
import android.content.Context;
import android.net.ConnectivityManager;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.mediation.customevent.CustomEventBannerListener;
import com.privotec.mobile.acs.services.LocationMgrServiceBridge;
import com.privotec.mobile.acs.services.di.DI;
import com.privotec.mobile.services.PSDKBannersServiceWrapper;
import com.privotec.publishingsdk.admob.StartAppBannerAdaptor;
import com.privotec.publishingsdk.banners.BannersImpl;
import com.privotec.publishingsdk.core.ServiceManager;

import java.io.File;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Each test starts its own game; tearDown stops it when one was started.
 */
@RunWith(RobolectricTestRunner.class)
public class BannersTest {
    /**
     * The received call that marks a banner as shown.
     */
    private static final String SHOWN = "BannersDelegateWrapperJni.onBannerShown()";

    private Launch game;
    /**
     * Looked up from the root injector after the start, so it belongs to this test's game.
     */
    private PSDKBannersServiceWrapper banners;

    @After
    public void tearDown() {
        if (game != null) {
            game.stop();
        }
    }

    private void start() {
        game = Launch.start();
        banners = DI.getRootInjector().getInstance(PSDKBannersServiceWrapper.class);
    }

    /**
     * Looks only at direct children of android.R.id.content and gives the first of the type, or
     * null; a view nested deeper is not found.
     */
    private View inLayout(Class<? extends View> type) {
        ViewGroup layout = game.controller.get().findViewById(android.R.id.content);
        for (int i = 0; i < layout.getChildCount(); i++) {
            if (type.isInstance(layout.getChildAt(i))) {
                return layout.getChildAt(i);
            }
        }
        return null;
    }

    // the providers are built once the configuration fetcher reports, 4 s after the start when no server answers
    private View runUntilInLayout(Class<? extends View> type) {
        // 8000 ms leaves room beyond the 4 s fetch delay; the layout is searched again after the
        // run, so a timeout gives null.
        game.runUntil(() -> inLayout(type) != null, 8000);
        return inLayout(type);
    }

    @Test
    public void showPutsTheAdMobBannerInTheLayoutAndHideTakesItOut() {
        start();
        // show's true alone does not mean the banner is up, so the shown call is waited for,
        // searched from offset 0 of what was received.
        assertTrue(banners.show());
        assertTrue(game.runUntil(SHOWN, 0, 5000));
        View adView = runUntilInLayout(AdView.class);
        assertNotNull(adView);
        // The view's height in pixels over the density must match getAdHeight within 1; for
        // example 100 px at density 2 matches 50.
        assertEquals(adView.getLayoutParams().height / banners.getDensity(), banners.getAdHeight(), 1);

        // The received length before hiding, so only a hidden call that comes after it counts.
        int before = game.received().length();
        banners.hide();
        assertTrue(game.runUntil("BannersDelegateWrapperJni.onBannerHidden()", before, 5000));
        // Hidden means the AdView is out of the layout, not just invisible.
        assertNull(inLayout(AdView.class));
    }

    /**
     * Shows once with the network up so the providers are built, then drops the active network:
     * AdMob's view is gone, InMobi logs a failure, and house ads appear as a WebView.
     */
    @Test
    public void withoutANetworkAdMobFallsToInMobiAndThenToHouseAds() {
        start();
        banners.show();
        assertNotNull(runUntilInLayout(AdView.class));
        banners.hide();
        // A short run lets the hide finish before the network goes.
        game.run(100);

        ConnectivityManager connectivity = (ConnectivityManager) game.controller.get().getSystemService(Context.CONNECTIVITY_SERVICE);
        // No active network info, as on a device without a connection.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        banners.show();
        assertNotNull(runUntilInLayout(WebView.class));
        // The AdMob view must not stay next to the house ad.
        assertNull(inLayout(AdView.class));
        boolean inMobiFailed = false;
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Inmobi")) {
            // One onBannerFailed line from InMobi is enough; the or-assignment keeps the flag once
            // it is set.
            inMobiFailed |= item.msg.equals("banners: onBannerFailed");
        }
        assertTrue(inMobiFailed);
    }

    /**
     * While a location popup is shown, banners.show gives false; once the popup closes, it gives
     * true again.
     */
    @Test
    public void aPopupOnScreenKeepsBannersHidden() {
        start();
        LocationMgrServiceBridge locations = DI.getRootInjector().getInstance(LocationMgrServiceBridge.class);
        // Waits for a nonzero readiness of sessionStart before showing it.
        game.runUntil(() -> locations.isLocationReady("sessionStart") != 0, 5000);
        int before = game.received().length();
        // A nonzero result means the popup is up.
        assertTrue(locations.show("sessionStart") != 0);
        assertFalse(banners.show());

        // Only a close received after this point counts; the test does nothing to close the popup,
        // so it must close within 5000 ms on its own.
        assertTrue(game.runUntil("LocationMgrDelegateWrapperJni.onLocationClosed(sessionStart", before, 5000));
        assertTrue(banners.show());
    }

    @Test
    public void theRemoteBannersConfigurationGoesOverPsdkJson() throws Exception {
        // the remote configuration of an earlier session, as the configuration fetcher keeps it
        Application application = RuntimeEnvironment.getApplication();
        // Falls back to the internal cache when the external one is null.
        File cache = application.getExternalCacheDir() != null ? application.getExternalCacheDir() : application.getCacheDir();
        File configuration = new File(cache, "ttpsdk/configuration.json");
        configuration.getParentFile().mkdirs();
        // showBannerAds false and a bannersProviders list with one AdMob provider.
        Files.write(configuration.toPath(), ("{\"banners\": {\"showBannerAds\": false, \"bannersProviders\": "
                + "[{\"provider\": \"admob\", \"adKey\": \"ca-app-pub-3940256099942544/6300978111\"}]}}").getBytes("UTF-8"));

        // Started after the file exists, so the banners are built from it.
        start();
        assertFalse(banners.show());
        // The cast holds only if the ServiceManager's banners are a BannersImpl;
        // onlyAdMobIsConfigured shows the saved provider list was used.
        assertTrue(((BannersImpl) ServiceManager.instance().getBanners()).onlyAdMobIsConfigured());
    }

    @Test
    public void aStartAppBannerAdaptorReportsItsBannerLoadedToAdMob() {
        game = Launch.start();
        // A one-element array, so the anonymous listener can set it.
        final View[] loaded = new View[1];
        new StartAppBannerAdaptor().requestBannerAd(game.controller.get(), new CustomEventBannerListener() {
            public void onAdLoaded(View view) {
                loaded[0] = view;
            }

            public void onAdFailedToLoad(int errorCode) {
            }

            public void onAdOpened() {
            }

            public void onAdClosed() {
            }

            public void onAdClicked() {
            }

            public void onAdLeftApplication() {
            }
        }, "developerId;appId", AdSize.BANNER, null, null);
        // After 100 ms of run the loaded view must have arrived.
        game.run(100);
        assertNotNull(loaded[0]);
    }
}
