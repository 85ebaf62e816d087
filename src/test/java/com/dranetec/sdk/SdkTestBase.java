/*
 * Base for the SDK's Robolectric tests. Before each test it starts an in-process TrackingServer on
 * a free loopback port that answers only requests carrying mKey, points the SDK at it through the
 * dranetec.server.url system property, and runs InitProvider as Android does at app start. After
 * each test it stops the server. idleUntil lets subclasses wait for work that finishes on other
 * threads or on the main looper.
 */
package com.dranetec.sdk;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import com.dranetec.sdk.utils.InitProvider;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;
import java.util.function.BooleanSupplier;

import trackingserver.TrackingServer;

/** Starts the SDK as the app does, against a server stand-in that accepts mKey. */
abstract class SdkTestBase {
    /**
     * A new random key for each test instance, so each test's server accepts only the SDK built
     * with that key.
     */
    final String mKey = "pk_" + UUID.randomUUID();
    TrackingServer mServer;
    Application mApp;

    @Before
    public void startServer() throws Exception {
        // The JVM's HttpURLConnection refuses PATCH, which Android's accepts: PATCH takes TRACE's place.
        Field field = HttpURLConnection.class.getDeclaredField("methods");
        field.setAccessible(true);
        List<String> methods = Arrays.asList((String[]) field.get(null));
        // Arrays.asList writes through to the static array, so the swap changes the JVM-wide list;
        // the contains check matters on a second run in the same JVM, where TRACE is gone and
        // indexOf would give -1, making set throw.
        if (!methods.contains("PATCH")) methods.set(methods.indexOf("TRACE"), "PATCH");
        // Port 0 lets the OS pick a free port; getPort reads back the one it chose.
        mServer = new TrackingServer(0, mKey);
        // Set ahead of InitProvider, so a read of it during start-up already sees the local
        // server.
        System.setProperty("dranetec.server.url", "http://127.0.0.1:" + mServer.getPort() + "/");
        Robolectric.setupContentProvider(InitProvider.class);
        mApp = RuntimeEnvironment.getApplication();
    }

    @After
    public void stopServer() {
        mServer.stop();
    }

    /**
     * Polls every 20 ms for up to 10 s. Before each check it drains the main looper's queued work,
     * so callbacks posted there can make the condition true. If the condition never holds, the
     * test fails with "timed out".
     */
    static void idleUntil(BooleanSupplier condition) throws InterruptedException {
        for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end; Thread.sleep(20)) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
        }
        fail("timed out");
    }
}
