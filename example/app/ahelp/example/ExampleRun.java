package app.ahelp.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import app.ahelp.NotificationOpenedReceiver;
import app.ahelp.server.AHelpServerStub;

import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * The host's part, with Robolectric as Android: starts the stand-in server before the application
 * is created, then an activity, an install-referrer and a notification-opened broadcast, and
 * prints what the server holds. It asserts nothing.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = ExampleApplication.class)
public class ExampleRun {
    private static AHelpServerStub server;

    @BeforeClass
    public static void startServer() throws Exception {
        server = new AHelpServerStub(new JSONArray("[{\"topic\":1,\"topic_slug\":\"news\",\"status\":1,\"status_detail\":\"\"}]"));
        // Set before the application is created, so every relative request AHelp makes goes to the
        // stub instead of the default address.
        System.setProperty("ahelp.api.base", server.baseUrl());
    }

    @Test
    public void run() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Lets the registration started in ExampleApplication.onCreate finish before the first
        // activity opens.
        runMainLooper();
        Robolectric.buildActivity(ExampleActivity.class).setup();
        runMainLooper();
        // An implicit broadcast, so only receivers registered for the install-referrer action hear
        // it.
        app.sendBroadcast(new Intent("com.android.vending.INSTALL_REFERRER").putExtra("referrer", "utm_source=example&utm_medium=run"));
        // An explicit intent to NotificationOpenedReceiver. The extra is a single object, which
        // the processor wraps in an array.
        app.sendBroadcast(new Intent(app, NotificationOpenedReceiver.class)
                .putExtra("ahelp_notification", "{\"id\":\"n1\",\"title\":\"Hello\",\"body\":\"From the example\",\"data\":{\"screen\":\"main\"}}"));
        runMainLooper();
        // The screen is opened again: events that came while a batch was on its way go with this one.
        Robolectric.buildActivity(ExampleActivity.class).setup();
        runMainLooper();

        // Keys are the server's device ids, and values hold that device's tokens, events and
        // topics.
        for (Map.Entry<String, JSONObject> device : server.devices().entrySet()) {
            JSONObject value = device.getValue();
            System.out.println("server device " + device.getKey() + " fcm_token=" + value.optString("fcm_token")
                    + " onesignal_token=" + value.optString("onesignal_token"));
            JSONArray events = value.getJSONArray("events");
            for (int i = 0; i < events.length(); i++)
                System.out.println("server event " + events.getJSONObject(i));
            System.out.println("server topics " + value.getJSONArray("topics"));
        }
        server.stop();
    }

    /** Lets the background work end and runs what it posts to the main thread. */
    private static void runMainLooper() throws InterruptedException {
        // About two seconds in all: 100 rounds of idling plus a 20 ms sleep, so background threads
        // have time to post their results.
        for (int i = 0; i < 100; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }
}
