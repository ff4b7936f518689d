package com.alvonor.mobile.appstore;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import store.StoreServer;

/**
 * Starts the store stand-in on the port of the appstore.host setting and runs
 * the main looper, its clock going on, until the app's background work has
 * shown its result.
 */
public class TestSupport {

    public static StoreServer store() {
        String host = System.getProperty("appstore.host", "127.0.0.1:8089");
        return StoreServer.start(Integer.parseInt(host.substring(host.indexOf(':') + 1)));
    }

    public static void waitUntil(BooleanSupplier done) {
        long end = System.currentTimeMillis() + 10000;
        while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                break;
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue("timed out", done.getAsBoolean());
    }
}
