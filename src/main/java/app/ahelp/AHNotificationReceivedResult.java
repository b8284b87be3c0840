package app.ahelp;

/**
 * Delivered to receive handlers along with the display context of the notification.
 */
public class AHNotificationReceivedResult {
    /* Contains all IDs and properties of the notification
    */
    public AHNotificationPayload payload;

    /* true if the notification data was restored */
    public boolean restoring;

    /* true if the app was in focus when the notification was received */
    public boolean isAppInFocus;
}
