package app.ahelp;

/**
 * A notification with how it was shown.
 */
public class AHNotification {
    /**
     * Filled from the notification's JSON by AHelpNotificationAction.
     */
    public AHNotificationPayload payload;

    /* true if the notification was shown to the user */
    public boolean shown;

    /* true if the app was in focus when the notification came */
    public boolean isAppInFocus;
}
