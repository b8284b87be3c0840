/*
 * Fixed English strings for a prompt that asks the user to update Google Play services to get push
 * notifications.
 */
package app.ahelp;

public class Texts {
    public static final String message_gms_missing_alert_body = "To receive push notifications please press 'Update' to enable 'Google Play services'.";
    public static final String btn_update = "Update";
    public static final String btn_skip = "Skip";
    public static final String btn_close = "Close";
}
