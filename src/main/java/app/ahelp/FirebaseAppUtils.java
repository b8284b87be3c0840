package app.ahelp;

import android.content.Context;

import com.google.firebase.FirebaseApp;
import com.google.firebase.FirebaseOptions;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.messaging.FirebaseMessaging;

/**
 * Sets Firebase up with the sender id and hands out its clients, also in a process where
 * initialize has not run.
 */
class FirebaseAppUtils {

    static void initialize(Context context, String senderId) {
        // Returns early when any FirebaseApp already exists, so the senderId given here is then
        // not applied.
        if (!FirebaseApp.getApps(context).isEmpty())
            return;
        FirebaseOptions options = new FirebaseOptions.Builder().setGcmSenderId(senderId).build();
        FirebaseApp.initializeApp(context, options);
    }

    static FirebaseInstanceId getFirebaseInstanceId() {
        // Uses the default FirebaseApp, whichever code set it up.
        return FirebaseInstanceId.getInstance();
    }

    static FirebaseMessaging getFirebaseMessaging() {
        return FirebaseMessaging.getInstance();
    }
}
