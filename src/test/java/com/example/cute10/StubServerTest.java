package com.example.cute10;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.example.cute10.manager.UserManager;
import com.example.cute10.network.ApiClient;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;

import stubs.RestServerStub;

/**
 * Starts the REST stand-in on a free loopback port for each test and points the app at it.
 * Robolectric keeps the app's static singletons from test to test, so they are dropped here:
 * the app builds them anew against this test's application.
 */
public abstract class StubServerTest {

    protected RestServerStub server;

    @Before
    public void startServer() throws Exception {
        server = new RestServerStub(0, "alice:secret:alice@example.com");
        System.setProperty("api.base.url", "http://127.0.0.1:" + server.port() + "/api/");
        for (Class<?> singleton : new Class<?>[]{ApiClient.class, UserManager.class}) {
            Field instance = singleton.getDeclaredField("instance");
            instance.setAccessible(true);
            instance.set(null, null);
        }
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /** Lets the app's threads work and runs what they post to the main looper, until done. */
    protected static void waitFor(BooleanSupplier done) throws InterruptedException {
        waitFor(done, true);
    }

    /** As waitFor, but with runMainLooper false what the threads post to the main looper waits. */
    protected static void waitFor(BooleanSupplier done, boolean runMainLooper) throws InterruptedException {
        for (int i = 0; !done.getAsBoolean(); i++) {
            assertTrue("timed out", i < 200);
            Thread.sleep(20);
            if (runMainLooper) {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            }
        }
    }
}
