/*
 * Static helpers that read app, device, display and locale facts for the rest of the SDK and move
 * work onto the main thread. Each reads through the given Context or the platform's static build
 * values. Several turn a missing value into 0 or an empty string in place of null or an exception.
 */
package app.ahelp;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Device, app and thread helpers shared by the rest of the SDK.
 */
class AHelpUtils {
    /**
     * Content provider that getGsfAndroidId queries.
     */
    private static final Uri GSF_URI = Uri.parse("content://com.google.android.gsf.gservices");

    static int getAppVersionCode(Context context) {
        PackageInfo packageInfo = getPackageInfo(context);
        // 0 when the package manager does not know this package name.
        return packageInfo == null ? 0 : packageInfo.versionCode;
    }

    static String getAppVersionName(Context context) {
        PackageInfo packageInfo = getPackageInfo(context);
        // An app that declares no versionName gives "" rather than null.
        return packageInfo == null || packageInfo.versionName == null ? "" : packageInfo.versionName;
    }

    private static PackageInfo getPackageInfo(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }

    /**
     * Runs at once on the main thread, else posts to the main looper.
     */
    static void runOnMainUIThread(Runnable runnable) {
        // Running inline keeps the call synchronous for main-thread callers, so a caller cannot
        // assume the runnable is always deferred.
        if (Looper.getMainLooper().getThread() == Thread.currentThread())
            runnable.run();
        else
            new Handler(Looper.getMainLooper()).post(runnable);
    }

    static String getIsoDate() {
        // Integer division truncates to whole seconds, for example 12345 ms becomes 12 s.
        return getIsoDate(System.currentTimeMillis() / 1000);
    }

    /**
     * ISO 8601 in UTC for a time in epoch seconds.
     */
    static String getIsoDate(long epochSeconds) {
        // A fresh formatter on each call, because SimpleDateFormat instances are not safe to share
        // between threads.
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        // The trailing Z is a literal, and it is correct only because the zone is forced to UTC on
        // the line above.
        return format.format(new Date(epochSeconds * 1000));
    }

    /**
     * The Google Services Framework id in hex, or "" where the device has none.
     */
    static String getGsfAndroidId(Context context) {
        Cursor c = null;
        try {
            // The value is read from the cursor's second column and parsed as a decimal long.
            c = context.getContentResolver().query(GSF_URI, null, null, new String[]{"android_id"}, null);
            if (c == null || !c.moveToFirst() || c.getColumnCount() < 2 || c.getString(1) == null)
                return "";
            // For example "255" becomes "ff" and "-1" becomes "ffffffffffffffff"; a non-numeric
            // value throws NumberFormatException and ends in "".
            return Long.toHexString(Long.parseLong(c.getString(1)));
        } catch (Exception e) {
            // Any failure, a denied query included, gives "" rather than an exception.
            return "";
        } finally {
            // Runs on every path, the early returns included, so the cursor is always released.
            if (c != null)
                c.close();
        }
    }

    static String getAndroidId(Context context) {
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    static String getAndroidApiVersion() {
        return String.valueOf(Build.VERSION.SDK_INT);
    }

    static String getDeviceModel() {
        return Build.MODEL == null ? "" : Build.MODEL;
    }

    static String getCarrierName(Context context) {
        TelephonyManager manager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        // "" when the device offers no telephony service.
        return manager == null ? "" : manager.getNetworkOperatorName();
    }

    /**
     * The default locale's language, with the old codes iw, in and ji turned into he, id and yi.
     */
    static String getCorrectedLanguage() {
        // Locale.getLanguage() can report these old ISO 639 codes, which the checks below map to
        // the current ones.
        String language = Locale.getDefault().getLanguage();
        if (language.equals("iw"))
            return "he";
        if (language.equals("in"))
            return "id";
        if (language.equals("ji"))
            return "yi";
        return language;
    }

    static String getDisplaySize(Context context) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        // Width first, then height, for example "1080x1920".
        return metrics.widthPixels + "x" + metrics.heightPixels;
    }

    static int getDisplayDensity(Context context) {
        return context.getResources().getDisplayMetrics().densityDpi;
    }

    /**
     * The app's string resource of that name, or defaultValue where there is none.
     */
    static String getResourceString(Context context, String name, String defaultValue) {
        int id = context.getResources().getIdentifier(name, "string", context.getPackageName());
        // getIdentifier returns 0 when the package has no string of that name.
        return id == 0 ? defaultValue : context.getResources().getString(id);
    }
}
