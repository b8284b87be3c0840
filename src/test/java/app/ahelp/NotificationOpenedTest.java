/*
 * Sends broadcasts to NotificationOpenedReceiver carrying notification JSON in an extra and checks
 * what the handler given to the builder receives. The opened list collects each result, so its
 * size shows how many broadcasts produced a call. The tests cover a single object with an action
 * id, an array, and text that is not JSON.
 */
package app.ahelp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class NotificationOpenedTest extends AHelpTestBase {

    private final List<AHNotificationOpenResult> opened = new ArrayList<>();

    private void open(String json) {
        app.sendBroadcast(new Intent(app, NotificationOpenedReceiver.class).putExtra(NotificationOpenedProcessor.EXTRA_NOTIFICATION, json));
    }

    @Test
    public void openedNotificationReachesTheHandler() throws Exception {
        new AHelp.Builder(app, APP_ID, SENDER_ID).setNotificationOpenedHandler(opened::add).build();

        // Because action_id is present, the result's action is ActionTaken with that id.
        open("{\"id\":\"n1\",\"title\":\"Hi\",\"body\":\"Sale\",\"data\":{\"k\":\"v\"},\"action_id\":\"reply\"}");
        waitFor(() -> opened.size() == 1);

        AHNotificationOpenResult result = opened.get(0);
        assertEquals("n1", result.notification.payload.notificationID);
        assertEquals("Hi", result.notification.payload.title);
        assertEquals("Sale", result.notification.payload.body);
        assertEquals("v", result.notification.payload.additionalData.getString("k"));
        assertTrue(result.notification.shown);
        assertEquals(AHNotificationAction.ActionType.ActionTaken, result.action.type);
        assertEquals("reply", result.action.actionID);
    }

    @Test
    public void arraysAreOpenedAndUnreadableDataIsDropped() {
        new AHelp.Builder(app, APP_ID, SENDER_ID).setNotificationOpenedHandler(opened::add).build();

        // Text that is not JSON produces no result, while the array's element is opened.
        open("not json");
        open("[{\"id\":\"n2\",\"title\":\"Two\"}]");
        waitFor(() -> opened.size() == 1);
        // Draining the main looper runs any delivery still pending, so a late second result would
        // show in the size check.
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(1, opened.size());
        assertEquals("Two", opened.get(0).notification.payload.title);
        // Without action_id, the action type is Opened and actionID stays null.
        assertEquals(AHNotificationAction.ActionType.Opened, opened.get(0).action.type);
        assertNull(opened.get(0).action.actionID);
    }
}
