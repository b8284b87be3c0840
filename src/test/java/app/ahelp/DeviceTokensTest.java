package app.ahelp;

import static org.junit.Assert.assertEquals;

import android.app.Activity;

import com.google.firebase.iid.FirebaseInstanceId;

import org.junit.Test;
import org.robolectric.Robolectric;

public class DeviceTokensTest extends AHelpTestBase {

    @Test
    public void oneSignalIdGoesToTheServerAndTheLocalRow() throws Exception {
        String userId = buildRegistered();

        AHelp.getInstance().setOneSignalUserId("os-42");
        waitFor(() -> "os-42".equals(new LocalRepository(app).getUser().getOneSignalUserId()));

        assertEquals("os-42", server.device(userId).getString("onesignal_token"));
    }

    @Test
    public void pushTokenIsSentWhenAnActivityResumes() throws Exception {
        String userId = buildRegistered();

        Robolectric.buildActivity(Activity.class).create().start().resume();
        waitFor(() -> new LocalRepository(app).getUser().getFcmToken() != null);

        String token = FirebaseInstanceId.getInstance().getToken(SENDER_ID, "FCM");
        assertEquals(token, new LocalRepository(app).getUser().getFcmToken());
        assertEquals(token, server.device(userId).getString("fcm_token"));
    }

    @Test
    public void refreshedTokenGoesToTheServer() throws Exception {
        String userId = buildRegistered();

        Robolectric.setupService(AHFirebaseInstanceIdService.class).onTokenRefresh();
        waitFor(() -> new LocalRepository(app).getUser().getFcmToken() != null);

        assertEquals(FirebaseInstanceId.getInstance().getToken(SENDER_ID, "FCM"), server.device(userId).getString("fcm_token"));
    }
}
