/*
 * Asynchronous push-token registration for a sender id, answered through RegisteredHandler with an
 * id and a status.
 */
package app.ahelp;

import android.content.Context;

interface PushRegistrator {
    void registerForPush(Context context, String senderId, RegisteredHandler callback);

    interface RegisteredHandler {
        void complete(String id, int status);
    }
}
