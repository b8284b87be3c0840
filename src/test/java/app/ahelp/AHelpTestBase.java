/*
 * Base for the Robolectric tests. Before each test it clears the static state of AHelp, the
 * database helper, the lifecycle handler and the log level, then starts a fresh stub server and
 * points the REST client at it through the system property. Helpers build AHelp, run the main
 * looper until a condition holds, and read events from the server and the local database, some
 * through reflection into private fields.
 */
package app.ahelp;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.database.DatabaseUtils;
import android.os.Looper;

import app.ahelp.server.AHelpServerStub;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Starts the stand-in server for each test, points AHelp at it and clears the singletons that a
 * run would otherwise carry from one test to the next.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AHelpTestBase {
    static final String APP_ID = "app-1";
    static final String SENDER_ID = "1234567";

    AHelpServerStub server;
    Application app;

    @Before
    public void setUpServer() throws Exception {
        // Clearing comes before any build, so each test's Builder makes a new instance and a new
        // helper bound to this test's application.
        resetStatic(AHelp.class, "instance", null);
        resetStatic(AHelpDbHelper.class, "sInstance", null);
        resetStatic(ActivityLifecycleHandler.class, "curActivity", null);
        resetStatic(ActivityLifecycleHandler.class, "mActivityAvailableListener", null);
        resetStatic(ActivityLifecycleHandler.class, "startedCount", 0);
        resetStatic(AHelpLog.class, "logCatLevel", AHelpLog.LOG_LEVEL.WARN);
        app = RuntimeEnvironment.getApplication();
        startServer(new JSONArray());
    }

    void startServer(JSONArray topics) throws Exception {
        // Stops an earlier server, so a test can restart with other topics; the property is then
        // pointed at the new address.
        if (server != null)
            server.stop();
        server = new AHelpServerStub(topics);
        System.setProperty(AHelpRestClient.BASE_URL_PROPERTY, server.baseUrl());
    }

    @After
    public void stopServer() {
        server.stop();
        server = null;
        // Closes the helper after the test, before the next setUp sets sInstance to null.
        AHelpDbHelper.getInstance(app).close();
    }

    static void resetStatic(Class<?> type, String name, Object value) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        // The target is null because every field reset here is static.
        field.set(null, value);
    }

    AHelp build(Ids ids) {
        return new AHelp.Builder(app, APP_ID, SENDER_ID).idsAvailable(ids).build();
    }

    /** Builds AHelp and waits until the device is registered; returns its id. */
    String buildRegistered() {
        Ids ids = new Ids();
        build(ids);
        // Registration finishes asynchronously, so the list is polled until one id has arrived.
        waitFor(() -> ids.ids.size() == 1);
        return ids.ids.get(0);
    }

    /** Runs the main looper until the condition holds, while the background threads work. */
    static void waitFor(Callable<Boolean> condition) {
        // Fails after 15 seconds. Each pass idles the main looper so posted callbacks run, then
        // sleeps 10 ms to let worker threads progress.
        long end = System.currentTimeMillis() + 15000;
        try {
            while (!condition.call()) {
                assertTrue("timed out", System.currentTimeMillis() < end);
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(10);
            }
        } catch (Exception e) {
            // Only exceptions from the condition or the sleep are wrapped; the timeout's
            // AssertionError is not an Exception and passes straight through.
            throw new AssertionError(e);
        }
    }

    JSONArray serverEvents(String userId) throws Exception {
        return server.device(userId).getJSONArray("events");
    }

    /** True while AHelpEvent sends a batch. */
    static boolean flushing() throws Exception {
        Field eventField = AHelp.class.getDeclaredField("aHelpEvent");
        eventField.setAccessible(true);
        Field lock = AHelpEvent.class.getDeclaredField("isAHelpLock");
        lock.setAccessible(true);
        // Reads the private isAHelpLock flag on the live instance's aHelpEvent field.
        return lock.getBoolean(eventField.get(AHelp.getInstance()));
    }

    /** Rows of the local events table, all or those with the given status. */
    long localEventCount(Event.EventStatus status) {
        // A null status counts every row; otherwise the numeric id is matched, for example SENDING
        // compares status = "1".
        return DatabaseUtils.queryNumEntries(AHelpDbHelper.getInstance(app).getReadableDbWithRetries(), "events",
                status == null ? null : "status = ?", status == null ? null : new String[]{String.valueOf(status.getId())});
    }

    /**
     * Keeps each id from idsAvailable in arrival order.
     */
    static class Ids implements AHelp.IdsAvailableHandler {
        final List<String> ids = new ArrayList<>();
        /**
         * How many times idsUnAvailable was called.
         */
        int unavailable;

        @Override
        public void idsAvailable(String userId) {
            ids.add(userId);
        }

        @Override
        public void idsUnAvailable() {
            unavailable++;
        }
    }
}
