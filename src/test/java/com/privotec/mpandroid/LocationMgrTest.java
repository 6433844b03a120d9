/*
 * Starts the game, waits through LocationMgrServiceBridge until ad locations report ready, and
 * then drives them with show, enable and the purchase of ad removal. It checks the numbers the
 * bridge returns and the engine callbacks the game recorded. isLocationReady and show return 0
 * when a location cannot be used, and otherwise the number the test expects for that location (3
 * or 1 here). Some tests write a cached configuration.json under the external cache's "ttpsdk"
 * directory before starting, so the game begins from those settings. tearDown stops the game only
 * if a test started one.
 */
package com.privotec.mpandroid;

import com.privotec.mobile.acs.services.LocationMgrServiceBridge;
import com.privotec.mobile.acs.services.di.DI;
import com.privotec.publishingsdk.core.ServiceManager;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

// psdk.json: sessionStart, levelEnd, levelStart (from session 2) on interstitials; gameOver, pause on Chartboost
// (once a session); 5 s between pop-ups.
@RunWith(RobolectricTestRunner.class)
public class LocationMgrTest {
    /**
     * The prefix of the engine callbacks as they appear in game.received().
     */
    private static final String ENGINE = "LocationMgrDelegateWrapperJni.";

    private Launch game;

    @After
    public void tearDown() {
        if (game != null) {
            game.stop();
        }
    }

    // the game's bridge, as MainActivity registered it
    private LocationMgrServiceBridge bridge() {
        return DI.getRootInjector().getInstance(LocationMgrServiceBridge.class);
    }

    private void awaitEngine(String call) {
        // The whole log of engine calls is the assertion message, so a timeout shows every call
        // the game made.
        assertTrue(game.received(), game.runUntil(ENGINE + call, 0, 10000));
    }

    // runs until the location is ready (the game's own check), then the engine must have heard it loaded
    // (a game started before may still report its own calls, so they alone do not tell this start is ready)
    private void awaitLoaded(String location, long attributes) {
        // This poll asserts nothing; the next line asserts, so a location that never becomes ready
        // fails there.
        game.runUntil(() -> bridge().isLocationReady(location) == attributes, 15000);
        awaitEngine("onLocationLoaded(" + location + ", " + attributes + ")");
    }

    @Test
    public void sessionStartLoadsShowsAndCloses() {
        game = Launch.start();
        awaitLoaded("sessionStart", 3);
        LocationMgrServiceBridge bridge = bridge();

        assertTrue(bridge.isLocationConfigured("sessionStart"));
        assertFalse(bridge.isLocationConfigured("noSuchLocation"));
        // show returns the same number that isLocationReady reported, and the engine then hears
        // the location shown and closed.
        assertEquals(3, bridge.show("sessionStart"));
        awaitEngine("onLocationShown(sessionStart, 3)");
        awaitEngine("onLocationClosed(sessionStart, 3)");
        assertEquals("once a session", 0, bridge.isLocationReady("sessionStart"));
    }

    @Test
    public void sessionGatesAndIntervalHoldPopupsBack() {
        game = Launch.start();
        awaitLoaded("levelEnd", 3);
        awaitLoaded("pause", 1);
        LocationMgrServiceBridge bridge = bridge();

        // levelStart is configured for session 2 onward, so in the first session it reports 0.
        assertEquals("firstDisplayAtSession 2", 0, bridge.isLocationReady("levelStart"));

        assertEquals(1, bridge.show("gameOver"));
        // Showing gameOver also uses up pause, because both share one per-session appearance on
        // the same provider.
        assertEquals("Chartboost's numOfAppearancesInSession 1", 0, bridge.isLocationReady("pause"));
        awaitEngine("onLocationShown(gameOver, 1)");
        awaitEngine("onLocationClosed(gameOver, 1)");

        assertEquals("within the 5 s interval", 0, bridge.isLocationReady("levelEnd"));
        // After 5000 more of the game's time has passed, the gap between pop-ups is over and
        // levelEnd is ready again.
        game.run(5000);
        assertEquals(3, bridge.isLocationReady("levelEnd"));
    }

    @Test
    public void aFailingProviderFallsToTheNext() throws IOException {
        // the configuration a previous session fetched: an AdMob unit the network refuses, then InMobi
        File dir = new File(RuntimeEnvironment.getApplication().getExternalCacheDir(), "ttpsdk");
        dir.mkdirs();
        try (FileWriter writer = new FileWriter(new File(dir, "configuration.json"))) {
            // The first provider's unit is refused, so the location loads from the second provider
            // and still reports 3.
            writer.write("{\"interstitial\": {\"interstitialsProviders\": [{\"provider\": \"admob\", \"adKey\": \"unknown\"},"
                    + " {\"provider\": \"inmobi\", \"adKey\": \"1\"}]}}");
        }
        game = Launch.start();
        awaitLoaded("sessionStart", 3);

        assertEquals(3, bridge().show("sessionStart"));
        awaitEngine("onLocationClosed(sessionStart, 3)");
    }

    // the configuration a previous session fetched turns the manager off; the game turns it on after the start
    @Test
    public void chartboostLoadsWhenTheManagerIsTurnedOnAfterTheStart() throws IOException {
        File dir = new File(RuntimeEnvironment.getApplication().getExternalCacheDir(), "ttpsdk");
        dir.mkdirs();
        try (FileWriter writer = new FileWriter(new File(dir, "configuration.json"))) {
            writer.write("{\"locationMgr\": {\"enable\": false}}");
        }
        game = Launch.start();
        // The wait ends once the configuration is read, and the extra 1000 shows that gameOver
        // does not load while the manager is off.
        awaitEngine("onConfigurationLoaded()");
        game.run(1000);
        assertEquals(0, bridge().isLocationReady("gameOver"));

        bridge().enable(true);
        // Turning the manager on after the start is enough to load gameOver; no restart is needed.
        awaitLoaded("gameOver", 1);
    }

    @Test
    public void disablingAndTheRemoveAdsPurchaseStopShows() {
        game = Launch.start();
        awaitLoaded("levelEnd", 3);
        LocationMgrServiceBridge bridge = bridge();

        bridge.enable(false);
        // While disabled, the location reads 0 and show returns 0 without showing anything.
        assertEquals(0, bridge.isLocationReady("levelEnd"));
        assertEquals(0, bridge.show("levelEnd"));
        bridge.enable(true);
        // Re-enabling restores the readiness at once, with no new load.
        assertEquals(3, bridge.isLocationReady("levelEnd"));

        ServiceManager.instance().purchaseAd();
        // After the purchase, enabling again no longer brings levelEnd back: it is not shown and
        // is no longer configured.
        bridge.enable(true);
        assertEquals(0, bridge.show("levelEnd"));
        assertFalse(bridge.isLocationConfigured("levelEnd"));
    }
}
