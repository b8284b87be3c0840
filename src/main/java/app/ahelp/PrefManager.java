/*
 * Persists the SDK's small pieces of state in a private SharedPreferences file named "ahelp": the
 * install referrer, completion flags and dates for the install and Google-source events, the
 * missing-GPS prompt choice, the advertising id, and two stored ids. One Editor is created in the
 * constructor and reused by every setter. Each setter puts its value and calls apply, so getters
 * see the new value at once while the disk write happens in the background. Getters return an
 * empty string or false when a key was never stored.
 */
package app.ahelp;

import android.content.Context;
import android.content.SharedPreferences;

class PrefManager {

    // Shared Preferences
    SharedPreferences pref;
    android.content.SharedPreferences.Editor editor;
    Context mContext;
    // Shared pref mode
    int PRIVATE_MODE = Context.MODE_PRIVATE;
    // Sharedpref file name
    final String PREF_NAME = "ahelp";

    final String KEY_GOOGLE_REFERRER = "referrer";

    final String KEY_INSTALL_EVENT_STATUS = "install_event_status";

    final String KEY_GOOGLE_SOURCE_EVENT_STATUS = "google_source_event_status";

    final String KEY_GOOGLE_SOURCE_EVENT_DATE = "google_source_event_date";

    final String KEY_INSTALL_EVENT_DATE = "install_event_date";

    final String KEY_DO_NOT_SHOW_MISSING_GPS = "dont_show_missing_gps";

    final String KEY_AD_ID = "key_ad_id";

    final String KEY_APP_ID = "temp_test";

    final String KEY_SENDER_ID = "source_item";

    /**
     * The preferences file is opened with MODE_PRIVATE, so only this app can read it.
     */
    public PrefManager(Context context) {
        this.mContext = context;
        pref = this.mContext.getSharedPreferences(PREF_NAME, PRIVATE_MODE);
        editor = pref.edit();
        editor.apply();
    }

    public void storeGoogleReferrer(String googleReferrer) {
        editor.putString(KEY_GOOGLE_REFERRER, googleReferrer);
        editor.apply();
    }

    public String getGoogleReferrer() {
        return pref.getString(KEY_GOOGLE_REFERRER, "");
    }

    /**
     * The status setters are private and reached only through the set...Complete methods, so code
     * outside this class can set these flags to true but never clear them.
     */
    private void storeInstallEventStatus(boolean isSync) {
        editor.putBoolean(KEY_INSTALL_EVENT_STATUS, isSync);
        editor.apply();
    }

    public void setInstallEventComplete() {
        storeInstallEventStatus(true);
    }

    public boolean isInstallEventComplete() {
        return pref.getBoolean(KEY_INSTALL_EVENT_STATUS, false);
    }

    private void storeGoogleSourceEventStatus(boolean isSync) {
        editor.putBoolean(KEY_GOOGLE_SOURCE_EVENT_STATUS, isSync);
        editor.apply();
    }

    public void setGoogleSourceEventComplete() {
        storeGoogleSourceEventStatus(true);
    }

    public boolean isGoogleSourceEventComplete() {
        return pref.getBoolean(KEY_GOOGLE_SOURCE_EVENT_STATUS, false);
    }

    /**
     * Dates are stored exactly as given; no format is checked here.
     */
    public void storeGoogleSourceEventDate(String date) {
        editor.putString(KEY_GOOGLE_SOURCE_EVENT_DATE, date);
        editor.apply();
    }

    public String getGoogleSourceEventDate() {
        return pref.getString(KEY_GOOGLE_SOURCE_EVENT_DATE, "");
    }

    public void storeInstallEventDate(String date) {
        editor.putString(KEY_INSTALL_EVENT_DATE, date);
        editor.apply();
    }

    public String getInstallEventDate() {
        return pref.getString(KEY_INSTALL_EVENT_DATE, "");
    }

    /**
     * Defaults to false until a choice has been stored.
     */
    public void setDontShowMissingGpsPrompt(boolean dontShow) {
        editor.putBoolean(KEY_DO_NOT_SHOW_MISSING_GPS, dontShow);
        editor.apply();
    }

    public boolean getDontShowMissingGpsPrompt() {
        return pref.getBoolean(KEY_DO_NOT_SHOW_MISSING_GPS, false);
    }

    public void setAppId(String appId) {
        editor.putString(KEY_APP_ID, appId);
        editor.apply();
    }

    public String getAppId() {
        return pref.getString(KEY_APP_ID, "");
    }

    public void setSenderId(String senderId) {
        editor.putString(KEY_SENDER_ID, senderId);
        editor.apply();
    }

    public String getSenderId() {
        return pref.getString(KEY_SENDER_ID, "");
    }

    /**
     * Written from the advertising-id listener in RegisterUser; getAdId returns an empty string
     * until that happens.
     */
    public void storeAdId(String adId) {
        editor.putString(KEY_AD_ID, adId);
        editor.apply();
    }

    public String getAdId() {
        return pref.getString(KEY_AD_ID, "");
    }
}
