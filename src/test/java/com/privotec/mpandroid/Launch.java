package com.privotec.mpandroid;

import android.os.Looper;

import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.net.InetSocketAddress;
import java.security.KeyStore;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;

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
        // At 4096 bytes a block, 1 << 20 blocks make 4 GiB, and 1 << 19 free and available blocks
        // make half of it.
        ShadowStatFs.registerStats("/", 1 << 20, 1 << 19, 1 << 19); // the device's storage: 4 GB, half free
        controller = Robolectric.buildActivity(activityClass).create();
        // Cocos2dxEngine.received() is shared by every game run in this JVM. This offset is where
        // this start's calls begin.
        engineStart = Cocos2dxEngine.received().length();
        controller.start().postCreate(null).resume().visible().topActivityResumed(true);
    }

    public static Launch start() {
        Launch game = new Launch(MainActivity.class);
        // The result is not checked: a start without onPSDKReady still returns after 60 s, and
        // each test waits for what it needs.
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
        // The condition is tested before each step, so one that is already true returns at once
        // without running the looper.
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                return false;
            }
            // Each step sleeps in real time and idles the looper by the same amount. The time-out
            // is wall time, overshot by at most one step plus the condition's cost.
            run(20);
        }
        return true;
    }

    public void run(long millis) {
        try {
            // Sleeping first keeps the wall clock and the looper's clock moving together, for code
            // that reads either one.
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    // the defaults that httpsServer replaces and stopServer restores
    private static final SSLSocketFactory DEFAULT_SOCKET_FACTORY = HttpsURLConnection.getDefaultSSLSocketFactory();
    private static final HostnameVerifier DEFAULT_VERIFIER = HttpsURLConnection.getDefaultHostnameVerifier();

    // an https server on localhost at the port, with a key pair keytool makes in dir; HttpsURLConnection trusts it
    // until stopServer
    public static HttpsServer httpsServer(File dir, int port) throws Exception {
        File keyStoreFile = new File(dir, "localhost.p12");
        // A new key pair is made on each call, valid for one day, with localhost as both subject
        // and alternative name so hostname checks pass.
        Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
                "-keystore", keyStoreFile.getPath(), "-storetype", "PKCS12", "-storepass", "secret", "-alias", "localhost",
                "-keyalg", "RSA", "-dname", "CN=localhost", "-ext", "SAN=dns:localhost", "-validity", "1").inheritIO().start();
        if (keytool.waitFor() != 0) {
            throw new IllegalStateException("keytool failed");
        }
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        keyStore.load(new FileInputStream(keyStoreFile), "secret".toCharArray());
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(keyStore, "secret".toCharArray());
        TrustManagerFactory trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        // The same keystore serves as the trust store, so its own self-signed certificate is the
        // only one trusted.
        trust.init(keyStore);
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(keys.getKeyManagers(), trust.getTrustManagers(), null);

        // The server is returned unstarted; the caller adds handlers and starts it. A backlog of 0
        // takes the system default.
        HttpsServer httpsServer = HttpsServer.create(new InetSocketAddress("localhost", port), 0);
        httpsServer.setHttpsConfigurator(new HttpsConfigurator(context));
        // These defaults are process-wide. Every HttpsURLConnection in the JVM uses them, and only
        // the host "localhost" is accepted, until stopServer.
        HttpsURLConnection.setDefaultSSLSocketFactory(context.getSocketFactory());
        HttpsURLConnection.setDefaultHostnameVerifier((host, session) -> "localhost".equals(host));
        return httpsServer;
    }

    // stops the server; HttpsURLConnection trusts its defaults again
    public static void stopServer(HttpServer server) {
        // Stops at once, without waiting for open exchanges.
        server.stop(0);
        HttpsURLConnection.setDefaultSSLSocketFactory(DEFAULT_SOCKET_FACTORY);
        HttpsURLConnection.setDefaultHostnameVerifier(DEFAULT_VERIFIER);
    }

    public void stop() {
        // The lifecycle is walked down in order: pause, stop, destroy.
        controller.pause().stop().destroy();
    }

    @Test
    public void launch() {
        ShadowLog.stream = System.out;
        start();
    }
}
