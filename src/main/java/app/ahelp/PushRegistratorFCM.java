/*
 * Push registrator that gets its token from Firebase Instance ID. It can also switch Firebase's
 * instance-id service component on or off, depending on whether the app declares a default sender
 * id resource.
 */
package app.ahelp;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.FirebaseInstanceIdService;

class PushRegistratorFCM extends PushRegistratorAbstractGoogle {

    /*
        Disable FirebaseInstanceIdService if the app doesn't have a senderID, enable it otherwise.
    */
    static void disableFirebaseInstanceIdService(Context context) {
        String senderId = AHelpUtils.getResourceString(context, "gcm_defaultSenderId", null);
        // A missing gcm_defaultSenderId resource disables the component and any value enables it;
        // DONT_KILL_APP keeps the running process alive when the setting changes.
        int componentState = (senderId == null)
                ? PackageManager.COMPONENT_ENABLED_STATE_DISABLED
                : PackageManager.COMPONENT_ENABLED_STATE_ENABLED;
        PackageManager pm = context.getPackageManager();
        try {
            ComponentName componentName = new ComponentName(context, FirebaseInstanceIdService.class);
            // Errors are ignored when Firebase is absent at runtime or the component is not
            // declared in the manifest.
            pm.setComponentEnabledSetting(componentName, componentState, PackageManager.DONT_KILL_APP);
        } catch (NoClassDefFoundError | IllegalArgumentException e) {
        }
    }

    @Override
    String getProviderName() {
        return "FCM";
    }

    @Override
    String getToken(String senderId) throws Throwable {
        FirebaseInstanceId instanceId = FirebaseAppUtils.getFirebaseInstanceId();
        // The sender id is the authorized entity and the provider name "FCM" is the scope.
        return instanceId.getToken(senderId, getProviderName());
    }
}
