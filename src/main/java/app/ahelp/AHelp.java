/*
 * Singleton entry point that checks the Builder's settings, confirms the Play services and
 * Firebase classes are on the classpath, stores app and sender ids in PrefManager, and wires up
 * RegisterUser and AHelpEvent. Builder.build() must run first; getInstance() throws
 * InitialException until then. The public event methods reject reserved categories and actions and
 * forward the rest to AHelpEvent, which stores and uploads them. Construction also installs a
 * process-wide uncaught exception handler that reports crashes as exception events, and the class
 * routes notification receive and open callbacks to handlers set on the Builder.
 */
package app.ahelp;

import android.app.Activity;
import android.app.Application;
import android.app.Fragment;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.util.Log;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Collection;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AHelp {
    /**
     * Assigned only by init, and replaced on each build() call, so the last Builder wins.
     */
    private static AHelp instance;
    private PrefManager mPrefManager;
    private Builder mBuilder;
    private boolean foreground;
    private RegisterUser registerUser;
    private AHelpEvent aHelpEvent;

    /**
     * Throws rather than returning null when build() has not run yet.
     */
    public static AHelp getInstance() {
        if (instance == null) {
            throw new InitialException("you should use startInit or init method before using this method");
        }
        return instance;
    }

    /**
     * Any IllegalArgumentException or RuntimeException thrown here leaves instance unchanged,
     * because init assigns it only after the constructor returns.
     */
    private AHelp(Builder builder) {

        this.mBuilder = builder;
        // This only raises logcat verbosity; FATAL, ERROR and WARN messages already print at the
        // default WARN level.
        if (builder.isDebugEnable())
            AHelpLog.setLogCatLevel(AHelpLog.LOG_LEVEL.DEBUG);

        if (builder.getApplication() == null) {
            throw new IllegalArgumentException("AHelp : please set application in startInit method");
        }
        if (TextUtils.isEmpty(builder.getAppId())) {
            throw new IllegalArgumentException("AHelp : please set appId in startInit method");
        }
        if (TextUtils.isEmpty(builder.getGoogleProjectNumber())) {
            throw new IllegalArgumentException("AHelp : please set googleProjectNumber in startInit method");
        }
        // Each Class.forName probe fails fast with a RuntimeException when a required Play
        // services or Firebase class is absent from the classpath.
        try {
            Class.forName("com.google.android.gms.gcm.GoogleCloudMessaging");
        } catch (ClassNotFoundException e) {
            AHelpLog.Log(AHelpLog.LOG_LEVEL.FATAL, "The GCM Google Play services client library was not found. Please make sure to include it in your project.", e);
            throw new RuntimeException("The GCM Google Play services client library was not found. Please make sure to include it in your project.");
        }
        try {
            Class.forName("com.google.firebase.messaging.FirebaseMessaging");
        } catch (ClassNotFoundException e) {
            AHelpLog.Log(AHelpLog.LOG_LEVEL.FATAL, "The FCM Google Play services client library was not found. Please make sure to include it in your project.", e);
            throw new RuntimeException("The FCM Google Play services client library was not found. Please make sure to include it in your project.");
        }
        try {
            Class.forName("com.google.android.gms.common.GooglePlayServicesUtil");
        } catch (ClassNotFoundException e) {
            AHelpLog.Log(AHelpLog.LOG_LEVEL.FATAL, "The GooglePlayServicesUtil class part of Google Play services client library was not found. Include this in your project.", e);
            throw new RuntimeException("The GooglePlayServicesUtil class part of Google Play services client library was not found. Include this in your project.");
        }

        // The project number passed here is the same value stored below as the sender id, which
        // the token refresh service reads back.
        FirebaseAppUtils.initialize(mBuilder.mApplication, mBuilder.mGoogleProjectNumber);
        PushRegistratorFCM.disableFirebaseInstanceIdService(mBuilder.mApplication.getApplicationContext());

        int versionCode = AHelpUtils.getAppVersionCode(builder.getApplication().getApplicationContext());
        String versionName = AHelpUtils.getAppVersionName(builder.getApplication().getApplicationContext());

        // Stores appId and sender id so components that create their own PrefManager, such as the
        // token refresh service, can read them.
        mPrefManager = new PrefManager(builder.getApplication().getApplicationContext());
        mPrefManager.setAppId(builder.getAppId());
        mPrefManager.setSenderId(builder.getGoogleProjectNumber());
        registerUser = new RegisterUser(builder.mApplication, mPrefManager, versionCode, versionName);
        aHelpEvent = new AHelpEvent(builder.mApplication.getApplicationContext(), mPrefManager, builder.getAppId(), versionCode, versionName);
        // Installed only after aHelpEvent exists, because the handler's sendException depends on
        // it; the handler captures the previous default handler when it is constructed.
        Thread.setDefaultUncaughtExceptionHandler(new AHelpUncaughtExHandler());
        // The private overload is used so that RegisterUser receives isFirstTime true, unlike
        // calls made through the public overload.
        idsAvailable(builder.getIdsAvailableHandler(), true);
        // Registered last, after every object it receives has been created.
        builder.getApplication().registerActivityLifecycleCallbacks(new MyActivityLifecycleCallbacks(mPrefManager, registerUser, builder.getApplication().getPackageName()));
    }

    private static AHelp init(Builder builder) {
        instance = new AHelp(builder);
        return instance;
    }


    /**
     * The public overload always reports isFirstTime as false.
     */
    public void idsAvailable(IdsAvailableHandler idsAvailableHandler) {
        idsAvailable(idsAvailableHandler, false);
    }

    private void idsAvailable(IdsAvailableHandler idsAvailableHandler, boolean isFirstTime) {
        registerUser.idsAvailable(idsAvailableHandler, isFirstTime);
    }

    Builder getBuilder() {
        return mBuilder;
    }

    /**
     * A null or empty id is ignored without any log.
     */
    public void setOneSignalUserId(String userId) {
        if (TextUtils.isEmpty(userId))
            return;
        registerUser.setOneSignalUser(userId);
    }

    /**
     * Opened-notification payloads that arrive while no builder or open handler exists are
     * appended here.
     */
    private Collection<JSONArray> unprocessedOpenedNotifis = new ArrayList<>();

    public enum AHInFocusDisplayOption {
        None,
        InAppAlert,
        Notification
    }

    /**
     * Collects the required application, appId and project number, plus optional handlers and
     * display settings; nothing is validated until build() runs the AHelp constructor.
     */
    public static class Builder {
        private Application mApplication;
        private String mAppId;
        private String mGoogleProjectNumber;
        boolean mDisableGmsMissingPrompt = false;
        private IdsAvailableHandler idsAvailableHandler;
        private boolean isDebugEnable = false;
        boolean mFilterOtherGCMReceivers;
        /**
         * Defaults to InAppAlert until inFocusDisplaying changes it.
         */
        AHInFocusDisplayOption mDisplayOption = AHInFocusDisplayOption.InAppAlert;
        boolean mDisplayOptionCarryOver;
        NotificationOpenedHandler mOpenCallback;
        NotificationReceivedHandler receivedCallback;


        /**
         * Null or empty arguments are accepted here and rejected later, when build() constructs
         * AHelp.
         */
        public Builder(Application application, String appId, String googleProjectNumber) {
            this.mApplication = application;
            this.mAppId = appId;
            this.mGoogleProjectNumber = googleProjectNumber;
        }


        Application getApplication() {
            return mApplication;
        }

        boolean isDebugEnable() {
            return isDebugEnable;
        }

        public Builder setDebugEnable(boolean debugEnable) {
            this.isDebugEnable = debugEnable;
            return this;
        }

        String getAppId() {
            return mAppId;
        }

        public Builder idsAvailable(IdsAvailableHandler idsAvailableHandler) {
            this.idsAvailableHandler = idsAvailableHandler;
            return this;
        }

        IdsAvailableHandler getIdsAvailableHandler() {
            return idsAvailableHandler;
        }

        public Builder disableGmsMissingPrompt(boolean disable) {
            mDisableGmsMissingPrompt = disable;
            return this;
        }

        public boolean isDisableGmsMissingPrompt() {
            return mDisableGmsMissingPrompt;
        }

        public String getGoogleProjectNumber() {
            return mGoogleProjectNumber;
        }

        private void setDisplayOptionCarryOver(boolean val) {
            mDisplayOptionCarryOver = val;
        }

        public Builder setNotificationOpenedHandler(NotificationOpenedHandler openCallback) {
            this.mOpenCallback = openCallback;
            return this;
        }

        public Builder setNotificationReceivedHandler(NotificationReceivedHandler openCallback) {
            this.receivedCallback = openCallback;
            return this;
        }

        /**
         * Call this to control how your app display incoming notifications when your app is in focus.
         * <p>
         * Default is AHInFocusDisplayOption.InAppAlert
         *
         * @param displayOption AHInFocusDisplayOption Enum
         * @return Builder instance for chaining.
         */
        public Builder inFocusDisplaying(AHInFocusDisplayOption displayOption) {
            // Choosing a display option explicitly clears the carry-over flag.
            mDisplayOptionCarryOver = false;
            this.mDisplayOption = displayOption;
            return this;
        }

        /**
         * Sets whether other GCM receivers are filtered.
         * <p>
         * Default is false
         *
         * @param set true or false
         * @return Builder instance for chaining.
         */
        public Builder filterOtherGCMReceivers(boolean set) {
            mFilterOtherGCMReceivers = set;
            return this;
        }

        /**
         * Initializes AHelp with this builder.
         *
         * @return AHelp instance object
         */
        public AHelp build() {
            // Each call constructs a new AHelp and replaces the singleton, running the full
            // constructor again, including handler installation and lifecycle registration.
            return AHelp.init(this);
        }
    }


    /**
     * Non-static inner class, so it can call the enclosing instance's sendException.
     */
    private class AHelpUncaughtExHandler implements Thread.UncaughtExceptionHandler {
        /**
         * Captured at construction, so it holds whatever default handler was in place just before
         * this one is installed.
         */
        private Thread.UncaughtExceptionHandler androidDefaultUncaughtExceptionHandler = Thread.getDefaultUncaughtExceptionHandler();

        AHelpUncaughtExHandler() {
        }

        @Override
        public void uncaughtException(Thread t, Throwable e) {
            // Reporting is best effort: any Throwable from sendException is only logged, and
            // finally always passes the crash on to the previous handler.
            try {
                sendException(e);
            } catch (Throwable t2) {
                Log.e("UncaughtExHandler", "Unable to submitEventException", t2);
            } finally {
                androidDefaultUncaughtExceptionHandler.uncaughtException(t, e);
            }
        }
    }


    /**
     * The activity's class name becomes the screen name; categories or actions that EventKeys
     * marks as reserved are refused with a WARN log.
     */
    public void sendEvent(@NonNull Activity activity, @NonNull String category, @NonNull String action, @NonNull String label, @NonNull int value) {
        if (activity == null) {
            AHelpLog.Log(AHelpLog.LOG_LEVEL.WARN, "please set activity");
            return;
        }
        if (EventKeys.ReserveCatValue.isCategoryReserved(category) || EventKeys.ReserveActionValue.isActionReserved(action)) {
            AHelpLog.Log(AHelpLog.LOG_LEVEL.WARN, "you can not use reserved keys for category and action");
            return;
        }
        aHelpEvent.mainSendEvent(category, action, label, value, activity.getClass().getName());
    }

    /**
     * Same as the Activity overload, but the screen is named after the fragment's class.
     */
    public void sendEvent(@NonNull Fragment fragment, @NonNull String category, @NonNull String action, @NonNull String label, @NonNull int value) {
        if (fragment == null) {
            AHelpLog.Log(AHelpLog.LOG_LEVEL.WARN, "please set fragment");
            return;
        }
        if (EventKeys.ReserveCatValue.isCategoryReserved(category) || EventKeys.ReserveActionValue.isActionReserved(action)) {
            AHelpLog.Log(AHelpLog.LOG_LEVEL.WARN, "you can not use from reserve value");
            return;
        }
        aHelpEvent.mainSendEvent(category, action, label, value, fragment.getClass().getName());
    }

    /**
     * The caller supplies the screen name; a rejection here logs at DEBUG, so it is invisible
     * unless debug is enabled.
     */
    public void sendEvent(@NonNull String screenName, @NonNull String category, @NonNull String action, @NonNull String label, @NonNull int value) {
        if (EventKeys.ReserveCatValue.isCategoryReserved(category) || EventKeys.ReserveActionValue.isActionReserved(action)) {
            AHelpLog.Log(AHelpLog.LOG_LEVEL.DEBUG, "you can not use from reserve value");
            return;
        }
        aHelpEvent.mainSendEvent(category, action, label, value, screenName);
    }

    /**
     * Uses the reserved screen category, action and label, which the public sendEvent overloads
     * refuse, with value 0; mainSendEvent still drops an empty screen name.
     */
    public void setScreenView(@NonNull String screenName) {
        aHelpEvent.mainSendEvent(EventKeys.ReserveCatValue.SCREEN_CAT.getValue(), EventKeys.ReserveActionValue.SCREEN_ACTION.getValue(), EventKeys.ReserveLabelValue.SCREEN_LABEL.getValue(), 0, screenName);
    }

    /**
     * The full stack trace is sent under the exp_d key through internalSendEvent, because the
     * empty screen name would fail mainSendEvent's emptiness check.
     */
    public void sendException(@NonNull Throwable ex) {
        Writer writer = new StringWriter();
        PrintWriter printWriter = new PrintWriter(writer);
        ex.printStackTrace(printWriter);
        String error = writer.toString();
        try {
            JSONObject data = new JSONObject();
            data.put("exp_d", error);
            aHelpEvent.internalSendEvent(EventKeys.ReserveCatValue.EXCEPTION_CAT.getValue(), EventKeys.ReserveActionValue.EXCEPTION_ACTION.getValue(), EventKeys.ReserveLabelValue.EXCEPTION_LABEL.getValue(), 0, data, "");
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * The two payment methods differ only in the p_type value, sku or purchase, that AHelpEvent
     * stores.
     */
    public void sendSkuEvent(@NonNull String sku, @NonNull long amount, @NonNull String token, String unitPrice, @NonNull String gateway) {
        aHelpEvent.sendPaymentEvent(sku, amount, token, unitPrice, gateway, "sku");
    }

    public void sendPurchaseEvent(@NonNull String sku, @NonNull long amount, @NonNull String token, String unitPrice, @NonNull String gateway) {
        aHelpEvent.sendPaymentEvent(sku, amount, token, unitPrice, gateway, "purchase");
    }

    /**
     * Action, label and screen name are empty, so this must bypass mainSendEvent and go through
     * internalSendEvent.
     */
    void sendSystemEvent(@NonNull JSONObject data) {
        aHelpEvent.internalSendEvent(EventKeys.ReserveCatValue.SYSTEM_CAT.getValue(), "", "", 0, data, "");
    }

    /**
     * The foreground flag is set and cleared by these two methods and read through isForeground.
     */
    void onAppFocus() {
        foreground = true;
    }

    void onAppLostFocus(boolean clearGroupedNotifications) {
        foreground = false;
    }


    boolean isForeground() {
        return foreground;
    }


    public static interface IdsAvailableHandler {

        void idsAvailable(String userId);


        void idsUnAvailable();
    }


    public static interface NotificationOpenedHandler {

        void notificationOpened(AHNotificationOpenResult result);
    }


    public static interface NotificationReceivedHandler {

        void notificationReceived(AHNotification notification);
    }

     /**
      * Builds a full open result from the payload, then passes only its notification to the
      * received handler; with no builder or handler, the result is dropped.
      */
     void notificationReceived(JSONArray data, boolean displayed, boolean fromAlert) {
        AHNotificationOpenResult openResult = AHelpNotificationAction.generateOsNotificationOpenResult(data, displayed, fromAlert);
        if (mBuilder == null) {
        } else if (mBuilder.receivedCallback == null) {
        } else {
            mBuilder.receivedCallback.notificationReceived(openResult.notification);
        }
    }

    /**
     * Posts to the main thread so the app's open handler runs on the UI thread.
     */
    private void fireNotificationOpenedHandler(final AHNotificationOpenResult openedResult) {
        AHelpUtils.runOnMainUIThread(new Runnable() {
            public void run() {
                mBuilder.mOpenCallback.notificationOpened(openedResult);
            }
        });
    }

    /**
     * Without a builder or open handler, the raw payload is only stored in
     * unprocessedOpenedNotifis; otherwise it is converted and delivered on the main thread.
     */
    void runNotificationOpenedCallback(JSONArray data, boolean displayed, boolean fromAlert) {
        if (mBuilder == null) {
            unprocessedOpenedNotifis.add(data);
            return;
        } else if (mBuilder.mOpenCallback == null) {
            unprocessedOpenedNotifis.add(data);
            return;
        }
        fireNotificationOpenedHandler(AHelpNotificationAction.generateOsNotificationOpenResult(data, displayed, fromAlert));
    }
}
