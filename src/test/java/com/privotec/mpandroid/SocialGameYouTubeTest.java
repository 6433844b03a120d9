/*
 * tests the social game service and the YouTube view of the game under Robolectric, with each
 * bridge taken from the DI root injector. The social tests start the game and wait for the quiet
 * connect. They check what reaches Play Games through messages under the Games log tag, and the
 * engine calls heard past an offset in game.received(). The YouTube tests find the web view in the
 * activity's content and call its client's page finish by hand. A local HttpServer serves the
 * thumbnail, and tearDown stops it before the game.
 */
package com.privotec.mpandroid;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.RelativeLayout;

import com.google.android.gms.games.GamesScreenActivity;
import com.privotec.mobile.acs.services.YouTubeDelegateWrapperJni;
import com.privotec.mobile.acs.services.YouTubeServiceBridge;
import com.privotec.mobile.acs.services.di.DI;
import com.privotec.mobile.services.SocialGameServiceBridge;
import com.privotec.publishingsdk.core.ServiceManager;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

// psdk.json socialGame: leaderboard bestScore, achievements firstLevel and tenLevels
@RunWith(RobolectricTestRunner.class)
public class SocialGameYouTubeTest {
    /**
     * prefixes only; each wait appends the call's name and arguments
     */
    private static final String SOCIAL = "SocialGameDelegateWrapperJni.";
    private static final String YOUTUBE = "YouTubeDelegateWrapperJni.";

    private Launch game;
    private HttpServer server;

    @After
    public void tearDown() {
        if (server != null) {
            server.stop(0);
        }
        if (game != null) {
            game.stop();
        }
    }

    private void awaitEngine(String call, int from) {
        // waits up to 10 s; on failure the assert message is everything the game heard, so the
        // calls that did come can be seen
        boolean heard = game.runUntil(call, from, 10000);
        assertTrue(game.received(), heard);
    }

    /**
     * true only for an entry whose message equals text exactly; a longer message with the same
     * start does not count
     */
    private boolean logged(String text) {
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Games")) {
            if (item.msg.equals(text)) {
                return true;
            }
        }
        return false;
    }

    // the quiet connect of onPSDKReady
    private SocialGameServiceBridge startConnected() {
        game = Launch.start();
        // from offset 0, so the connect made during the start is what is awaited
        awaitEngine(SOCIAL + "socialServiceConnected()", 0);
        return DI.getRootInjector().getInstance(SocialGameServiceBridge.class);
    }

    @Test
    public void achievementsAndScoresReachPlayGamesByTheirIdsAndUnknownNamesAreRefused() {
        SocialGameServiceBridge socialGame = startConnected();
        // names are looked up in psdk.json and sent as ids, so the log shows the id and not the
        // name
        socialGame.unlockAchievement("firstLevel");
        assertTrue(socialGame.submitScore("bestScore", 1200));
        assertTrue(logged("unlock: CgkIpsdkLocalEAIQAg"));
        assertTrue(logged("submitScore: CgkIpsdkLocalEAIQAQ 1200"));

        // number of Games entries before the unknown names; any entry they caused would change it
        int calls = ShadowLog.getLogsForTag("Games").size();
        socialGame.unlockAchievement("noSuchAchievement");
        // only submitScore's result is checked; the unchanged log count shows that neither unknown
        // name was passed on
        assertFalse(socialGame.submitScore("noSuchLeaderboard", 5));
        assertEquals("nothing reaches Play Games", calls, ShadowLog.getLogsForTag("Games").size());
    }

    // Android starts the Play Games screen; the player goes back; the result returns to the game
    private void closeTheScreen(Activity main) {
        // takes the activity the main one started for a result; each show starts one, so one is
        // taken per show
        ShadowActivity.IntentForResult started = shadowOf(main).getNextStartedActivityForResult();
        // the screen is built from the started intent, as Android would start it
        Activity screen = Robolectric.buildActivity(GamesScreenActivity.class, started.intent).setup().get();
        screen.onBackPressed();
        // the result code the screen set on back press is handed to the main activity with the
        // started intent and no data
        shadowOf(main).receiveResult(started.intent, shadowOf(screen).getResultCode(), null);
    }

    // each show and close is heard, the second time in the session too
    @Test
    public void leaderboardsAndAchievementsShowAndTheirScreensClosingTwice() {
        SocialGameServiceBridge socialGame = startConnected();
        Activity main = game.controller.get();
        // before is reset each round, so the second round's calls must be new and cannot be
        // matched by the first round's
        for (int time = 0; time < 2; time++) {
            int before = game.received().length();
            assertTrue(socialGame.showLeaderboards("bestScore"));
            awaitEngine(SOCIAL + "leaderboardWillShow()", before);
            closeTheScreen(main);
            awaitEngine(SOCIAL + "leaderboardDidClose(true)", before);
            assertTrue(socialGame.showAchievements());
            awaitEngine(SOCIAL + "achievementsWillShow()", before);
            closeTheScreen(main);
            awaitEngine(SOCIAL + "achievementsDidClose(true)", before);
        }
    }

    @Test
    public void aFailedConnectionReachesTheEngine() {
        SocialGameServiceBridge socialGame = startConnected();
        // the quiet connection is dropped and the network removed, so the full connect cannot
        // succeed
        ServiceManager.instance().getSocialGameService().disConnect();
        ConnectivityManager connectivity = (ConnectivityManager) game.controller.get().getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(connectivity).setActiveNetworkInfo(null);
        int before = game.received().length();
        socialGame.fullConnect();
        awaitEngine(SOCIAL + "connectionFailed(NETWORK_ERROR)", before);
    }

    private RelativeLayout youTubeLayout() {
        // the first RelativeLayout among content's children, or null when there is none
        ViewGroup content = game.controller.get().findViewById(android.R.id.content);
        for (int i = 0; i < content.getChildCount(); i++) {
            if (content.getChildAt(i) instanceof RelativeLayout) {
                return (RelativeLayout) content.getChildAt(i);
            }
        }
        return null;
    }

    @Test
    public void theYouTubeViewLoadsInTheLayoutAndCloses() {
        game = Launch.start();
        YouTubeServiceBridge youTube = DI.getRootInjector().getInstance(YouTubeServiceBridge.class);
        int before = game.received().length();
        youTube.init(50, 50, 80, 60, "video1");
        assertTrue(youTube.isCreated());
        youTube.loadUrl("https://www.youtube.com/embed/abc");
        // runs the game 100 ms so the loaded view is in the layout before it is read
        game.run(100);
        WebView view = (WebView) youTubeLayout().getChildAt(0);
        // the page finishes loading, as the web view tells its client
        shadowOf(view).getWebViewClient().onPageFinished(view, "about:blank");
        awaitEngine(YOUTUBE + "onLoad()", before);

        youTube.destroy();
        awaitEngine(YOUTUBE + "onClose()", before);
        // the destroy empties the layout but leaves it in content, so youTubeLayout() still finds
        // it here
        assertEquals(0, youTubeLayout().getChildCount());
        assertFalse(youTube.isCreated());
        // once destroyed, a new view can be created straight through the service manager
        assertTrue(ServiceManager.instance().createYouTubeWebView(80, 60, 50, 50, new YouTubeDelegateWrapperJni("video2")));
    }

    // a second load before the page finished keeps the one view in the layout; the page finishing after a destroy
    // is not heard
    @Test
    public void theYouTubeViewLoadsTwiceInOneViewAndIsQuietAfterItsDestroy() {
        game = Launch.start();
        YouTubeServiceBridge youTube = DI.getRootInjector().getInstance(YouTubeServiceBridge.class);
        youTube.init(50, 50, 80, 60, "video1");
        youTube.loadUrl("https://www.youtube.com/embed/abc");
        youTube.loadUrl("https://www.youtube.com/embed/def");
        game.run(100);
        // two loads before the page finished still leave a single child, the one web view
        assertEquals(1, youTubeLayout().getChildCount());

        // the view is kept from before the destroy so its client can still be called after it
        WebView view = (WebView) youTubeLayout().getChildAt(0);
        youTube.destroy();
        // taken after the destroy, so its onClose is outside what is checked
        int before = game.received().length();
        shadowOf(view).getWebViewClient().onPageFinished(view, "about:blank");
        game.run(100);
        assertFalse(game.received().substring(before).contains(YOUTUBE + "onLoad()"));
    }

    // the game's latest view (its notification id) hears the thumbnail, with the file it was written to
    @Test
    public void aThumbnailIsWrittenAndReportedWithItsFile() throws Exception {
        // five bytes to serve and compare byte by byte with the written file
        byte[] image = {(byte) 0xff, (byte) 0xd8, 1, 2, 3};
        // the port named in the download URL below; a backlog of 0 lets the system choose its
        // default
        server = HttpServer.create(new InetSocketAddress("localhost", 18520), 0);
        server.createContext("/abc.jpg", exchange -> {
            exchange.sendResponseHeaders(200, image.length);
            exchange.getResponseBody().write(image);
            exchange.close();
        });
        server.start();
        game = Launch.start();
        YouTubeServiceBridge youTube = DI.getRootInjector().getInstance(YouTubeServiceBridge.class);
        // the first view is created and destroyed before the second, so the report must name the
        // second, the latest one
        youTube.init(50, 50, 80, 60, "first");
        youTube.destroy();
        youTube.init(50, 50, 80, 60, "second");
        File file = new File(game.controller.get().getCacheDir(), "abc.jpg");
        int before = game.received().length();
        youTube.downloadThumbnail("abc", "http://localhost:18520/abc.jpg", file.getPath());
        // the call carries the id, the file path, true and the latest view's notification id
        awaitEngine(YOUTUBE + "onImageDownloadWithNotification(abc, " + file.getPath() + ", true, second)", before);
        // the file holds exactly the served bytes
        assertArrayEquals(image, Files.readAllBytes(file.toPath()));
    }
}
