/*
 * Requests a fresh FCM token when Firebase reports a token refresh and passes it to RegisterUser.
 * The sender id comes from PrefManager, where AHelp stores it during initialization, so nothing
 * happens before that; an IOException from the token request is only printed.
 */
package app.ahelp;

import android.text.TextUtils;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.FirebaseInstanceIdService;

import java.io.IOException;

public class AHFirebaseInstanceIdService extends FirebaseInstanceIdService {

    @Override
    public void onTokenRefresh() {
        super.onTokenRefresh();
        String token = null;
        PrefManager mPrefManager = new PrefManager(getApplicationContext());
        String senderId = mPrefManager.getSenderId();
        // An empty sender id means none has been stored yet, so there is nothing to request a
        // token for.
        if (TextUtils.isEmpty(senderId)) {
            return;
        }
        FirebaseInstanceId instanceId = FirebaseAppUtils.getFirebaseInstanceId();
        try {
            token = instanceId.getToken(senderId, "FCM");
            if (!TextUtils.isEmpty(token)) {
                RegisterUser registerUser = new RegisterUser(getApplicationContext(), new PrefManager(getApplicationContext()),
                        AHelpUtils.getAppVersionCode(getApplicationContext()), AHelpUtils.getAppVersionName(getApplicationContext()));
                registerUser.setFcmToken(token);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
