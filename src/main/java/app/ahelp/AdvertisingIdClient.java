/*
 * Looks up the Google advertising id on a new thread. Only a non-null id reaches the listener, on
 * the main thread. A null id ends the thread without a call, and any throwable is logged as a
 * warning, also without a call.
 */
package app.ahelp;

import android.content.Context;

/**
 * Reads the Google advertising id off the main thread; the listener hears nothing when it can't
 * be read.
 */
class AdvertisingIdClient {

    static void getAdvertiseID(final Context context, final GoogleIDListener listener) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // getAdvertisingIdInfo blocks and may not be called on the main thread, hence
                    // the worker thread.
                    final String googleId = com.google.android.gms.ads.identifier.AdvertisingIdClient.getAdvertisingIdInfo(context).getId();
                    if (googleId == null)
                        return;
                    AHelpUtils.runOnMainUIThread(new Runnable() {
                        @Override
                        public void run() {
                            listener.onGoogleIdReady(googleId);
                        }
                    });
                } catch (Throwable e) {
                    AHelpLog.Log(AHelpLog.LOG_LEVEL.WARN, "Unable to read the advertising id", e);
                }
            }
        }, "OS_AD_ID").start();
    }
}
