/*
 * Starts a local HTTPS server through Launch that answers the promotion page and app shelf paths
 * from the answers map and records each request. Each test writes a cached configuration, starts
 * the game, and follows the moreGames and moreApps locations through engine callbacks, files under
 * the external cache's "ttpsdk" directory, and the web view client, whose page-finished and URL
 * callbacks the test invokes itself. The order is answers first, then serve, then start, so that
 * the game's first requests find the server ready. ETags and the cached content decide whether a
 * restart downloads again. tearDown stops the game before the server, each only if it was started.
 */
package com.privotec.mpandroid;

import android.content.Intent;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.privotec.mobile.acs.services.LocationMgrServiceBridge;
import com.privotec.mobile.acs.services.di.DI;
import com.privotec.publishingsdk.monetization.appshelf.WebViewActivity;
import com.privotec.publishingsdk.monetization.promotionpage.PromotionPage;
import com.privotec.publishingsdk.monetization.promotionpage.PromotionPageWebViewActivity;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileWriter;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

// psdk.json: moreGames on the promotion page, moreApps on the app shelf (in an activity of its own), both served by
// localhost:18510 (https). A previous session's configuration turns Chartboost off, so that the promotion page is seen alone
// (with Chartboost on, a promotion page location falls back to Chartboost).
@RunWith(RobolectricTestRunner.class)
public class PromotionPageTest {
    private static final String ENGINE = "LocationMgrDelegateWrapperJni.";
    /**
     * The request path for the promotion page's configuration; SHELF is the same for the app
     * shelf.
     */
    private static final String PROMOTIONS = "/rest/promotions/amazon/com.privotec.mpandroid/moreGames/";
    private static final String SHELF = "/rest/appshelf/amazon/com.privotec.mpandroid/moreApps/";
    /**
     * The JSON a page reports for a click on the app com.other.game; tests send it URL-encoded in
     * an action URL.
     */
    private static final String CLICK = "{\"actions\": [{\"type\": \"click\", \"id\": \"com.other.game\", \"link\": \"\", \"adUnitId\": \"u1\"}]}";

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Filled before serve, then read by the server's threads.
     */
    private final Map<String, byte[]> answers = new HashMap<String, byte[]>();
    /**
     * Written from the server's threads while the test reads it; promotionRequests holds its lock
     * while streaming, which iteration over a synchronized list needs.
     */
    private final List<String> requests = Collections.synchronizedList(new ArrayList<String>());
    private HttpServer server;
    private Launch game;
    /**
     * Sent with every response; a request whose If-None-Match carries it gets 304, so changing it
     * makes the next start download again.
     */
    private String etag = "\"v1\"";

    @After
    public void tearDown() {
        if (game != null) {
            game.stop();
        }
        if (server != null) {
            Launch.stopServer(server);
        }
    }

    // answers the paths of answers (the ETag etag for all: with it, 304), 404 otherwise; keeps "<path> <status>" of each request
    private void serve() throws Exception {
        server = Launch.httpsServer(folder.getRoot(), 18510);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            byte[] body = answers.get(path);
            // Example: an unknown path gives 404; a known path sent with If-None-Match "v1" while
            // etag is still "v1" gives 304; otherwise the result is 200.
            int status = body == null ? 404 : etag.equals(exchange.getRequestHeaders().getFirst("If-None-Match")) ? 304 : 200;
            requests.add(path + " " + status);
            exchange.getResponseHeaders().add("ETag", etag);
            // A length of -1 tells HttpServer that no body follows, as with 304 and 404.
            exchange.sendResponseHeaders(status, status == 200 ? body.length : -1);
            if (status == 200) {
                exchange.getResponseBody().write(body);
            }
            exchange.close();
        });
        server.start();
    }

    private void start() throws Exception {
        start("");
    }

    // the configuration a previous session cached, with more settings
    private void start(String more) throws Exception {
        File dir = new File(RuntimeEnvironment.getApplication().getExternalCacheDir(), "ttpsdk");
        dir.mkdirs();
        try (FileWriter writer = new FileWriter(new File(dir, "configuration.json"))) {
            // more is placed inside the outer object after the first setting, so a non-empty value
            // must start with a comma.
            writer.write("{\"chartboost\": {\"chartboostEnableInterstitial\": false}" + more + "}");
        }
        game = Launch.start();
    }

    private void answer(String path, String body) {
        answers.put(path, body.getBytes(StandardCharsets.UTF_8));
    }

    private static byte[] zip(String name, String content) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ZipOutputStream zip = new ZipOutputStream(bytes);
        zip.putNextEntry(new ZipEntry(name));
        zip.write(content.getBytes(StandardCharsets.UTF_8));
        // Closing the zip stream writes the archive's end before the bytes are taken.
        zip.close();
        return bytes.toByteArray();
    }

    private LocationMgrServiceBridge bridge() {
        return DI.getRootInjector().getInstance(LocationMgrServiceBridge.class);
    }

    private void awaitEngine(String call) {
        // Unlike LocationMgrTest, the whole call name is passed, because some awaited calls come
        // from WebViewDelegateWrapperJni.
        assertTrue(game.received(), game.runUntil(call, 0, 15000));
    }

    // the page's web view: the last view laid over the game, or the content of the page's own activity
    private static WebView page(ViewGroup parent) {
        return (WebView) parent.getChildAt(parent.getChildCount() - 1);
    }

    // a page from local files: its script reads no other file
    private static void assertScriptReadsNoFiles(WebView page) {
        assertFalse(page.getSettings().getAllowFileAccessFromFileURLs());
    }

    // the connectivity receivers that promotion pages hold
    private static long pageReceivers() {
        return shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers().stream()
                .filter(receiver -> receiver.broadcastReceiver.getClass().getName().startsWith(PromotionPage.class.getName() + "$")).count();
    }

    private void answerThePage() throws Exception {
        // One app unit, u1, with one file, and a minimum and maximum of one app to download.
        answer(PROMOTIONS, "{\"promotionPage\": {\"skinUrl\": \"https://localhost:18510/promo/skin.zip\","
                + " \"minMaxAdUnitToDownload\": [{\"type\": \"app\", \"min\": 1, \"max\": 1}], \"adUnits\": [{\"adUnitId\": \"u1\","
                + " \"type\": \"app\", \"packageName\": \"com.other.game\", \"files\": [\"https://localhost:18510/promo/u1.png\"]}]}}");
        answers.put("/promo/skin.zip", zip("index.html", "<html></html>"));
        answer("/promo/u1.png", "png");
    }

    @Test
    public void promotionPageDownloadsShowsCountsAClickClosesAndIsNotDownloadedTwice() throws Exception {
        answerThePage();
        serve();
        start();
        awaitEngine(ENGINE + "onLocationLoaded(moreGames, 1)");
        // A first start fetches the configuration, then the skin, then the unit's file, in that
        // order.
        assertEquals(List.of(PROMOTIONS + " 200", "/promo/skin.zip 200", "/promo/u1.png 200"), promotionRequests());

        MainActivity activity = game.controller.get();
        assertEquals(1, bridge().show("moreGames"));
        WebView page = page((ViewGroup) activity.getWindow().getDecorView());
        WebViewClient client = shadowOf(page).getWebViewClient();
        // The page loads the skin's index.html unpacked under ttpsdk/promoPage/moreGames, with a
        // query string after it.
        assertTrue(shadowOf(page).getLastLoadedUrl().contains("/ttpsdk/promoPage/moreGames/index.html?"));
        assertScriptReadsNoFiles(page);
        assertFalse(page.getSettings().getAllowUniversalAccessFromFileURLs());
        // The shadow web view loads nothing, so the test reports the page as finished itself; only
        // then is the location shown.
        client.onPageFinished(page, shadowOf(page).getLastLoadedUrl());
        awaitEngine(ENGINE + "onLocationShown(moreGames, 1)");
        awaitEngine("WebViewDelegateWrapperJni.onStartAnimationEnded()");

        client.shouldOverrideUrlLoading(page, "privotec://action?response=" + URLEncoder.encode(CLICK, "UTF-8"));
        Intent store = shadowOf(activity).getNextStartedActivity();
        // A click starts a store page for the clicked package and closes the location.
        assertEquals("http://www.amazon.com/gp/mas/dl/android?p=com.other.game", store.getDataString());
        awaitEngine(ENGINE + "onLocationClosed(moreGames, 1)");
        File content = new File(activity.getExternalCacheDir(), "ttpsdk/promoPage/moreGames/content.json");
        // content.json is written after the click, so the test polls until it holds the click
        // count.
        assertTrue(game.runUntil(() -> read(content).contains("\"totalClicks\":1"), 5000));
        assertEquals("the page kept alone", 1, pageReceivers());

        game.stop();
        // Stopping the game unregisters the page's receiver.
        assertEquals(0, pageReceivers());
        requests.clear();
        start();
        assertTrue(game.runUntil(() -> bridge().isLocationReady("moreGames") == 1, 15000));
        // With the same ETag, a restart gets only a 304 for the configuration and loads from the
        // cached skin and files.
        assertEquals(List.of(PROMOTIONS + " 304"), promotionRequests());
    }

    // a page without its min/max section fails; a later start that finds its copy unreadable and hears 304 fails too
    @Test
    public void aPageMissingASectionAndAnUnreadableCopyAfterA304FailAndAreNotLoaded() throws Exception {
        // The page lacks minMaxAdUnitToDownload, so the game reports invalid JSON.
        answer(PROMOTIONS, "{\"promotionPage\": {\"skinUrl\": \"https://localhost:18510/promo/skin.zip\", \"adUnits\": []}}");
        serve();
        start();
        awaitEngine(ENGINE + "onLocationFailed(moreGames, PSDK_PROMOTION_PAGE_FAILED_INVALID_JSON_ERROR)");

        game.stop();
        File dir = new File(RuntimeEnvironment.getApplication().getExternalCacheDir(), "ttpsdk/promoPage/moreGames");
        dir.mkdirs();
        // A cached content.json of "{}" stands for the copy the next start finds unreadable.
        Files.write(new File(dir, "content.json").toPath(), "{}".getBytes(StandardCharsets.UTF_8));
        start();
        awaitEngine(ENGINE + "onLocationFailed(moreGames, PSDK_PROMOTION_PAGE_FAILED_TO_DOWNLOAD_JSON_ERROR)");
        // The second start sends the ETag it got, hears 304, and fails on its cached copy.
        assertEquals(List.of(PROMOTIONS + " 200", PROMOTIONS + " 304"), promotionRequests());
        assertFalse(game.received().contains(ENGINE + "onLocationLoaded(moreGames"));
    }

    // two apps of one type, max 2: both are downloaded; the page served again with a new ETag keeps each app once
    @Test
    public void twoAppsOfATypeAreBothDownloadedAndAPageServedAgainKeepsEachOnce() throws Exception {
        answer(PROMOTIONS, "{\"promotionPage\": {\"skinUrl\": \"https://localhost:18510/promo/skin.zip\","
                + " \"minMaxAdUnitToDownload\": [{\"type\": \"app\", \"min\": 1, \"max\": 2}], \"adUnits\": ["
                + "{\"adUnitId\": \"u1\", \"type\": \"app\", \"files\": [\"https://localhost:18510/promo/u1.png\"]},"
                + " {\"adUnitId\": \"u2\", \"type\": \"app\", \"files\": [\"https://localhost:18510/promo/u2.png\"]}]}}");
        answers.put("/promo/skin.zip", zip("index.html", "<html></html>"));
        answer("/promo/u1.png", "png");
        answer("/promo/u2.png", "png");
        serve();
        start();
        awaitEngine(ENGINE + "onLocationLoaded(moreGames, 1)");
        // With a maximum of 2, both units' files are downloaded.
        assertTrue(promotionRequests().containsAll(List.of("/promo/u1.png 200", "/promo/u2.png 200")));

        game.stop();
        // A new ETag makes the next start receive 200 and process the page again.
        etag = "\"v2\"";
        start();
        awaitEngine(ENGINE + "onLocationLoaded(moreGames, 1)");
        File content = new File(game.controller.get().getExternalCacheDir(), "ttpsdk/promoPage/moreGames/content.json");
        // Splitting on "adUnitId" gives one piece more than the number of occurrences: two units
        // give three pieces and the result 2, so a duplicated unit would show as 3 or more.
        assertEquals(2, read(content).split("\"adUnitId\"").length - 1);
    }

    private List<String> promotionRequests() {
        synchronized (requests) {
            return requests.stream().filter(request -> !request.startsWith(SHELF)).collect(Collectors.toList());
        }
    }

    /**
     * Returns "" on any failure, including a missing file, so the polls that use it keep waiting
     * instead of throwing.
     */
    private static String read(File file) {
        try {
            return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
        } catch (Exception e) {
            return "";
        }
    }

    // with openOnNewActivity, the page has an activity of its own: a click there opens the store, ends the location and the activity
    @Test
    public void inItsOwnActivityAClickOpensTheStoreAndClosesThePage() throws Exception {
        answerThePage();
        serve();
        // With openOnNewActivity, show starts PromotionPageWebViewActivity instead of laying the
        // page over the game.
        start(", \"promotionPage\": {\"openOnNewActivity\": true}");
        awaitEngine(ENGINE + "onLocationLoaded(moreGames, 1)");
        assertEquals(1, bridge().show("moreGames"));
        MainActivity main = game.controller.get();
        Intent intent = shadowOf(main).getNextStartedActivity();
        PromotionPageWebViewActivity activity = Robolectric.buildActivity(PromotionPageWebViewActivity.class, intent).setup().get();
        WebView page = page((ViewGroup) activity.findViewById(android.R.id.content));
        assertScriptReadsNoFiles(page);
        shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, "privotec://action?response=" + URLEncoder.encode(CLICK, "UTF-8"));
        awaitEngine(ENGINE + "onLocationClosed(moreGames, 1)");
        // The store intent is started from the main activity, and the page's activity finishes.
        assertEquals("http://www.amazon.com/gp/mas/dl/android?p=com.other.game", shadowOf(main).getNextStartedActivity().getDataString());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void appShelfShowsPlaysASoundClosesAndHoldsTheHouseAds() throws Exception {
        // A shelf of one app with its thumbnail, and a houseAds section that the bridge hands
        // back.
        answer(SHELF, "{\"skinUrl\": \"https://localhost:18510/shelf/skin.zip\", \"numOfApps\": 1, \"apps\": [{\"id\": \"com.other.game\","
                + " \"thumbnail\": \"https://localhost:18510/shelf/a1.png\"}], \"houseAds\": {\"houseAdsMode\": \"enable\"}}");
        answers.put("/shelf/skin.zip", zip("index.html", "<html></html>"));
        answer("/shelf/a1.png", "png");
        serve();
        start();
        awaitEngine(ENGINE + "onLocationLoaded(moreApps, 1)");
        // The house ads section is returned as compact JSON, exactly as it was configured.
        assertEquals("{\"houseAdsMode\":\"enable\"}", bridge().getHouseAdsConfiguration());

        assertEquals(1, bridge().show("moreApps"));
        // The shelf opens its own WebViewActivity for a result, which the test builds from that
        // intent.
        Intent intent = shadowOf(game.controller.get()).getNextStartedActivityForResult().intent;
        WebViewActivity shelf = Robolectric.buildActivity(WebViewActivity.class, intent).setup().get();
        WebView page = page((ViewGroup) shelf.findViewById(android.R.id.content));
        assertScriptReadsNoFiles(page);
        WebViewClient client = shadowOf(page).getWebViewClient();
        client.onPageFinished(page, shadowOf(page).getLastLoadedUrl());
        awaitEngine(ENGINE + "onLocationShown(moreApps, 1)");

        client.shouldOverrideUrlLoading(page, "privotec://playSound?soundFile=tap.mp3");
        File dir = new File(game.controller.get().getExternalCacheDir(), "ttpsdk/appShelf/moreApps");
        // The sound file named in the URL is resolved inside the shelf's cached directory before
        // the engine hears it.
        awaitEngine("WebViewDelegateWrapperJni.onPlaySound(" + dir.getPath() + "/tap.mp3)");
        // The close URL ends the location and finishes the shelf's activity.
        client.shouldOverrideUrlLoading(page, "privotec://appshelf?close=1&scroll=0&skinType=grid");
        awaitEngine(ENGINE + "onLocationClosed(moreApps, 1)");
        assertTrue(shelf.isFinishing());
    }

    @Test
    public void withNothingListeningBothFailAndTheStartIsReady() throws Exception {
        // serve is not called, so nothing answers on the port: both locations fail with their own
        // errors, and the game still reports itself ready.
        start();
        awaitEngine(ENGINE + "onLocationFailed(moreGames, PSDK_PROMOTION_PAGE_FAILED_TO_DOWNLOAD_JSON_ERROR)");
        awaitEngine(ENGINE + "onLocationFailed(moreApps, PSDK_APPSHELF_FAILED_TO_GET_CONFIGURATION_URLS_FROM_SERVER_ERROR)");
        assertTrue(game.received().contains(Launch.PSDK_READY));
    }
}
