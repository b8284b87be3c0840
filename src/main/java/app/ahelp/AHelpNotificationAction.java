/*
 * Turns the JSON of an opened notification into the result handed to the app. Only the array's
 * first object is read. From it the code builds a payload, a notification that carries the shown
 * and in-focus flags it was given, and an action.
 */
package app.ahelp;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Builds the open result from the notification's JSON. The first object gives the payload; its
 * "action_id" names the button pressed, if any.
 */
class AHelpNotificationAction {

    static AHNotificationOpenResult generateOsNotificationOpenResult(JSONArray data, boolean displayed, boolean fromAlert) {
        JSONObject json = data.optJSONObject(0);
        // A missing or non-object first element becomes an empty object, so every payload field
        // comes out null and rawPayload is "{}", with nothing thrown.
        if (json == null)
            json = new JSONObject();

        AHNotificationPayload payload = new AHNotificationPayload();
        payload.notificationID = json.optString("id", null);
        payload.title = json.optString("title", null);
        payload.body = json.optString("body", null);
        payload.additionalData = json.optJSONObject("data");
        payload.rawPayload = json.toString();

        AHNotification notification = new AHNotification();
        notification.payload = payload;
        notification.shown = displayed;
        notification.isAppInFocus = fromAlert;

        AHNotificationAction action = new AHNotificationAction();
        action.actionID = json.optString("action_id", null);
        // Any action_id key makes the action ActionTaken, even an empty string, because optString
        // then returns "" and not null; without the key it is Opened.
        action.type = action.actionID != null ? AHNotificationAction.ActionType.ActionTaken : AHNotificationAction.ActionType.Opened;

        AHNotificationOpenResult openResult = new AHNotificationOpenResult();
        openResult.notification = notification;
        openResult.action = action;
        return openResult;
    }
}
