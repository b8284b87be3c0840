/*
 * Checks what build refuses and what a successful build leaves behind: the app and sender ids in
 * preferences, a server registration carrying the package name, the stored user token, a
 * subscription to the global topic, an advertising id, and old events removed from the table.
 */
package app.ahelp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.ContentValues;

import com.google.firebase.messaging.FirebaseMessaging;

import org.junit.Test;

public class InitialiseTest extends AHelpTestBase {

    @Test(expected = InitialException.class)
    public void getInstanceBeforeBuildThrows() {
        AHelp.getInstance();
    }

    @Test(expected = IllegalArgumentException.class)
    public void emptyAppIdThrows() {
        new AHelp.Builder(app, "", SENDER_ID).build();
    }

    @Test(expected = IllegalArgumentException.class)
    public void emptyProjectNumberThrows() {
        new AHelp.Builder(app, APP_ID, "").build();
    }

    @Test
    public void buildRegistersStoresAndCleansUp() throws Exception {
        long now = System.currentTimeMillis() / 1000;
        // One event is 49 hours old and one is 47 hours old; only one survives, so the cleanup
        // cutoff lies between those ages.
        insertEventAt(now - 49 * 3600);
        insertEventAt(now - 47 * 3600);

        String userId = buildRegistered();

        PrefManager prefs = new PrefManager(app);
        assertEquals(APP_ID, prefs.getAppId());
        assertEquals(SENDER_ID, prefs.getSenderId());
        assertTrue(server.devices().containsKey(userId));
        assertEquals(app.getPackageName(), server.device(userId).getJSONObject("register").getJSONObject("extra_data").getString("pkg"));
        assertEquals(userId, new LocalRepository(app).getUserToken());
        assertTrue(FirebaseMessaging.getInstance().getSubscribedTopics().contains(Topic.GLOBAL_TOPIC));
        assertEquals(1L, localEventCount(null));
        // The advertising id is stored after build returns, so it is polled for.
        waitFor(() -> !prefs.getAdId().isEmpty());
        assertFalse(prefs.getAdId().isEmpty());
    }

    /**
     * Writes a raw event row with create_at in epoch seconds, the same unit used to compute now
     * above.
     */
    private void insertEventAt(long createAt) {
        ContentValues values = new ContentValues();
        values.put("value", "{}");
        values.put("create_at", createAt);
        AHelpDbHelper.getInstance(app).getWritableDbWithRetries().insert("events", null, values);
    }
}
