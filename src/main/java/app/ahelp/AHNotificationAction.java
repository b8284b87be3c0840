/*
 * Pairs a notification action id with how the user responded.
 */
package app.ahelp;

public class AHNotificationAction {
    public enum ActionType {
        Opened,
        ActionTaken
    }

    public String actionID;

    public ActionType type;
}
