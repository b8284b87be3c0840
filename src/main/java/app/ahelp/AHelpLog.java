/*
 * Static logcat wrapper that filters messages by severity against logCatLevel, which defaults to
 * WARN and is raised to DEBUG when AHelp's debug mode is on.
 */
package app.ahelp;

import android.util.Log;

class AHelpLog {

    private static LOG_LEVEL visualLogLevel = LOG_LEVEL.NONE;

    private static LOG_LEVEL logCatLevel = LOG_LEVEL.WARN;
    private static final boolean LOG_ENABLE = true;

    /**
     * Declaration order is the severity scale: a message prints only when its ordinal is at most
     * logCatLevel's. For example, INFO (4) is dropped at WARN (3) but printed at DEBUG (5).
     */
    public enum LOG_LEVEL {NONE, FATAL, ERROR, WARN, INFO, DEBUG, VERBOSE}


    public static void printLog(LOG_LEVEL logLevel, String message) {
        Log(logLevel, message, null);

    }

    public static void Log(LOG_LEVEL logLevel, String message) {
        Log(logLevel, message, null);

    }

    static void setLogCatLevel(LOG_LEVEL level) {
        logCatLevel = level;
    }

    public static void Log(LOG_LEVEL logLevel, String message, Throwable throwable) {
        String TAG = "AHelp";
        if (!LOG_ENABLE || logLevel.compareTo(logCatLevel) > 0)
            return;
        // FATAL shares Log.e with ERROR; NONE passes the filter but matches no case, so it prints
        // nothing.
        switch (logLevel) {
            case VERBOSE:
                Log.v(TAG, message, throwable);
                break;
            case DEBUG:
                Log.d(TAG, message, throwable);
                break;
            case INFO:
                Log.i(TAG, message, throwable);
                break;
            case WARN:
                Log.w(TAG, message, throwable);
                break;
            case ERROR:
            case FATAL:
                Log.e(TAG, message, throwable);
                break;
        }
    }

    /**
     * When an error response is present, it is appended on its own lines, and the whole message is
     * logged at WARN.
     */
    public static void LogHttpError(String errorString, int statusCode, Throwable throwable, String errorResponse) {
        String jsonError = "";
        if (errorResponse != null)
            jsonError = "\n" + errorResponse + "\n";

        Log(LOG_LEVEL.WARN, "HTTP code: " + statusCode + " " + errorString + jsonError, throwable);
    }
}
