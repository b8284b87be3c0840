/*
 * Builds AHelp once, when the process creates its Application, with an app id and a sender id. It
 * attaches two handlers that print to standard output: one for when a user id becomes available or
 * unavailable, and one for when a notification is opened.
 */
package app.ahelp.example;

import android.app.Application;

import app.ahelp.AHNotificationOpenResult;
import app.ahelp.AHelp;

/**
 * The app's part: AHelp is built once, when the application is created.
 */
public class ExampleApplication extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        // Application.onCreate runs before any activity's onCreate, so the instance exists by the
        // time ExampleActivity asks for it.
        new AHelp.Builder(this, "example-app-id", "123456789012")
                .idsAvailable(new AHelp.IdsAvailableHandler() {
                    @Override
                    public void idsAvailable(String userId) {
                        System.out.println("idsAvailable: " + userId);
                    }

                    @Override
                    public void idsUnAvailable() {
                        System.out.println("idsUnAvailable");
                    }
                })
                .setNotificationOpenedHandler(new AHelp.NotificationOpenedHandler() {
                    @Override
                    public void notificationOpened(AHNotificationOpenResult result) {
                        // additionalData is the notification's "data" object and may print as
                        // null; the action type tells a plain open from a button press.
                        System.out.println("notificationOpened: " + result.notification.payload.title
                                + " " + result.notification.payload.additionalData + " " + result.action.type);
                    }
                })
                .build();
    }
}
