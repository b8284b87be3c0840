/*
 * Covers sendEvent and its reserved-category helpers. A valid event is written to the local events
 * table, sent to the fake server and then deleted locally. Invalid or reserved input is refused
 * before anything is stored. Events kept from before registration leave in batches of ten, and a
 * refused batch goes back to QUEUE status. Each send is followed by a wait for the server count
 * and for !flushing(), so the next send starts only after the previous flush has finished and the
 * server's order matches the order of the calls.
 */
package app.ahelp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Fragment;
import android.content.ContentValues;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLog;

public class EventsTest extends AHelpTestBase {

    @Test
    public void sendEventStoresThenSendsToTheLogger() throws Exception {
        String userId = buildRegistered();
        AHelp aHelp = AHelp.getInstance();

        // The screen name comes from what is passed: the Activity's class, the Fragment's class,
        // or the string itself.
        aHelp.sendEvent(new Activity(), "shop", "click", "buy", 5);
        waitFor(() -> serverEvents(userId).length() == 1 && !flushing());
        aHelp.sendEvent(new Fragment(), "shop", "view", "list", 1);
        waitFor(() -> serverEvents(userId).length() == 2 && !flushing());
        aHelp.sendEvent("Cart", "shop", "pay", "card", 2);
        waitFor(() -> serverEvents(userId).length() == 3 && !flushing());

        JSONObject first = serverEvents(userId).getJSONObject(0);
        assertEquals("shop", first.getString("cat"));
        assertEquals("click", first.getString("action"));
        assertEquals("buy", first.getString("label"));
        assertEquals(5, first.getInt("value"));
        assertEquals(Activity.class.getName(), first.getString("s_name"));
        // sdk_ver is the fixed value 125, and c_at is a UTC timestamp to the second, for example
        // 2020-01-31T12:00:00Z.
        assertEquals(125, first.getInt("sdk_ver"));
        assertTrue(first.has("app_ver") && first.has("uuid"));
        assertTrue(first.getString("c_at").matches("\\d{4}-\\d\\d-\\d\\dT\\d\\d:\\d\\d:\\d\\dZ"));
        assertEquals(Fragment.class.getName(), serverEvents(userId).getJSONObject(1).getString("s_name"));
        assertEquals("Cart", serverEvents(userId).getJSONObject(2).getString("s_name"));
        // localEventCount(null) counts rows of any status, so zero shows that every sent event was
        // deleted locally.
        assertEquals(0L, localEventCount(null));
    }

    @Test
    public void reservedKeysAndEmptyFieldsAreRefused() {
        buildRegistered();
        AHelp aHelp = AHelp.getInstance();

        // Refused in turn: a reserved category, a reserved screen action, an empty label and an
        // empty screen name; none of them reach the table.
        aHelp.sendEvent("Home", EventKeys.ReserveCatValue.PAYMENT_CAT.getValue(), "click", "buy", 1);
        aHelp.sendEvent(new Activity(), "shop", EventKeys.ReserveActionValue.SCREEN_ACTION.getValue(), "buy", 1);
        aHelp.sendEvent("Home", "shop", "click", "", 1);
        aHelp.sendEvent("", "shop", "click", "buy", 1);

        assertEquals(0L, localEventCount(null));
    }

    @Test
    public void debugMessagesReachLogcatOnlyWithDebugEnabled() {
        String emptyField = "category & action & label & screenName must not be empty or null";
        buildRegistered();
        AHelp.getInstance().sendEvent("Home", "shop", "click", "", 1);
        AHelp.getInstance().sendEvent(new Activity(), EventKeys.ReserveCatValue.PAYMENT_CAT.getValue(), "click", "buy", 1);
        // Without debug enabled, the empty-field message is not logged at DEBUG, but the
        // reserved-key warning is still logged at WARN.
        assertFalse(logged(Log.DEBUG, emptyField));
        assertTrue(logged(Log.WARN, "you can not use reserved keys for category and action"));

        Ids ids = new Ids();
        // Rebuilding with debug on and waiting for the id makes sure the new instance is in place
        // before the next call.
        new AHelp.Builder(app, APP_ID, SENDER_ID).setDebugEnable(true).idsAvailable(ids).build();
        waitFor(() -> ids.ids.size() == 1);
        AHelp.getInstance().sendEvent("Home", "shop", "click", "", 1);
        assertTrue(logged(Log.DEBUG, emptyField));
    }

    private static boolean logged(int type, String message) {
        return ShadowLog.getLogsForTag("AHelp").stream().anyMatch(item -> item.type == type && item.msg.equals(message));
    }

    @Test
    public void eventsFromBeforeRegistrationGoOutInBatchesOfTen() throws Exception {
        // Nothing listens on port 1, so the register call fails and the callback gets unavailable
        // once.
        System.setProperty(AHelpRestClient.BASE_URL_PROPERTY, "http://127.0.0.1:1/");
        Ids ids = new Ids();
        build(ids);
        waitFor(() -> ids.unavailable == 1);
        for (int i = 0; i < 12; i++)
            AHelp.getInstance().sendEvent("Home", "shop", "click", "item" + i, i);
        // With no registered user, all twelve events stay in the local table.
        assertEquals(12L, localEventCount(null));

        System.setProperty(AHelpRestClient.BASE_URL_PROPERTY, server.baseUrl());
        // With the base URL pointing back at the fake server, idsAvailable retries registration
        // and hands on the new id.
        AHelp.getInstance().idsAvailable(ids);
        waitFor(() -> ids.ids.size() == 1);
        String userId = ids.ids.get(0);
        // This 13th event triggers a flush, which sends one batch of ten: 13 − 10 leaves 3 rows
        // locally.
        AHelp.getInstance().sendEvent("Home", "shop", "click", "item12", 12);
        waitFor(() -> !flushing());

        assertEquals(10, serverEvents(userId).length());
        assertEquals(3L, localEventCount(null));
    }

    @Test
    public void refusedBatchReturnsToTheQueue() throws Exception {
        // This users row holds a token the server has never registered, so the server refuses the
        // batch sent under it.
        ContentValues user = new ContentValues();
        user.put("token", "unknown-device");
        AHelpDbHelper.getInstance(app).getWritableDbWithRetries().insert("users", null, user);
        buildRegistered();

        AHelp.getInstance().sendEvent("Home", "shop", "click", "buy", 1);
        // The flush is already under way when sendEvent returns.
        assertTrue(flushing());
        waitFor(() -> !flushing());

        // The refused event is back in QUEUE status, and the server still has no device at all.
        assertEquals(1L, localEventCount(Event.EventStatus.QUEUE));
        assertTrue(server.devices().isEmpty());
    }

    @Test
    public void screenViewsFromCallsAndCreatedActivities() throws Exception {
        String userId = buildRegistered();

        // Creating an activity alone produces a screen view named after the activity's class.
        Robolectric.buildActivity(Activity.class).create();
        waitFor(() -> serverEvents(userId).length() == 1 && !flushing());
        // setScreenView sends under the reserved screen category and action, as asserted below.
        AHelp.getInstance().setScreenView("Home");
        waitFor(() -> serverEvents(userId).length() == 2);

        JSONArray events = serverEvents(userId);
        assertEquals(Activity.class.getName(), events.getJSONObject(0).getString("s_name"));
        assertEquals("Home", events.getJSONObject(1).getString("s_name"));
        assertEquals(EventKeys.ReserveCatValue.SCREEN_CAT.getValue(), events.getJSONObject(1).getString("cat"));
        assertEquals(EventKeys.ReserveActionValue.SCREEN_ACTION.getValue(), events.getJSONObject(1).getString("action"));
    }

    @Test
    public void exceptionsSentAndUncaughtOnesReachThePreviousHandler() throws Exception {
        Thread.UncaughtExceptionHandler original = Thread.getDefaultUncaughtExceptionHandler();
        List<Throwable> previous = new ArrayList<>();
        // The recording handler is set before buildRegistered, so the handler AHelp installs sees
        // it as the previous one and forwards the crash to it; finally restores the JVM's handler.
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> previous.add(e));
        try {
            String userId = buildRegistered();
            AHelp.getInstance().sendException(new IllegalStateException("first"));
            waitFor(() -> serverEvents(userId).length() == 1 && !flushing());
            RuntimeException crash = new RuntimeException("crash");
            // Calling the current default handler directly acts like an uncaught crash without
            // ending the test thread.
            Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), crash);
            waitFor(() -> serverEvents(userId).length() == 2);

            assertSame(crash, previous.get(0));
            JSONObject first = serverEvents(userId).getJSONObject(0);
            assertEquals(EventKeys.ReserveCatValue.EXCEPTION_CAT.getValue(), first.getString("cat"));
            // exp_d inside data holds the exception text, including its class name and message.
            assertTrue(first.getJSONObject("data").getString("exp_d").contains("IllegalStateException: first"));
            assertTrue(serverEvents(userId).getJSONObject(1).getJSONObject("data").getString("exp_d").contains("crash"));
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(original);
        }
    }

    @Test
    public void skuAndPurchaseEvents() throws Exception {
        String userId = buildRegistered();

        // Both helpers use the payment category and differ in p_type; the purchase call passes a
        // null price.
        AHelp.getInstance().sendSkuEvent("gold", 2, "token-1", "0.99", "play");
        waitFor(() -> serverEvents(userId).length() == 1 && !flushing());
        AHelp.getInstance().sendPurchaseEvent("gold", 1, "token-2", null, "play");
        waitFor(() -> serverEvents(userId).length() == 2);

        JSONObject sku = serverEvents(userId).getJSONObject(0);
        assertEquals(EventKeys.ReserveCatValue.PAYMENT_CAT.getValue(), sku.getString("cat"));
        assertEquals("sku", sku.getJSONObject("data").getString("p_type"));
        assertEquals(2, sku.getJSONObject("data").getLong("p_amount"));
        assertEquals("purchase", serverEvents(userId).getJSONObject(1).getJSONObject("data").getString("p_type"));
    }
}
