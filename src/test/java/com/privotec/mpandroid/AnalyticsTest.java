/*
 * Starts the game with Launch, drives the Analytics service from ServiceManager, and checks where
 * each event went. Evidence comes from three places: ShadowLog messages of the agents, the JSON
 * record files the TT agent writes under the external cache, and the ttEventsBackup preferences.
 * Checks of things logged at once use logged; checks of things that appear later run the game with
 * waitForLog or waitForRecord. Purchases are checked through AppsFlyer's log lines, and a saved
 * configuration.json written before the start changes what the agents do.
 */
package com.privotec.mpandroid;

import android.content.Context;

import com.privotec.mobile.acs.services.AnalyticsService;
import com.privotec.mobile.acs.services.di.DI;
import com.privotec.publishingsdk.core.Analytics;
import com.privotec.publishingsdk.core.ServiceManager;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;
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

/**
 * Each test starts its own game; tearDown stops it unless the test never started one or already
 * destroyed it and set game to null.
 */
@RunWith(RobolectricTestRunner.class)
public class AnalyticsTest {
    /**
     * The current test's game; null before Launch.start and after a test has destroyed the
     * activity itself.
     */
    private Launch game;

    @After
    public void tearDown() {
        // Skips the stop when Launch.start was never reached or the test already destroyed the
        // activity and cleared game.
        if (game != null) {
            game.stop();
        }
    }

    /**
     * Scans every message already logged under the tag for the text as a substring; it runs
     * nothing, so it sees only what has been logged so far.
     */
    private boolean logged(String tag, String text) {
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
            if (item.msg.contains(text)) {
                return true;
            }
        }
        return false;
    }

    private boolean waitForLog(String tag, String text) {
        // Runs the game until the text appears under the tag or 10000 ms pass; the result tells
        // whether it appeared.
        return game.runUntil(() -> logged(tag, text), 10000);
    }

    // the TT agent's Kinesis record of an event, read from the recorder's directory
    private JSONObject waitForRecord(String eventName) throws Exception {
        // Each record is one JSON file in this directory of the external cache, read whole.
        File dir = new File(RuntimeEnvironment.getApplication().getExternalCacheDir(), "ttpsdk/kinesis/psdk-events");
        // Up to 500 polls with 20 ms of game run after each, about 10 s in all, before giving up
        // with null.
        for (int i = 0; i < 500; i++) {
            File[] files = dir.listFiles();
            // listFiles gives null while the directory does not exist yet; the null check then
            // skips the scan for that poll.
            for (int f = 0; files != null && f < files.length; f++) {
                try {
                    // The first file whose eventName matches is returned, in whatever order
                    // listFiles lists them.
                    JSONObject record = new JSONObject(new String(Files.readAllBytes(files[f].toPath()), StandardCharsets.UTF_8));
                    if (eventName.equals(record.optString("eventName"))) {
                        return record;
                    }
                } catch (JSONException e) {
                    // the recorder is still writing this record
                }
            }
            game.run(20);
        }
        // Null lets a test show an event was never recorded, as for adShow, at the cost of the
        // full 10 s wait.
        return null;
    }

    /**
     * A flagged event, Level Done, goes to the Flurry and TT agents, while the complex event
     * adShow goes only to the DeltaDNA agent; so only Level Done gets a TT record on disk, filled
     * with the app's bundle ID, store, user and session.
     */
    @Test
    public void eventsGoToTheAgentsTheirFlagsNameAndTtSavesThemAsKinesisRecords() throws Exception {
        game = Launch.start();
        Analytics analytics = ServiceManager.instance().getAnalytics();

        // Flags 3, not timed; the params object turns into Flurry's {Level=3} map and the record's
        // params.
        analytics.logEvent(3L, "Level Done", new JSONObject().put("Level", "3"), false);
        analytics.logComplexEvent("adShow", new JSONObject().put("adProvider", "house"));

        // AnalyticsImpl logs where it sent each event at once, so logged is checked without
        // running the game.
        assertTrue(logged("AnalyticsImpl", "Log: Level Done sent to: FlurryTTAgent, TTAnalyticsAgent"));
        assertTrue(logged("AnalyticsImpl", "Log: adShow sent to: DeltaDNAAgent"));
        // Flurry's own line comes later, so it is waited for.
        assertTrue(waitForLog("FlurryAgent", "logEvent: Level Done, params={Level=3}"));
        assertFalse(logged("FlurryAgent", "adShow"));
        JSONObject record = waitForRecord("Level Done");
        assertNotNull(record);
        assertEquals("logEvent", record.getString("type"));
        assertEquals("3", record.getJSONObject("params").getString("Level"));
        // The record carries the app's package as bundleID, the store this build is set for, an
        // anonymous user ID and a non-null session ID.
        assertEquals("com.privotec.mpandroid", record.getString("bundleID"));
        assertEquals("amazon", record.getString("store"));
        assertEquals("anonymous", record.getString("userId"));
        assertFalse(record.isNull("sessionId"));
        // adShow never reached the TT agent, so no record appears and the wait runs out.
        assertNull(waitForRecord("adShow"));
    }

    /**
     * A timed event logged off the main thread is later ended with endLogEvent; its record's
     * eventDuration, in seconds, must cover the 200 ms of run between start and end.
     */
    @Test
    public void timedEventFromTheGameThreadEndsWithEndLogEvent() throws Exception {
        game = Launch.start();
        final Analytics analytics = ServiceManager.instance().getAnalytics();

        // Runnable cannot throw the checked JSONException, so the lambda rethrows it unchecked.
        Thread gameThread = new Thread(() -> {
            try {
                analytics.logEvent(3L, "Application Shelf Usage / Duration", new JSONObject().put("Shelf", "main"), true);
            } catch (JSONException e) {
                throw new RuntimeException(e);
            }
        });
        gameThread.start();
        // join makes sure logEvent has returned before the 200 ms run after which Flurry's timed
        // log is checked.
        gameThread.join();
        game.run(200);
        assertTrue(logged("FlurryAgent", "logEvent: Application Shelf Usage / Duration, params={Shelf=main}, timed=true"));
        // Ended with null params; the check below expects Flurry's end log to still carry the
        // start's {Shelf=main}.
        analytics.endLogEvent("Application Shelf Usage / Duration", null);

        assertTrue(waitForLog("FlurryAgent", "endTimedEvent: Application Shelf Usage / Duration, params={Shelf=main}"));
        JSONObject record = waitForRecord("Application Shelf Usage / Duration");
        assertNotNull(record);
        assertEquals("main", record.getJSONObject("params").getString("Shelf"));
        // eventDuration comes as a string and is parsed as a float; 200 ms of run gives at least
        // 0.2.
        assertTrue(Float.parseFloat(record.getJSONObject("params").getString("eventDuration")) >= 0.2f);
    }

    // the game goes to the background: the timed event its stop ends is kept in the TT agent's backup with the others
    @Test
    public void aTimedEventEndedAtStopIsKeptInTheBackup() throws Exception {
        game = Launch.start();
        // Left open on purpose, so the stop below is what ends it.
        ServiceManager.instance().getAnalytics().logEvent(3L, "Level Time", new JSONObject().put("Level", "4"), true);
        game.controller.pause();
        game.run(1000); // the lifecycle pauses the agents on its background task
        // Stopping the activity ends the open timed event; the backup read next must already hold
        // it.
        game.controller.stop();

        // The set is read from private preferences and a key both named ttEventsBackup; the check
        // looks for the event's name as JSON text in the set's string form.
        Set<String> backup = game.controller.get().getSharedPreferences("ttEventsBackup", Context.MODE_PRIVATE)
                .getStringSet("ttEventsBackup", null);
        // The set itself is the failure message, so a failing run shows what the backup held; a
        // null set fails as well.
        assertTrue(String.valueOf(backup), backup != null && backup.toString().contains("\"eventName\":\"Level Time\""));
        // After destroying the activity here, game is cleared so tearDown does not stop it again.
        game.controller.destroy();
        game = null;
    }

    /**
     * A price that is not a number, free here, is left out; only 1.99 USD reaches AppsFlyer.
     */
    @Test
    public void purchaseReachesAppsFlyerOnlyWithAPrice() throws Exception {
        game = Launch.start();
        // Waits for AppsFlyer's launch tracking so the purchases come after it started.
        assertTrue(waitForLog("AppsFlyerLib", "sendTracking: launch"));
        Analytics analytics = ServiceManager.instance().getAnalytics();

        analytics.reportPurchase("free", "USD", "com.privotec.mpandroid.full");
        analytics.reportPurchase("1.99", "USD", "com.privotec.mpandroid.full");

        assertTrue(waitForLog("AppsFlyerLib", "sendTrackingWithEvent: purchase=1.99 USD"));
        // Checked once the 1.99 purchase was seen; the free one, reported first, would have been
        // logged by then.
        assertFalse(logged("AppsFlyerLib", "purchase=free"));
    }

    /**
     * A configuration.json saved by an earlier session, with an empty deltaDna key and purchase
     * tracking off, leaves engagement, the customer user ID and purchase tracking out.
     */
    @Test
    public void savedConfigurationWithEmptyKeyOrTrackingOffLeavesAgentAndPurchasesOut() throws Exception {
        // Written before Launch.start so the game finds it as it starts.
        File saved = new File(RuntimeEnvironment.getApplication().getExternalCacheDir(), "ttpsdk/configuration.json");
        saved.getParentFile().mkdirs();
        Files.write(saved.toPath(), ("{\"analytics\": {\"deltaDna\": {\"key\": \"\"}},"
                + " \"appsFlyer\": {\"enablePurchaseTracking\": false}}").getBytes(StandardCharsets.UTF_8));
        game = Launch.start();
        assertTrue(waitForLog("AppsFlyerLib", "sendTracking: launch"));
        Analytics analytics = ServiceManager.instance().getAnalytics();

        // With the empty key the engagement request for gameStart gives false.
        assertFalse(analytics.requestEngagement("gameStart", new JSONObject()));
        assertNull(ServiceManager.instance().getAnalyticsExt().getCustomerUserId());
        analytics.reportPurchase("1.99", "USD", "com.privotec.mpandroid.full");
        // 500 ms of run gives a purchase event time to show; with tracking off none does.
        game.run(500);
        assertFalse(logged("AppsFlyerLib", "sendTrackingWithEvent"));
    }

    /**
     * AnalyticsService's parallel lists of param names and values become one event sent to Flurry
     * and TT, each pair as a param.
     */
    @Test
    public void gameAnalyticsServiceHandsItsPairsToTheSdk() {
        game = Launch.start();
        AnalyticsService service = DI.getRootInjector().getInstance(AnalyticsService.class);

        // The lists pair by index: the device model constant with robolectric and the local time
        // constant with 20.
        service.logEventWithParamsDict("inAppPurchase: full", Arrays.asList(AnalyticsService.FLURRY_PARAM_DEVICE_MODEL,
                AnalyticsService.FLURRY_PARAM_LOCAL_TIME), Arrays.asList("robolectric", "20"), false);

        assertTrue(logged("AnalyticsImpl", "Log: inAppPurchase: full sent to: FlurryTTAgent, TTAnalyticsAgent"));
        assertTrue(waitForLog("FlurryTTAgent", "logEvent: inAppPurchase: full"));
        // Flurry's log shows the pairs as Device model=robolectric and Local time=20.
        assertTrue(logged("FlurryAgent", "Device model=robolectric"));
        assertTrue(logged("FlurryAgent", "Local time=20"));
    }
}
