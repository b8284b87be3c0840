package app.ahelp;

import android.content.Context;
import android.text.TextUtils;

/**
 * Asks the provider for a push token off the main thread. complete() gets status 1 with the token,
 * or null and -1 when none came.
 */
abstract class PushRegistratorAbstractGoogle implements PushRegistrator {

    abstract String getProviderName();

    abstract String getToken(String senderId) throws Throwable;

    @Override
    public void registerForPush(Context context, final String senderId, final RegisteredHandler callback) {
        // getToken may block, so it runs off the caller's thread. complete() is called on this
        // thread, not the main one.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    String token = getToken(senderId);
                    // An empty token counts as none.
                    if (!TextUtils.isEmpty(token)) {
                        callback.complete(token, 1);
                        return;
                    }
                    AHelpLog.Log(AHelpLog.LOG_LEVEL.ERROR, getProviderName() + " returned no token");
                } catch (Throwable e) {
                    AHelpLog.Log(AHelpLog.LOG_LEVEL.ERROR, "Error getting " + getProviderName() + " token", e);
                }
                // Reached when no token came, or when getToken or the complete() above threw.
                callback.complete(null, -1);
            }
        }, "OS_REGISTRATION").start();
    }
}
