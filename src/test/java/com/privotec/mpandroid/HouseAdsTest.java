/*
 * Exercises the house-ads content download and its display. A local HTTPS server from
 * Launch.httpsServer answers from the answers map, the game is started, and the tests read the
 * files written under the cache's ttpsdk/houseAds folder. serveContent fills the map before serve,
 * so the first request already finds the content JSON and its skin archive. writeEarlierContent
 * seeds files as from an earlier start, so two tests can check that a missing server or a broken
 * skin leaves them unchanged. tearDown stops the game, then the server through Launch.stopServer,
 * so HttpsURLConnection gets its defaults back.
 */
package com.privotec.mpandroid;

import android.content.Context;
import android.net.ConnectivityManager;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.privotec.mobile.acs.services.di.DI;
import com.privotec.mobile.services.PSDKBannersServiceWrapper;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

// psdk.json points the house ads' content server (banners serverDomain) at localhost:18550 (https)
@RunWith(RobolectricTestRunner.class)
public class HouseAdsTest {
    /**
     * Path at which the content JSON is requested; it is a key in answers, not a full URL.
     */
    private static final String CONTENT = "/rest/houseads/amazon/com.privotec.mpandroid/";
    /**
     * Engine call the tests without a working skin await before they compare the earlier files.
     */
    private static final String UPDATE = "BannersDelegateWrapperJni.onBannerConfigurationUpdate()";

    /**
     * Gives each test a fresh folder for the generated keystore and deletes it afterwards.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Maps a request path to its response body; any path absent from the map gets 404.
     */
    private final Map<String, byte[]> answers = new HashMap<String, byte[]>();
    private HttpsServer server;
    private Launch game;

    @After
    public void tearDown() {
        if (game != null) {
            game.stop();
        }
        if (server != null) {
            Launch.stopServer(server);
        }
    }

    // answers the paths in answers, 404 otherwise, with a key pair made here, trusted by this test alone
    private void serve() throws Exception {
        server = Launch.httpsServer(folder.getRoot(), 18550);
        server.createContext("/", exchange -> {
            byte[] body = answers.get(exchange.getRequestURI().getPath());
            // A length of -1 sends no body with the 404; for 200 the exact length is declared
            // before the body is written.
            exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
            if (body != null) {
                OutputStream out = exchange.getResponseBody();
                out.write(body);
            }
            exchange.close();
        });
        server.start();
    }

    private void serveContent(String skin, byte[] skinBytes) {
        // The content JSON points its skin at this same server, so the client's next request is
        // /skins/<skin>, answered by the entry put below. The one ad id is the app the click test
        // later opens the store for.
        answers.put(CONTENT, ("{\"skinUrl\": \"https://localhost:18550/skins/" + skin + "\", \"ads\": [{\"id\": \"com.privotec.other\"}]}")
                .getBytes(StandardCharsets.UTF_8));
        answers.put("/skins/" + skin, skinBytes);
    }

    private static File dir() {
        Context application = RuntimeEnvironment.getApplication();
        // Uses the external cache when the shadowed context has one, else the internal cache. All
        // reads and writes below go through this folder.
        File cache = application.getExternalCacheDir() != null ? application.getExternalCacheDir() : application.getCacheDir();
        return new File(cache, "ttpsdk/houseAds");
    }

    private static String read(String name) throws Exception {
        return new String(Files.readAllBytes(new File(dir(), name).toPath()), StandardCharsets.UTF_8);
    }

    // content downloaded at an earlier start
    private static void writeEarlierContent() throws Exception {
        dir().mkdirs();
        // index.html and houseAds.json are the two files a finished download leaves, so together
        // they stand for a complete earlier download.
        Files.write(new File(dir(), "index.html").toPath(), "earlier page".getBytes(StandardCharsets.UTF_8));
        Files.write(new File(dir(), "houseAds.json").toPath(), "{}".getBytes(StandardCharsets.UTF_8));
    }

    @Test
    public void theWaterfallEndsInTheServedHouseAdsPageAndItsClickOpensTheStore() throws Exception {
        // Builds a one-entry zip in memory; its index.html text is what read("index.html") must
        // return once the skin is unpacked.
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ZipOutputStream zip = new ZipOutputStream(bytes);
        zip.putNextEntry(new ZipEntry("index.html"));
        zip.write("served page".getBytes(StandardCharsets.UTF_8));
        // close finishes the entry and writes the archive's end records, so toByteArray after it
        // holds a complete zip.
        zip.close();
        serveContent("skin1.zip", bytes.toByteArray());
        serve();
        game = Launch.start();
        // The wait is on the file rather than on an engine call; once houseAds.json exists,
        // houseAds_new.json must be absent.
        assertTrue(game.runUntil(() -> new File(dir(), "houseAds.json").isFile(), 10000));
        assertFalse(new File(dir(), "houseAds_new.json").exists());
        assertTrue(read("houseAds.json").contains("com.privotec.other"));
        assertEquals("served page", read("index.html"));

        // the ad networks offline
        ConnectivityManager connectivity = (ConnectivityManager) game.controller.get().getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network in the shadowed manager, show() has to end in the house-ads page.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        // Offset taken before show, so only a banner shown by this call satisfies the wait.
        int before = game.received().length();
        DI.getRootInjector().getInstance(PSDKBannersServiceWrapper.class).show();
        assertTrue(game.runUntil("BannersDelegateWrapperJni.onBannerShown()", before, 5000));
        ViewGroup layout = game.controller.get().findViewById(android.R.id.content);
        WebView webView = null;
        // Scans the content view's direct children and keeps the last WebView; if there is none,
        // webView stays null.
        for (int i = 0; i < layout.getChildCount(); i++) {
            if (layout.getChildAt(i) instanceof WebView) {
                webView = (WebView) layout.getChildAt(i);
            }
        }
        // A height query is appended to the cached page's URL, so only the prefix is compared.
        assertTrue(shadowOf(webView).getLastLoadedUrl().startsWith("file://" + dir() + "/index.html?height="));
        // the downloaded page's script reaches no other file and no other origin
        assertFalse(webView.getSettings().getAllowFileAccessFromFileURLs());
        assertFalse(webView.getSettings().getAllowUniversalAccessFromFileURLs());

        // the page's click on an app that is not installed
        shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, "privotec://?id=com.privotec.other");
        assertEquals("http://www.amazon.com/gp/mas/dl/android?p=com.privotec.other",
                shadowOf(game.controller.get()).getNextStartedActivity().getDataString());
    }

    @Test
    public void withNothingListeningTheDownloadedContentStays() throws Exception {
        // No serve call, so the content request finds nothing listening.
        writeEarlierContent();
        game = Launch.start();
        // start waits for onPSDKReady, so this fails here when the launch timed out, instead of on
        // the later wait.
        assertTrue(game.received().contains(Launch.PSDK_READY));
        assertTrue(game.runUntil(UPDATE, 0, 10000));
        assertEquals("earlier page", read("index.html"));
        assertEquals("{}", read("houseAds.json"));
    }

    @Test
    public void aSkinThatIsNotAZipLeavesTheEarlierContentAndIsFetchedAgain() throws Exception {
        writeEarlierContent();
        // The content JSON is valid but the skin bytes are not an archive, so unpacking fails
        // after the download.
        serveContent("skin2.zip", "not a zip".getBytes(StandardCharsets.UTF_8));
        serve();
        game = Launch.start();
        assertTrue(game.runUntil(UPDATE, 0, 10000));
        assertEquals("earlier page", read("index.html"));
        // Neither the pending JSON nor the failed skin file stays in the folder; only the earlier
        // files remain.
        assertFalse(new File(dir(), "houseAds_new.json").exists());
        assertFalse(new File(dir(), "skin2.zip").exists());
    }
}
