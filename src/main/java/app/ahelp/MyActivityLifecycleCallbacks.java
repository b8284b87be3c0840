/*
 * Logs each activity lifecycle step at debug level. It forwards the started, resumed, paused,
 * stopped and destroyed steps to the matching static methods of ActivityLifecycleHandler. On
 * creation it also reports the activity's full class name as a screen view through
 * AHelp.getInstance().
 */
package app.ahelp;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

public class MyActivityLifecycleCallbacks implements Application.ActivityLifecycleCallbacks {

    private PrefManager mPrefManager;
    private RegisterUser registerUser;
    private String packageName;

    public MyActivityLifecycleCallbacks(PrefManager prefManager, RegisterUser registerUser, String packageName) {
        mPrefManager = prefManager;
        this.registerUser = registerUser;
        this.packageName = packageName;
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        AHelpLog.Log(AHelpLog.LOG_LEVEL.DEBUG, activity.getClass().getSimpleName() + " Created");
        // Exceptions from AHelp.getInstance or setScreenView are swallowed, so a failed
        // screen-view report never stops the activity from being created. The log shows the simple
        // class name, while the screen view uses the name with its package.
        try {
            AHelp.getInstance().setScreenView(activity.getClass().getName());
        } catch (Exception e) {
        }
    }

    @Override
    public void onActivityStarted(Activity activity) {
        AHelpLog.Log(AHelpLog.LOG_LEVEL.DEBUG, activity.getClass().getSimpleName() + " Started");
        ActivityLifecycleHandler.onActivityStarted(activity);
    }

    @Override
    public void onActivityResumed(Activity activity) {
        AHelpLog.Log(AHelpLog.LOG_LEVEL.DEBUG, activity.getClass().getSimpleName() + " Resumed");
        ActivityLifecycleHandler.onActivityResumed(activity);
    }

    @Override
    public void onActivityPaused(Activity activity) {
        AHelpLog.Log(AHelpLog.LOG_LEVEL.DEBUG, activity.getClass().getSimpleName() + " Paused");
        ActivityLifecycleHandler.onActivityPaused(activity);
    }

    @Override
    public void onActivityStopped(Activity activity) {
        AHelpLog.Log(AHelpLog.LOG_LEVEL.DEBUG, activity.getClass().getSimpleName() + " Stopped");
        ActivityLifecycleHandler.onActivityStopped(activity);
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
        // Only logged; this step is not forwarded to ActivityLifecycleHandler.
        AHelpLog.Log(AHelpLog.LOG_LEVEL.DEBUG, activity.getClass().getSimpleName() + " SaveInstanceState");
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        AHelpLog.Log(AHelpLog.LOG_LEVEL.DEBUG, activity.getClass().getSimpleName() + " Destroyed");
        ActivityLifecycleHandler.onActivityDestroyed(activity);
    }
}
