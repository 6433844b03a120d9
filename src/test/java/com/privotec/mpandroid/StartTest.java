/*
 * drives the game's start and lifecycle under Robolectric and checks them by the engine calls
 * heard in game.received(), each read past an offset taken before the action, and by the session
 * number and time the service manager keeps. Time away is simulated: game.run moves the game
 * forward and game.controller pauses and resumes the activity. unityStart is tried both from a
 * separate thread, with the game pumped until that thread ends, and from the test's own thread.
 * tearDown stops the game after each test.
 */
package com.privotec.mpandroid;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.privotec.mobile.acs.services.RewardedAdsServiceBridge;
import com.privotec.mobile.acs.services.di.DI;
import com.privotec.mobile.services.SocialGameServiceBridge;
import com.privotec.publishingsdk.core.AppLifeCycleMgr;
import com.privotec.publishingsdk.core.ServiceManager;
import com.privotec.publishingsdk.core.StartupDelegate;
import com.privotec.publishingsdk.core.utils.PSDKTimeManager;

import java.util.concurrent.atomic.AtomicReference;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    private Launch game;

    @After
    public void tearDown() {
        if (game != null) {
            game.stop();
        }
    }

    @Test
    public void startReachesPsdkReadyAfterSplashAndConfiguration() {
        game = Launch.start();

        String received = game.received();
        // indexOf gives -1 for a call that never came
        int added = received.indexOf("PSDKServicesWrapperJni.onSplashScreenAdded()");
        int configurationReady = received.indexOf("PSDKServicesWrapperJni.onConfigurationReady()");
        int done = received.indexOf("PSDKServicesWrapperJni.onSplashScreenDone()");
        int psdkReady = received.indexOf(Launch.PSDK_READY);
        // the splash is shown from the lifecycle's background tasks, so it may come before or after onConfigurationReady
        assertTrue(received, added >= 0 && added < done && configurationReady >= 0 && configurationReady < psdkReady && done < psdkReady);
        assertNotNull(ServiceManager.instance().getConfigurationFetcher());
    }

    @Test
    public void resumeIsClassifiedByTimeAway() {
        game = Launch.start();
        AppLifeCycleMgr lifeCycle = ServiceManager.instance().getAppLifeCycleMgr();
        lifeCycle.setConfigParams(1, 3); // seconds: away 0-1 resumes, 2-3 starts a new session, 4 or more restarts
        long session = lifeCycle.getSessionNumber();

        // paused and resumed with no time run, so 0 s away and the same session
        game.controller.pause();
        game.controller.resume();
        assertEquals("resume", session, lifeCycle.getSessionNumber());

        game.controller.pause();
        // 2.1 s away, past the 1 s limit and within 3, so a new session
        game.run(2100);
        int before = game.received().length();
        game.controller.resume();
        assertEquals("new session", session + 1, lifeCycle.getSessionNumber());
        game.run(500);
        // a new session does not fetch the configuration again; 500 ms after the resume no
        // onConfigurationReady was heard
        assertFalse(game.received().substring(before).contains("onConfigurationReady"));

        game.controller.pause();
        // 4.1 s away is past 3, so a restart, and the configuration is fetched and heard again
        game.run(4100);
        before = game.received().length();
        game.controller.resume();
        assertEquals("restart", session + 2, lifeCycle.getSessionNumber());
        assertTrue(game.runUntil("PSDKServicesWrapperJni.onConfigurationReady()", before, 5000));
    }

    @Test
    public void setupFailsWithoutGlobalOrOnABadBody() throws Exception {
        game = Launch.start();
        // a body with no global object and a body cut off mid-JSON both make unityStart return
        // null
        assertNull(unityStart("{\"splash\": {\"included\": true}}"));
        assertNull(unityStart("{\"global\": "));
    }

    // unityStart called from another thread, such as the game's own: setup runs on the UI thread while the caller waits
    private ServiceManager unityStart(final String json) throws InterruptedException {
        // stays null if unityStart returned null or the caller thread threw before setting it
        final AtomicReference<ServiceManager> result = new AtomicReference<ServiceManager>();
        Thread caller = new Thread(new Runnable() {
            @Override
            public void run() {
                result.set(ServiceManager.unityStart(json, game.controller.get(), new StartupDelegate() {
                    @Override
                    public void onConfigurationReady() {
                    }

                    @Override
                    public void onPSDKReady() {
                    }
                }));
            }
        });
        caller.start();
        // the test thread keeps running the game in 10 ms steps while the caller is alive, so the
        // setup on the UI side can run; a join here would block the thread that has to run it
        while (caller.isAlive()) {
            game.run(10);
        }
        return result.get();
    }

    // the game may call unityStart on the UI thread itself
    @Test(timeout = 120000)
    public void unityStartOnTheUiThreadReturnsTheServiceManager() {
        game = Launch.start();
        // this body has a global object, so setup succeeds and returns the instance
        // ServiceManager.instance() gives
        assertSame(ServiceManager.instance(), ServiceManager.unityStart("{\"global\": {\"store\": \"amazon\", \"language\": \"en\","
                + " \"orientation\": \"landscape\"}}", game.controller.get(), null));
    }

    @Test
    public void totalGameTimeCountsThePlayBeforeAPauseOnce() {
        game = Launch.start();
        PSDKTimeManager time = ServiceManager.instance().getPsdkTimeManager();
        long start = time.now();
        long total = time.getTotalGameTime();
        game.run(1000);
        game.controller.pause();
        game.controller.resume();
        game.run(500);
        // the total may grow by at most the time that passed plus 100 ms; e.g. 1500 ms passed
        // allows up to 1600, while counting the first 1000 ms again would give about 2500
        assertTrue(time.getTotalGameTime() - total <= time.now() - start + 100);
    }

    // in a new session the SDK is ready once the game says it is; what was shown and closed before is not heard as showing
    @Test
    public void anAdAndAchievementsShownAndClosedBeforeTheSdkIsReadyAreNotReplayed() {
        game = Launch.start();
        RewardedAdsServiceBridge rewardedAds = DI.getRootInjector().getInstance(RewardedAdsServiceBridge.class);
        // the ad and the social connection must both be ready before the session changes
        assertTrue(game.runUntil(rewardedAds::isAdReady, 10000));
        assertTrue(game.runUntil("SocialGameDelegateWrapperJni.socialServiceConnected()", 0, 10000));
        // 1 s to resume and 60 to restart, so 2.1 s away starts a new session and not a restart
        ServiceManager.instance().getAppLifeCycleMgr().setConfigParams(1, 60);
        game.controller.pause();
        game.run(2100);
        game.controller.resume();

        int before = game.received().length();
        rewardedAds.showAd();
        assertTrue(game.runUntil("RewardedAdsDelegateWrapperJni.adDidClose()", before, 5000));
        Activity main = game.controller.get();
        assertTrue(DI.getRootInjector().getInstance(SocialGameServiceBridge.class).showAchievements());
        ShadowActivity.IntentForResult started = shadowOf(main).getNextStartedActivityForResult();
        // the screen is not built; its result comes back at once as cancelled
        shadowOf(main).receiveResult(started.intent, Activity.RESULT_CANCELED, null);
        assertTrue(game.runUntil("SocialGameDelegateWrapperJni.achievementsDidClose(true)", before, 5000));

        int closed = game.received().length();
        // only after the game says it is ready is PSDK_READY heard again
        ServiceManager.instance().getAppLifeCycleMgr().appIsReady();
        assertTrue(game.runUntil(Launch.PSDK_READY, closed, 5000));
        game.run(500);
        String calls = game.received().substring(closed);
        // nothing heard after that point may announce the ad or the achievements as showing,
        // though both were shown earlier in the session
        assertFalse(calls, calls.contains("adWillShow") || calls.contains("achievementsWillShow"));
    }

    // after a start without network the configuration is fetched again once the network is back, and the game hears it
    @Test
    public void theConfigurationFetchedAgainWhenTheNetworkReturnsIsHeardAgain() {
        // the application's service, so the network is gone before the game starts
        ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        // kept so the same network can be put back later
        NetworkInfo network = connectivity.getActiveNetworkInfo();
        shadowOf(connectivity).setActiveNetworkInfo(null);
        game = Launch.start();
        // even with no network a first banner configuration update is heard
        assertTrue(game.runUntil("BannersDelegateWrapperJni.onBannerConfigurationUpdate()", 0, 10000));

        int before = game.received().length();
        shadowOf(connectivity).setActiveNetworkInfo(network);
        // the restored network is announced by the connectivity broadcast, and the fetch that
        // follows must be heard
        game.controller.get().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        assertTrue(game.runUntil("BannersDelegateWrapperJni.onBannerConfigurationUpdate()", before, 10000));
        // the new configuration reaches the location listener too
        assertTrue(game.runUntil("LocationMgrDelegateWrapperJni.onConfigurationLoaded()", before, 5000));
    }
}
