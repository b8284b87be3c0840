/*
 * Passes each received broadcast's context and intent unchanged to
 * NotificationOpenedProcessor.processFromContext.
 */
package app.ahelp;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class NotificationOpenedReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        NotificationOpenedProcessor.processFromContext(context, intent);
    }
}
