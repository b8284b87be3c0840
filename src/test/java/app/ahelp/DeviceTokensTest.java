/*
 * Checks that push identifiers reach both the fake server's device record and the local user row:
 * a OneSignal id set directly, an FCM token fetched when an activity resumes, and one fetched when
 * the instance-id service reports a refresh. Each test builds a registered instance first and then
 * polls with waitFor, because the stores finish after the triggering call returns. The outcome of
 * each local-row write is read back from the AHelp log tag through localUpdates.
 */
package app.ahelp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.database.sqlite.SQLiteDatabase;

import com.google.firebase.iid.FirebaseInstanceId;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLog;

public class DeviceTokensTest extends AHelpTestBase {

    @Test
    public void oneSignalIdGoesToTheServerAndTheLocalRow() throws Exception {
        // Debug level lets the "update local user" messages be logged, and localUpdates counts
        // those messages below.
        AHelpLog.setLogCatLevel(AHelpLog.LOG_LEVEL.DEBUG);
        String userId = buildRegistered();

        AHelp.getInstance().setOneSignalUserId("os-42");
        waitFor(() -> "os-42".equals(new LocalRepository(app).getUser().getOneSignalUserId()));

        assertEquals("os-42", server.device(userId).getString("onesignal_token"));

        // The server takes the next id, but the local row can't be written.
        AHelp.getInstance().setOneSignalUserId("os-43");
        // Dropping the users table after the call makes the local write for "os-43" fail even
        // though the server accepts the id.
        SQLiteDatabase db = AHelpDbHelper.getInstance(app).getWritableDbWithRetries();
        db.execSQL("DROP TABLE users");
        db.close();
        // Two update messages mean both writes have ended; the second reports result = false
        // because its table is gone.
        waitFor(() -> localUpdates().size() == 2);
        assertTrue(localUpdates().contains("update local user onsuccess -> result = false"));
    }

    /**
     * Keeps only the AHelp-tagged messages that start with "update local user", one for each local
     * write that is logged.
     */
    private static List<String> localUpdates() {
        return ShadowLog.getLogsForTag("AHelp").stream().map(item -> item.msg)
                .filter(msg -> msg.startsWith("update local user")).collect(Collectors.toList());
    }

    @Test
    public void pushTokenIsSentWhenAnActivityResumes() throws Exception {
        String userId = buildRegistered();

        Robolectric.buildActivity(Activity.class).create().start().resume();
        waitFor(() -> new LocalRepository(app).getUser().getFcmToken() != null);

        // getToken returns the token already made for this sender id, so it equals the one the
        // library fetched and stored.
        String token = FirebaseInstanceId.getInstance().getToken(SENDER_ID, "FCM");
        assertEquals(token, new LocalRepository(app).getUser().getFcmToken());
        assertEquals(token, server.device(userId).getString("fcm_token"));
    }

    @Test
    public void refreshedTokenGoesToTheServer() throws Exception {
        String userId = buildRegistered();

        // Calling onTokenRefresh directly triggers the same fetch-and-send path that a real token
        // change would.
        Robolectric.setupService(AHFirebaseInstanceIdService.class).onTokenRefresh();
        waitFor(() -> new LocalRepository(app).getUser().getFcmToken() != null);

        assertEquals(FirebaseInstanceId.getInstance().getToken(SENDER_ID, "FCM"), server.device(userId).getString("fcm_token"));
    }
}
