package com.privotec.mpandroid;

import android.os.Looper;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.cocos2dx.lib.Cocos2dxEngine;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowStatFs;

import static org.robolectric.Shadows.shadowOf;

// Starts the game as Android does (not a test: no assertions): builds MainActivity, then lets the
// main looper run (its clock following real time) until the engine has received onPSDKReady or 60 s pass.
// Logcat goes to stdout. The tests start the game the same way.
@RunWith(RobolectricTestRunner.class)
public class Launch {
    public static final String PSDK_READY = "PSDKServicesWrapperJni.onPSDKReady()";

    public ActivityController<MainActivity> controller;
    private int engineStart;

    public Launch() {
    }

    // the steps of setup(), with the engine's library loaded by create() before its calls are counted
    private Launch(Class<MainActivity> activityClass) {
        ShadowStatFs.registerStats("/", 1 << 20, 1 << 19, 1 << 19); // the device's storage: 4 GB, half free
        controller = Robolectric.buildActivity(activityClass).create();
        engineStart = Cocos2dxEngine.received().length();
        controller.start().postCreate(null).resume().visible().topActivityResumed(true);
    }

    public static Launch start() {
        Launch game = new Launch(MainActivity.class);
        game.runUntil(PSDK_READY, 0, 60000);
        return game;
    }

    // what the engine has received since this start
    public String received() {
        return Cocos2dxEngine.received().substring(engineStart);
    }

    // runs until the engine receives the call, at or after offset "from" of received()
    public boolean runUntil(final String engineCall, final int from, long timeoutMillis) {
        return runUntil(() -> received().indexOf(engineCall, from) >= 0, timeoutMillis);
    }

    // runs until the condition holds; false if it still does not after the time-out
    public boolean runUntil(BooleanSupplier condition, long timeoutMillis) {
        long end = System.currentTimeMillis() + timeoutMillis;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                return false;
            }
            run(20);
        }
        return true;
    }

    public void run(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    public void stop() {
        controller.pause().stop().destroy();
    }

    @Test
    public void launch() {
        ShadowLog.stream = System.out;
        start();
    }
}
