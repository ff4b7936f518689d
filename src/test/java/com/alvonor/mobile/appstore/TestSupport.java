package com.alvonor.mobile.appstore;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityThread;
import android.os.AsyncTask;
import android.os.Looper;

import java.time.Duration;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.function.BooleanSupplier;

import org.junit.rules.ExternalResource;
import org.junit.rules.TestRule;
import org.robolectric.RuntimeEnvironment;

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

    /**
     * A test's host: in touch mode, as a phone that is touched (no list row is selected, so a
     * paged list loads its next page only on scrolling); after the test, the threads that it
     * started are ended and its AsyncTasks waited for, so that no later test meets them.
     */
    public static TestRule host() {
        return new ExternalResource() {
            private Set<Thread> mBefore;

            @Override
            protected void before() {
                ((ActivityThread) RuntimeEnvironment.getActivityThread()).getInstrumentation().setInTouchMode(true);
                mBefore = new HashSet<>(Thread.getAllStackTraces().keySet());
            }

            @Override
            protected void after() {
                ThreadPoolExecutor tasks = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
                long end = System.currentTimeMillis() + 30000;
                boolean running;
                do {
                    long done = tasks.getCompletedTaskCount();
                    running = false;
                    try {
                        for (Thread t : Thread.getAllStackTraces().keySet()) {
                            if (!mBefore.contains(t) && t.getName().startsWith("Thread-")) {
                                t.interrupt();
                                t.join(Math.max(1, end - System.currentTimeMillis()));
                                running |= t.isAlive();
                            }
                        }
                        Thread.sleep(50);
                    } catch (InterruptedException e) {
                        break;
                    }
                    running |= tasks.getActiveCount() > 0 || done != tasks.getCompletedTaskCount();
                } while (running && System.currentTimeMillis() < end);
                assertFalse("threads or tasks still running", running);
            }
        };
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
