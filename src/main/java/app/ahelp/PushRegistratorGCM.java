/*
 * Push registrator that registers with GoogleCloudMessaging for the sender id, using the
 * application held by the AHelp builder.
 */
package app.ahelp;

import com.google.android.gms.gcm.GoogleCloudMessaging;

class PushRegistratorGCM  extends PushRegistratorAbstractGoogle {
    @Override
    String getProviderName() {
        return "GCM";
    }

    @Override
    String getToken(String senderId) throws Throwable {
        GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(AHelp.getInstance().getBuilder().getApplication());
        return gcm.register(senderId);
    }
}
