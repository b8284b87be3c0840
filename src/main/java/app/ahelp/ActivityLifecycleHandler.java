package app.ahelp;

import android.app.Activity;

/**
 * Keeps the resumed activity and tells AHelp when the app gains or loses focus.
 */
class ActivityLifecycleHandler {

    interface ActivityAvailableListener {
        void available(Activity activity);
    }

    private static Activity curActivity;
    /**
     * Activities started and not yet stopped. It never goes below zero.
     */
    private static int startedCount;
    private static ActivityAvailableListener mActivityAvailableListener;

    /**
     * The listener hears of the resumed activity at once, and again whenever one resumes.
     */
    static void setActivityAvailableListener(ActivityAvailableListener listener) {
        mActivityAvailableListener = listener;
        if (curActivity != null)
            listener.available(curActivity);
    }

    static void onActivityStarted(Activity activity) {
        startedCount++;
    }

    static void onActivityResumed(Activity activity) {
        curActivity = activity;
        if (mActivityAvailableListener != null)
            mActivityAvailableListener.available(activity);
        // Called on every resume, including moves between the app's own activities.
        AHelp.getInstance().onAppFocus();
    }

    static void onActivityPaused(Activity activity) {
        // Clears only when the pausing activity is the current one, so a late pause of an older
        // activity keeps the newer one.
        if (activity == curActivity)
            curActivity = null;
    }

    static void onActivityStopped(Activity activity) {
        if (startedCount > 0)
            startedCount--;
        // Focus is lost only when the last started activity stops. Going from A to B starts B
        // before A stops, so the count stays at 1.
        if (startedCount == 0)
            AHelp.getInstance().onAppLostFocus(false);
    }

    static void onActivityDestroyed(Activity activity) {
        if (activity == curActivity)
            curActivity = null;
    }
}
