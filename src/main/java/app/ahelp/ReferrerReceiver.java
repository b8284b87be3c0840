/*
 * Handles the Play Store install-referrer broadcast. The referrer extra is URL-encoded as UTF-8
 * and stored in PrefManager. Then, once AHelp reports a user id, the Google-source event is sent
 * for that id. Exceptions from either step are caught and do not leave the receiver.
 */
package app.ahelp;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import java.net.URLEncoder;

public class ReferrerReceiver extends BroadcastReceiver {

    private static final String TAG = ReferrerReceiver.class.getName();

    @Override
    public void onReceive(final Context context, Intent intent) {
        String referrer = intent.getAction();
        if (referrer != null && TextUtils.equals(referrer, "com.android.vending.INSTALL_REFERRER")) {
            try {
                String referrerString = intent.getStringExtra("referrer");
                // A missing extra makes encode throw; the exception is printed and nothing is
                // stored.
                new PrefManager(context).storeGoogleReferrer(URLEncoder.encode(referrerString, "UTF-8"));
            } catch (Exception e) {
                e.printStackTrace();
            }

            //send google source event if it's not already done.
            try {
                AHelp.getInstance().idsAvailable(new AHelp.IdsAvailableHandler() {
                    @Override
                    public void idsAvailable(String userId) {
                        //sendGoogleSource event only one time.
                        TrackEvent.sendGoogleSourceEvent(new PrefManager(context),context, userId);
                    }

                    @Override
                    public void idsUnAvailable() {}
                });
            } catch (Exception e) {}
        }
    }
}
