/*
 * Carries the Android id of a displayed notification.
 */
package app.ahelp;

public class AHNotificationDisplayedResult {
    public int androidNotificationId;
}
