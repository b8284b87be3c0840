package app.ahelp;

/**
 * Handed to the app's NotificationOpenedHandler: the notification and what the user did with it.
 */
public class AHNotificationOpenResult {
    public AHNotification notification;

    /**
     * Its type is ActionTaken when the JSON named an action_id, else Opened.
     */
    public AHNotificationAction action;
}
