package app.ahelp;

import org.json.JSONObject;

/**
 * The notification as it came: "id", "title", "body" and "data" of its JSON, and the raw text.
 */
public class AHNotificationPayload {
    public String notificationID;

    public String title;

    public String body;

    /**
     * Null when the JSON has no "data" object.
     */
    public JSONObject additionalData;

    public String rawPayload;
}
