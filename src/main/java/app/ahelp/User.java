package app.ahelp;

import org.json.JSONObject;

/**
 * The registered device as kept in the users table. The token is the id the server generated.
 */
class User {
    private int id;
    private String deviceUid;
    private String token;
    private String oneSignalUserId;
    private String fcmToken;

    User() {
    }

    /**
     * Built from the server's reply to register or update. A key the reply lacks stays empty, so
     * LocalRepository leaves that column alone.
     */
    User(JSONObject jsonObject) {
        // optString gives "" for a missing key, never null.
        token = jsonObject.optString("generated_uuid");
        deviceUid = jsonObject.optString("dev_uid");
        // The reply's onesignal_token goes into oneSignalUserId.
        oneSignalUserId = jsonObject.optString("onesignal_token");
        fcmToken = jsonObject.optString("fcm_token");
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getDeviceUid() {
        return deviceUid;
    }

    public void setDeviceUid(String deviceUid) {
        this.deviceUid = deviceUid;
    }

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public String getOneSignalUserId() {
        return oneSignalUserId;
    }

    public void setOneSignalUserId(String oneSignalUserId) {
        this.oneSignalUserId = oneSignalUserId;
    }

    public String getFcmToken() {
        return fcmToken;
    }

    public void setFcmToken(String fcmToken) {
        this.fcmToken = fcmToken;
    }
}
