/*
 * Robolectric tests that start the game through Launch against local HTTP and HTTPS servers and
 * check how remote configuration, runtime-config bundles and analytics events reach or leave the
 * SDK. Each test first fills answers (or adds its own handler), then serves, starts the game,
 * waits with runUntil and asserts through DI and ServiceManager. serve installs one handler that
 * answers from answers by path prefix, and tearDown stops whatever game and server the test left
 * running. Some tests stop and start the game again to check what survives a restart.
 */
package com.privotec.publishingsdk;

import com.privotec.mobile.acs.services.ExternalConfigurationMgrBridge;
import com.privotec.mobile.acs.services.di.DI;
import com.privotec.mpandroid.Launch;
import com.privotec.publishingsdk.core.PublishingSDKErrors;
import com.privotec.publishingsdk.core.ServiceManager;
import com.privotec.publishingsdk.runtimeconfig.RuntimeConfigImpl;
import com.privotec.publishingsdk.services.ConfigurationFetcher;
import com.privotec.publishingsdk.services.RuntimeConfigStatus;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

// psdk.json points the configuration fetcher at localhost:18443 (https) and the runtime config at localhost:18080
@RunWith(RobolectricTestRunner.class)
public class ConfigurationTest {
    /**
     * JUnit creates this folder before each test and deletes it after; serveHttps hands its root
     * to Launch.httpsServer.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Path prefix to response body. The handler reads it on every request, so a test can change
     * answers between game starts without restarting the server. If several keys prefix one path,
     * the last one iterated wins, and HashMap gives no order, so keys should not prefix one
     * another.
     */
    private final Map<String, byte[]> answers = new HashMap<String, byte[]>();
    /**
     * Set by serve, or directly by a test, so that tearDown can stop it.
     */
    private HttpServer server;
    private Launch game;

    @After
    public void tearDown() {
        // Null when a test failed before starting the game.
        if (game != null) {
            game.stop();
        }
        if (server != null) {
            Launch.stopServer(server);
        }
    }

    // answers each path that starts with a key of answers, 404 otherwise
    private void serve(HttpServer httpServer) {
        server = httpServer;
        server.createContext("/", exchange -> {
            byte[] body = null;
            for (Map.Entry<String, byte[]> answer : answers.entrySet()) {
                // getPath excludes any query string, so only the path is matched against the
                // prefix.
                if (exchange.getRequestURI().getPath().startsWith(answer.getKey())) {
                    body = answer.getValue();
                }
            }
            // A length of -1 sends no body for the 404; a 200 declares the exact body length.
            exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
            if (body != null) {
                OutputStream out = exchange.getResponseBody();
                out.write(body);
            }
            exchange.close();
        });
        server.start();
    }

    // an https server on localhost:18443, trusted by this test alone
    private void serveHttps() throws Exception {
        // Port 18443 is the fetcher's https port from psdk.json, so the SDK's configuration
        // request lands here.
        serve(Launch.httpsServer(folder.getRoot(), 18443));
    }

    /**
     * Builds an in-memory archive holding one entry; close finishes the entry and writes the
     * archive directory, so the bytes are complete only after it.
     */
    private static byte[] zip(String name, String content) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ZipOutputStream zip = new ZipOutputStream(bytes);
        zip.putNextEntry(new ZipEntry(name));
        zip.write(content.getBytes(StandardCharsets.UTF_8));
        zip.close();
        return bytes.toByteArray();
    }

    @Test
    public void remoteConfigurationOverridesPsdkJsonAndIsCachedForTheNextStart() throws Exception {
        // The remote answer sets buyMePopupEnabled and the global logLevel but says nothing about
        // rateMe, so that value must still come from psdk.json.
        answers.put("/remote-config/v3/amazon/com.privotec.mpandroid", ("{\"externalConfiguration\": {\"buyMePopupEnabled\": false},"
                + " \"global\": {\"logLevel\": 2}}").getBytes(StandardCharsets.UTF_8));
        serveHttps();
        game = Launch.start();
        final ExternalConfigurationMgrBridge external = DI.getRootInjector().getInstance(ExternalConfigurationMgrBridge.class);
        // Waits up to 10 s for the fetched value to replace the default true.
        game.runUntil(() -> !external.isBuyMePopupEnabled(), 10000);

        assertFalse("remote", external.isBuyMePopupEnabled());
        assertFalse("psdk.json", external.isRateMePopupEnabled());
        assertEquals(2, ServiceManager.instance().getLogger().mLogLevel);

        game.run(5500); // the configuration is saved 5 s after the fetch
        game.stop();
        // With the server stopped, the second start cannot fetch, so a false after it can only
        // come from the saved configuration.
        server.stop(0);
        game = Launch.start();
        assertFalse("cached", external.isBuyMePopupEnabled());
    }

    @Test
    public void unansweredFetchStillNotifiesAndServicesUseDefaults() {
        // No server is started, so the fetch to 18443 gets no answer.
        game = Launch.start();
        // the configuration delegate the SDK is handed is the delegate sync, which tells the game's location manager bridge
        assertTrue(game.runUntil("LocationMgrDelegateWrapperJni.onConfigurationLoaded()", 0, 10000));

        ExternalConfigurationMgrBridge external = DI.getRootInjector().getInstance(ExternalConfigurationMgrBridge.class);
        // Nothing was fetched, so the built-in default true is kept.
        assertTrue("default", external.isBuyMePopupEnabled());
    }

    @Test
    public void bundleIsInstalledForLevelDataAndABadZipLeavesItInPlace() throws Exception {
        // The runtime config answers bundle version 2 with a bundle path that the same server on
        // 18080 also answers.
        answers.put("/rtc/config/amazon/com.privotec.mpandroid/1.0/gld.json",
                "{\"gldVersion\": \"2\", \"gldBundleLocation\": \"/rtc/bundles/gld2.zip\"}".getBytes(StandardCharsets.UTF_8));
        answers.put("/rtc/bundles/gld2.zip", zip("en/level1.json", "{\"level\": 1}"));
        serve(HttpServer.create(new InetSocketAddress("localhost", 18080), 0));
        game = Launch.start();

        // level1.json comes from the unpacked bundle, so it resolves to a real file under the
        // installed version's folder.
        String level = ServiceManager.instance().getGameLevelData().getFilePath("level1.json");
        assertTrue(level, level.endsWith("/ttpsdk/gld/1.0/en/level1.json") && new File(level).isFile());
        // levels.json is not in the bundle, so the relative path is given back unchanged.
        assertEquals("gld/levels.json", ServiceManager.instance().getGameLevelData().getFilePath("levels.json"));

        game.stop();
        // Version 3 points at a body that is not a zip, so installing it must fail on the next
        // start.
        answers.put("/rtc/config/amazon/com.privotec.mpandroid/1.0/gld.json",
                "{\"gldVersion\": \"3\", \"gldBundleLocation\": \"/rtc/bundles/gld3.zip\"}".getBytes(StandardCharsets.UTF_8));
        answers.put("/rtc/bundles/gld3.zip", "not a zip".getBytes(StandardCharsets.UTF_8));
        game = Launch.start();

        RuntimeConfigImpl runtimeConfig = (RuntimeConfigImpl) ServiceManager.instance().getRuntimeConfig();
        assertEquals(RuntimeConfigStatus.Error, runtimeConfig.getStatus());
        assertEquals(PublishingSDKErrors.PSDK_RUNTIME_CONFIG_FAILED_TO_UNZIP_BUNDLE_ERROR, runtimeConfig.getPSDKLastError());
        // After the failed unzip, the files of version 2 still resolve.
        assertNotNull(runtimeConfig.relativeToAbsolute("en/level1.json"));
    }

    // text outside ASCII, longer than one read of the answer, arrives whole
    @Test
    public void remoteConfigurationTextOutsideAsciiArrivesWhole() throws Exception {
        // 3000 euro signs take 3 bytes each in UTF-8, 9000 bytes in all, so the answer spans
        // several reads and a character can be split across two of them.
        final String text = "\u20ac".repeat(3000);
        answers.put("/remote-config/v3/amazon/com.privotec.mpandroid", ("{\"greeting\": \"" + text + "\"}").getBytes(StandardCharsets.UTF_8));
        serveHttps();
        game = Launch.start();
        final ConfigurationFetcher fetcher = ServiceManager.instance().getConfigurationFetcher();
        game.runUntil(() -> fetcher.getString("greeting") != null, 10000);
        assertEquals(text, fetcher.getString("greeting"));
    }

    // psdk.json's DeltaDNA collectUrl is http://localhost:18444/collect
    @Test
    public void anEventWithTextOutsideAsciiIsPostedWhole() throws Exception {
        // The server thread adds while the test thread reads, hence a list that is safe to read
        // during writes.
        final List<String> posted = new CopyOnWriteArrayList<String>();
        server = HttpServer.create(new InetSocketAddress("localhost", 18444), 0);
        server.createContext("/collect/", exchange -> {
            posted.add(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            // 204 with -1: success and no body.
            exchange.sendResponseHeaders(204, -1);
            exchange.close();
        });
        server.start();
        game = Launch.start();
        ServiceManager.instance().getAnalytics().logComplexEvent("adShow", new JSONObject().put("adProvider", "Caf\u00e9 \u20ac"));
        // Waiting only for the ASCII part ends the wait even if the text arrives mangled, so the
        // next assertion can show what was posted.
        game.runUntil(() -> posted.toString().contains("Caf"), 10000);
        assertTrue(posted.toString(), posted.toString().contains("Caf\u00e9 \u20ac"));
    }

    // the connection drops in the middle of the bundle: no part of it stays where the download goes
    @Test
    public void aBundleCutOffMidwayLeavesNoFile() throws Exception {
        answers.put("/rtc/config/amazon/com.privotec.mpandroid/1.0/gld.json",
                "{\"gldVersion\": \"4\", \"gldBundleLocation\": \"/rtc/bundles/gld4.zip\"}".getBytes(StandardCharsets.UTF_8));
        HttpServer httpServer = HttpServer.create(new InetSocketAddress("localhost", 18080), 0);
        // This context path is longer than serve's "/", so the JDK server sends bundle requests
        // here.
        httpServer.createContext("/rtc/bundles/", exchange -> {
            // A length of 0 means chunked transfer, so no declared size lets the client see the
            // cut from the header.
            exchange.sendResponseHeaders(200, 0);
            exchange.getResponseBody().write(new byte[50000]);
            exchange.getResponseBody().flush();
            // Throwing after 50000 bytes leaves the response unfinished, as if the connection
            // dropped.
            throw new IOException("connection lost");
        });
        serve(httpServer);
        game = Launch.start();

        RuntimeConfigImpl runtimeConfig = (RuntimeConfigImpl) ServiceManager.instance().getRuntimeConfig();
        assertEquals(PublishingSDKErrors.PSDK_RUNTIME_CONFIG_FAILED_TO_DOWNLOAD_BUNDLE_ERROR, runtimeConfig.getPSDKLastError());
        // Null: no partial file of the bundle is left behind.
        assertNull(runtimeConfig.relativeToAbsolute("gld4.zip"));
    }
}
