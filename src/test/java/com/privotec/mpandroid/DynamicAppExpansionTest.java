/*
 * Checks how the game's download of the "levels" expansion reaches the engine. Each test may start
 * a local HTTP server whose expansion.json lists files, then starts the game through Launch. It
 * then waits for the engine call the loader sends through the JNI wrapper and inspects the cache
 * folder. The server and the game live in fields so that tearDown stops both after each test,
 * whichever assertion failed. A server left running would keep the port bound, so the next serve
 * would fail to create its server.
 */
package com.privotec.mpandroid;

import com.privotec.publishingsdk.core.PublishingSDKAppInfo;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

// psdk.json's expansion "levels" is served from localhost:18540/expansions/levels/
@RunWith(RobolectricTestRunner.class)
public class DynamicAppExpansionTest {
    /**
     * Prefix of each call the expansion delegate makes into the engine; received() is searched for
     * it followed by the call's text, as in contentDidLoad([levels]).
     */
    private static final String JNI = "DynamicAppExpansionDelegateWrapperJni.";

    private Launch game;
    private HttpServer server;

    @After
    public void tearDown() {
        // game stays null when a test ends before Launch.start returned, so the check keeps
        // tearDown from hiding the test's own failure.
        if (game != null) {
            game.stop();
        }
        if (server != null) {
            // Delay 0 stops at once without waiting for open exchanges, which frees the port for
            // the next test's serve.
            server.stop(0);
        }
    }

    // expansion.json answers with the given text, every other file with "content of <its path>"
    private void serve(final String expansionJson) throws IOException {
        // Backlog 0 leaves the length of the connection queue to the system default.
        server = HttpServer.create(new InetSocketAddress("localhost", 18540), 0);
        server.createContext("/expansions/levels/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            // Each other path echoes itself, so a written file shows which URL it was fetched
            // from: world/2.json must hold "content of /expansions/levels/world/2.json".
            byte[] body = (path.endsWith("/expansion.json") ? expansionJson : "content of " + path).getBytes();
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
    }

    private boolean engineHears(String call) {
        // Searches from offset 0 of received(), so any matching call since this start counts, for
        // up to 20 s of real time.
        return game.runUntil(JNI + call, 0, 20000);
    }

    @Test
    public void theGameHearsItsContentLoadAndFindsItsFiles() throws IOException {
        serve("{\"files\": [\"1.json\", \"world/2.json\"]}");
        game = Launch.start();
        assertTrue(engineHears("contentDidLoad([levels])"));
        // Only the opening of the progress call is matched; its remaining arguments are not
        // checked.
        assertTrue(game.received().contains(JNI + "contentLoadProgressUpdate([levels], "));
        // The cache folder comes from the running activity. Files land under a subfolder named
        // after the expansion and keep the listed subfolders, as world/2.json shows.
        String dir = new PublishingSDKAppInfo(game.controller.get()).getCacheDir() + "/ttpsdk/dynamicAppExpansion/levels/";
        assertEquals("content of /expansions/levels/world/2.json", new String(Files.readAllBytes(Paths.get(dir + "world/2.json"))));
        assertTrue(Files.exists(Paths.get(dir + "1.json")));
    }

    // a listed file whose path leads out of the expansion's folder is not written there, and the list fails
    @Test
    public void aFileOutsideTheExpansionsFolderFailsTheListAndIsNotWritten() throws IOException {
        serve("{\"files\": [\"1.json\", \"../shared.json\"]}");
        game = Launch.start();
        assertTrue(engineHears("contentFailedToLoad([levels], FailedToParse)"));
        // This is the parent of levels/, where ../shared.json would resolve, so the escaped
        // location itself is checked.
        String dir = new PublishingSDKAppInfo(game.controller.get()).getCacheDir() + "/ttpsdk/dynamicAppExpansion/";
        assertFalse(Files.exists(Paths.get(dir + "shared.json")));
    }

    @Test
    public void withNothingListeningTheContentFailsToDownload() {
        // No serve call, so the request finds nothing on the port and the loader reports
        // FailedToDownload.
        game = Launch.start();
        assertTrue(engineHears("contentFailedToLoad([levels], FailedToDownload)"));
    }

    @Test
    public void anExpansionJsonThatIsNotJsonFailsToParse() throws IOException {
        // The server answers 200 with HTML, so the download succeeds and only the parsing fails.
        serve("<html>moved</html>");
        game = Launch.start();
        assertTrue(engineHears("contentFailedToLoad([levels], FailedToParse)"));
    }
}
