/*
 * Parses the notification JSON carried in an intent extra and wraps a single object in a
 * one-element array. It then passes the array to AHelp with displayed true and fromAlert false.
 * Any other value is logged and dropped.
 */
package app.ahelp;

import android.content.Context;
import android.content.Intent;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * Takes the opened notification's JSON (one object or an array of them) from the intent extra
 * "ahelp_notification" and hands it to AHelp.
 */
class NotificationOpenedProcessor {
    static final String EXTRA_NOTIFICATION = "ahelp_notification";

    static void processFromContext(Context context, Intent intent) {
        JSONArray data;
        try {
            // A missing extra ends in an exception caught below; a text such as "42" parses to a
            // number and takes the else branch.
            Object json = new JSONTokener(intent.getStringExtra(EXTRA_NOTIFICATION)).nextValue();
            if (json instanceof JSONArray) {
                data = (JSONArray) json;
            } else if (json instanceof JSONObject) {
                data = new JSONArray().put(json);
            } else {
                AHelpLog.Log(AHelpLog.LOG_LEVEL.ERROR, "Notification opened without JSON data");
                return;
            }
        } catch (Exception e) {
            AHelpLog.Log(AHelpLog.LOG_LEVEL.ERROR, "Notification opened without readable JSON data", e);
            return;
        }
        // With displayed true and fromAlert false, the result reports the notification as shown
        // and the app as not in focus.
        AHelp.getInstance().runNotificationOpenedCallback(data, true, false);
    }
}
