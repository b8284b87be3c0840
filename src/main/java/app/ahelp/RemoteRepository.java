/*
 * Wraps the SDK's server calls. Each method builds a JSON body from its arguments, passes it to
 * AHelpRestClient with a path and the app id, and turns the asynchronous reply into a
 * ResultCallback. Failures fall into three groups. A JSONException while building the body reports
 * REQUEST_ERROR at once and sends nothing. A reply that cannot be parsed, or lacks the expected
 * key, reports RESPONSE_ERROR. An HTTP failure is mapped from its status code by
 * ResultStatus.getResultStatus.
 */
package app.ahelp;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class RemoteRepository {
    private static final String TAG = RemoteRepository.class.getName();

    /**
     * Receives either the parsed result or a ResultStatus that says why the call failed.
     */
    public interface ResultCallback<T> {
        void onSuccess(T result);

        void onFailure(ResultStatus resultStatus);
    }

    /**
     * Registers the device. The reply counts only if it holds generated_uuid, and the User is then
     * built from the whole reply object. extraData is stored as a nested object under extra_data.
     */
    public void registerUser(String appId,
                             String gsfUid,
                             String advUid,
                             String devUid,
                             String clientOs,
                             String clientModel,
                             JSONObject extraData,
                             final ResultCallback<User> resultCallback) {

        try {
            JSONObject jsonBody = new JSONObject();
            jsonBody.put("gsf_uid", gsfUid);
            jsonBody.put("adv_uid", advUid);
            jsonBody.put("dev_uid", devUid);
            jsonBody.put("client_os", clientOs);
            jsonBody.put("client_model", clientModel);
            jsonBody.put("extra_data", extraData);
            AHelpRestClient.post("devices/register/", appId, jsonBody, new AHelpRestClient.ResponseHandler() {
                @Override
                void onSuccess(String response) {
                    super.onSuccess(response);
                    try {
                        JSONObject jsonObject = new JSONObject(response);
                        // A reply that parses as JSON but has no generated_uuid is still reported
                        // as RESPONSE_ERROR, not as success.
                        if (jsonObject.has("generated_uuid")) {
                            User user = new User(jsonObject);
                            resultCallback.onSuccess(user);
                        } else {
                            resultCallback.onFailure(ResultStatus.RESPONSE_ERROR);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        // Covers a reply that is not a JSON object, and any JSONException thrown
                        // while building the User.
                        resultCallback.onFailure(ResultStatus.RESPONSE_ERROR);
                    }
                }

                @Override
                void onFailure(int statusCode, String response, Throwable throwable) {
                    super.onFailure(statusCode, response, throwable);
                    // A 503, for example, reaches the caller as SERVER_ERROR and a 404 as
                    // UNKNOWN_ERROR.
                    resultCallback.onFailure(ResultStatus.getResultStatus(statusCode));
                }
            });
        } catch (JSONException e) {
            e.printStackTrace();
            // The body could not be built, so no request was made.
            resultCallback.onFailure(ResultStatus.REQUEST_ERROR);
        }
    }

    /**
     * Sends only the tokens that are non-empty; if both are empty, an empty object is sent.
     * deviceId is put into the path exactly as given.
     */
    public void updateUser(String appId, String deviceId, String oneSignalUserId, String fcmToken, final ResultCallback<User> resultCallback) {
        try {
            JSONObject jsonBody = new JSONObject();
            if (!TextUtils.isEmpty(oneSignalUserId))
                jsonBody.put("onesignal_token", oneSignalUserId);
            if (!TextUtils.isEmpty(fcmToken))
                jsonBody.put("fcm_token", fcmToken);
            AHelpRestClient.put("devices/update/" + deviceId + "/", appId, jsonBody, new AHelpRestClient.ResponseHandler() {
                @Override
                void onSuccess(String response) {
                    super.onSuccess(response);
                    try {
                        JSONObject jsonObject = new JSONObject(response);
                        // Either token key is enough, so a reply that echoes only the one token
                        // that was sent still counts as success.
                        if (jsonObject.has("onesignal_token") || jsonObject.has("fcm_token")) {
                            User user = new User(jsonObject);
                            resultCallback.onSuccess(user);
                        } else {
                            resultCallback.onFailure(ResultStatus.RESPONSE_ERROR);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        resultCallback.onFailure(ResultStatus.RESPONSE_ERROR);
                    }
                }

                @Override
                void onFailure(int statusCode, String response, Throwable throwable) {
                    super.onFailure(statusCode, response, throwable);
                    resultCallback.onFailure(ResultStatus.getResultStatus(statusCode));
                }
            });
        } catch (JSONException e) {
            e.printStackTrace();
            resultCallback.onFailure(ResultStatus.REQUEST_ERROR);
        }
    }

    /**
     * Uploads a batch of stored events in one request. Each Event's value must itself parse as a
     * JSON object, so one unparsable event stops the whole batch with REQUEST_ERROR before
     * anything is sent. An empty list still posts an empty event_data array.
     */
    public void sendEventsToServer(String appId, String userToken, int versionCode, String versionName, List<Event> eventList, final ResultCallback<Boolean> resultCallback) {
        try {
            JSONObject jsonBody = new JSONObject();
            jsonBody.put("device_uuid", userToken);
            JSONArray jsonArray = new JSONArray();
            for (int i = 0; i < eventList.size(); i++) {
                JSONObject jsonObject = new JSONObject(eventList.get(i).getValue());
                // The SDK version, app version, event uuid and creation time are added to each
                // event and replace any keys of the same name already in its stored value.
                jsonObject.put("sdk_ver", 125);
                jsonObject.put("sdk_ver_n", "1.2.5");
                jsonObject.put("app_ver", versionCode);
                jsonObject.put("app_ver_n", versionName);
                jsonObject.put("uuid", eventList.get(i).getUuid());
                // The creation time is converted to an ISO date string by AHelpUtils.
                jsonObject.put("c_at", AHelpUtils.getIsoDate(eventList.get(i).getCreatedAt()));
                jsonArray.put(jsonObject);
            }
            jsonBody.put("event_data", jsonArray);
            AHelpRestClient.post("devices/logger/", appId, jsonBody, new AHelpRestClient.ResponseHandler() {
                @Override
                void onSuccess(String response) {
                    super.onSuccess(response);
                    try {
                        JSONObject jsonObject = new JSONObject(response);
                        // The only check is that device_uuid is present, so onSuccess always
                        // receives true and every problem arrives through onFailure.
                        if (jsonObject.has("device_uuid")) {
                            resultCallback.onSuccess(true);
                        } else {
                            resultCallback.onFailure(ResultStatus.RESPONSE_ERROR);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        resultCallback.onFailure(ResultStatus.RESPONSE_ERROR);
                    }
                }

                @Override
                void onFailure(int statusCode, String response, Throwable throwable) {
                    super.onFailure(statusCode, response, throwable);
                    resultCallback.onFailure(ResultStatus.getResultStatus(statusCode));
                }
            });
        } catch (JSONException e) {
            e.printStackTrace();
            resultCallback.onFailure(ResultStatus.REQUEST_ERROR);
        }
    }

    /**
     * Fetches the device's topics with a GET request. There is no body to build, so this method
     * has no REQUEST_ERROR path. The reply must be a JSON array of objects; an element that is not
     * an object fails the whole list with RESPONSE_ERROR.
     */
    public void getTopicList(String userToken, String appId, final ResultCallback<List<Topic>> resultCallback) {
        AHelpRestClient.get("push/device-topics/" + userToken + "/", appId, new AHelpRestClient.ResponseHandler() {
            @Override
            void onSuccess(String response) {
                super.onSuccess(response);
                try {
                    JSONArray jsonArray = new JSONArray(response);
                    List<Topic> topicList = new ArrayList<>();
                    for (int i = 0; i < jsonArray.length(); i++) {
                        JSONObject jObject = jsonArray.getJSONObject(i);
                        Topic topic = new Topic();
                        // optInt gives 0 when a field is missing or not numeric, and
                        // Topic.setStatus maps 0 to added; optString gives an empty string when a
                        // field is missing.
                        topic.setId(jObject.optInt("topic"));
                        topic.setStatus(jObject.optInt("status"));
                        topic.setSlug(jObject.optString("topic_slug"));
                        topic.setStatusDetail(jObject.optString("status_detail"));
                        topicList.add(topic);
                    }
                    // An empty array arrives as an empty list through onSuccess, not as a failure;
                    // TopicHandler treats it as a case to retry.
                    resultCallback.onSuccess(topicList);
                } catch (JSONException e) {
                    e.printStackTrace();
                    resultCallback.onFailure(ResultStatus.RESPONSE_ERROR);
                }
            }

            @Override
            void onFailure(int statusCode, String response, Throwable throwable) {
                super.onFailure(statusCode, response, throwable);
                resultCallback.onFailure(ResultStatus.getResultStatus(statusCode));
            }
        });
    }

    /**
     * Posts the topic statuses back as a JSON array. The reply body is not read, so any reply the
     * client treats as success counts.
     */
    public void sendTopicResult(String userToken, String appId, List<Topic> topicList, final ResultCallback<Boolean> callback) {
        JSONArray postData = new JSONArray();
        try {
            for (Topic topic : topicList) {
                JSONObject jobject = new JSONObject();
                jobject.put("topic", topic.getId());
                // The status is sent as its server code, 1 to 4, through getStatusNumber.
                jobject.put("status", topic.getStatusNumber());
                jobject.put("topic_slug", topic.getSlug());
                jobject.put("status_detail", topic.getStatusDetail());
                postData.put(jobject);
            }

            AHelpRestClient.post("push/device-topics/" + userToken + "/", appId, postData, new AHelpRestClient.ResponseHandler() {
                @Override
                void onSuccess(String response) {
                    super.onSuccess(response);
                    callback.onSuccess(true);
                }

                @Override
                void onFailure(int statusCode, String response, Throwable throwable) {
                    super.onFailure(statusCode, response, throwable);
                    callback.onFailure(ResultStatus.getResultStatus(statusCode));
                }
            });
        } catch (JSONException e) {
            e.printStackTrace();
            callback.onFailure(ResultStatus.REQUEST_ERROR);
        }
    }

    /**
     * Static, so TrackEvent can call it without an instance. It passes a full URL instead of a
     * relative path and null instead of an app id.
     */
    public static void sendInstallEvent(String userToken, String referrer, String installTime, String packageName, final ResultCallback<Boolean> resultCallback) {
        try {
            JSONObject jsonBody = new JSONObject();
            jsonBody.put("device_uuid", userToken);
            jsonBody.put("referrer", referrer);
            jsonBody.put("install_time", installTime);
            jsonBody.put("package_name", packageName);
            AHelpRestClient.post("https://cdn1.tracker-host.example/trackers/", null, jsonBody, new AHelpRestClient.ResponseHandler() {
                @Override
                void onSuccess(String response) {
                    super.onSuccess(response);
                    resultCallback.onSuccess(true);
                }

                @Override
                void onFailure(int statusCode, String response, Throwable throwable) {
                    super.onFailure(statusCode, response, throwable);
                    resultCallback.onFailure(ResultStatus.getResultStatus(statusCode));
                }
            });
        } catch (JSONException e) {
            e.printStackTrace();
            resultCallback.onFailure(ResultStatus.REQUEST_ERROR);
        }
    }

    /**
     * getResultStatus returns only SUCCESS, TIMEOUT, SERVER_ERROR, UNAUTHORIZED and UNKNOWN_ERROR.
     * RESPONSE_ERROR and REQUEST_ERROR are set directly by the methods above.
     */
    public enum ResultStatus {SUCCESS, TIMEOUT, SERVER_ERROR, UNAUTHORIZED, UNKNOWN_ERROR, RESPONSE_ERROR, REQUEST_ERROR;


        /**
         * The 500 check runs first, so any code of 500 or above is SERVER_ERROR. 408 gives
         * TIMEOUT, 401 and 403 give UNAUTHORIZED, 2xx gives SUCCESS, and every other code, for
         * example 404 or 0, gives UNKNOWN_ERROR.
         */
        public static ResultStatus getResultStatus(int status){
            if(status >= 500)
                return SERVER_ERROR;
            else if (status >= 200 && status < 300)
                return SUCCESS;
            else if (status == 408)
                return TIMEOUT;
            else if ((status == 401) || (status == 403))
                return UNAUTHORIZED;
            else
                return  UNKNOWN_ERROR;
        }
    }
}
