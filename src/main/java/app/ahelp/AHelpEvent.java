/*
 * Stores every analytics event locally, then uploads stored events in batches through a chain of
 * asynchronous callbacks. internalSendEvent serializes an event to JSON and stores it; when a user
 * token exists and no upload is running, it sets a lock and passes 10 to getNumberOfEventsAsync.
 * The fetched events are marked SENDING and sent through RemoteRepository, then rows in SENDING
 * are deleted on success, or the batch is moved back to QUEUE otherwise. Every failure branch and
 * final step clears the lock, so a later event can start another batch.
 */
package app.ahelp;

import android.content.Context;
import android.support.annotation.NonNull;
import android.text.TextUtils;

import java.util.List;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public class AHelpEvent {
    private Context context;
    private LocalRepository mLocalRepository;
    private RemoteRepository mRemoteRepository;
    /**
     * Prevents a second upload from starting while one is in flight; it is set before the batch
     * query and cleared on every ending callback path.
     */
    private boolean isAHelpLock = false;
    private String appId;
    private PrefManager mPrefManager;
    private int appVersionCode;
    private String appVersionName;

    public AHelpEvent(Context context, PrefManager prefManager, String appId, int appVersionCode, String appVersionName) {
        this.context = context;
        this.appId = appId;
        this.appVersionCode = appVersionCode;
        this.appVersionName = appVersionName;
        mPrefManager = prefManager;
        mRemoteRepository = new RemoteRepository();
        mLocalRepository = new LocalRepository(context);
    }


    /**
     * Payment fields go into the data object under p_ keys and are sent with the payment category
     * and an empty action, label and screen name.
     */
    public void sendPaymentEvent(@NonNull String sku, @NonNull long amount, @NonNull String token, String unitPrice, @NonNull String gateway, @NonNull String type) {
        try {
            JSONObject data = new JSONObject();
            data.put("p_sku", sku);
            data.put("p_amount", amount);
            data.put("p_token", token);
            data.put("p_uprice", unitPrice);
            data.put("p_gateway", gateway);
            data.put("p_type", type);
            internalSendEvent(EventKeys.ReserveCatValue.PAYMENT_CAT.getValue(), "", "", 0, data, "");
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Convenience overload that sends no extra data.
     */
    public void mainSendEvent(@NonNull String category, @NonNull String action, @NonNull String label, int value, @NonNull String screenName) {
        mainSendEvent(category, action, label, value, null, screenName);
    }

    public void mainSendEvent(@NonNull String category, @NonNull String action, @NonNull String label, int value, JSONObject data, @NonNull String screenName) {

        // Any empty field drops the event, leaving only a DEBUG log.
        if (TextUtils.isEmpty(category) || TextUtils.isEmpty(action) || TextUtils.isEmpty(label) || TextUtils.isEmpty(screenName)) {
            AHelpLog.Log(AHelpLog.LOG_LEVEL.DEBUG, "category & action & label & screenName must not be empty or null");
            return;
        }
        internalSendEvent(category, action, label, value, data, screenName);
    }

    /**
     * The event is stored before the token and lock checks, so it is kept even when no upload can
     * start. For example, an event that arrives while a batch is in flight is inserted but
     * triggers nothing; it waits for a later call to start another batch.
     */
    public void internalSendEvent(@NonNull String category, @NonNull String action, @NonNull String label, int value, JSONObject data, @NonNull String screenName) {

        try {
            Event event = new Event();
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("cat", category);
            jsonObject.put("action", action);
            jsonObject.put("label", label);
            jsonObject.put("value", value);
            if (data != null)
                jsonObject.put("data", data);
            jsonObject.put("s_name", screenName);
            event.setValue(jsonObject.toString());
            event.setUuid(UUID.randomUUID().toString());
            mLocalRepository.insertEvent(event);

            // Without a user token, events only accumulate locally.
            String userToken = getUserToken();
            if (TextUtils.isEmpty(userToken))
                return;
            if (isAHelpLock())
                return;
            // The lock is taken before the asynchronous query, so an event that arrives in the
            // meantime does not start a parallel batch.
            lockAHelp();
            mLocalRepository.getNumberOfEventsAsync(10, new GetEventListResultCallback(userToken));
        } catch (JSONException e) {
            e.printStackTrace();
            AHelpLog.Log(AHelpLog.LOG_LEVEL.DEBUG, "" + e.toString());
        }
    }


    /**
     * First step: marks the fetched events SENDING and carries the token forward; a failed query
     * releases the lock.
     */
    private class GetEventListResultCallback implements LocalRepository.ResultCallback<List<Event>> {
        private final String userToken;

        public GetEventListResultCallback(String userToken) {
            this.userToken = userToken;
        }

        @Override
        public void onSuccess(List<Event> eventList) {
            mLocalRepository.changeEventsStatusAsync(eventList, Event.EventStatus.SENDING, new ChangeEventStatusToSendingCallback(eventList, userToken));
        }

        @Override
        public void onFailure(LocalRepository.ResultStatus resultStatus) {
            unLockAHelp();
            AHelpLog.Log(AHelpLog.LOG_LEVEL.DEBUG, "onFailure() called with: resultStatus = [" + resultStatus + "]");
        }
    }

    private String getUserToken() {
        return mLocalRepository.getUserToken();
    }

    private boolean isAHelpLock() {
        return isAHelpLock;
    }

    private void lockAHelp() {
        isAHelpLock = true;
    }

    private void unLockAHelp() {
        isAHelpLock = false;
    }

    /**
     * Second step: once the status change succeeds, uploads using the stored appId and app
     * version; a failure releases the lock without sending.
     */
    private class ChangeEventStatusToSendingCallback implements LocalRepository.ResultCallback<Boolean> {
        private final List<Event> eventList;
        private final String userToken;

        public ChangeEventStatusToSendingCallback(List<Event> eventList, String userToken) {
            this.eventList = eventList;
            this.userToken = userToken;
        }

        @Override
        public void onSuccess(Boolean result) {
            mRemoteRepository.sendEventsToServer(mPrefManager.getAppId(), userToken, appVersionCode, appVersionName, eventList, new SendEventToServerCallback(eventList));
        }

        @Override
        public void onFailure(LocalRepository.ResultStatus resultStatus) {
            unLockAHelp();
        }
    }

    /**
     * Third step: a true result deletes the sent rows, while a false result or a transport failure
     * moves this batch back to QUEUE.
     */
    private class SendEventToServerCallback implements RemoteRepository.ResultCallback<Boolean> {
        private final List<Event> eventList;

        public SendEventToServerCallback(List<Event> eventList) {
            this.eventList = eventList;
        }

        @Override
        public void onSuccess(Boolean result) {
            if (result) {
                // Deletes by status rather than by this list, so every row currently in SENDING is
                // removed.
                mLocalRepository.deleteEventsWithStatusAsync(Event.EventStatus.SENDING, new DeleteSendingEventCallback());
            } else {
                mLocalRepository.changeEventsStatusAsync(eventList, Event.EventStatus.QUEUE, new SendingEventToQueueCallback());

            }


        }

        @Override
        public void onFailure(RemoteRepository.ResultStatus resultStatus) {
            mLocalRepository.changeEventsStatusAsync(eventList, Event.EventStatus.QUEUE, new SendingEventToQueueCallback());
        }
    }

    /**
     * Both outcomes only log and release the lock, which ends the chain.
     */
    private class DeleteSendingEventCallback implements LocalRepository.ResultCallback<Boolean> {
        @Override
        public void onSuccess(Boolean result) {
            AHelpLog.Log(AHelpLog.LOG_LEVEL.DEBUG, "onSuccess() called with: result = [" + result + "]");
            unLockAHelp();
        }

        @Override
        public void onFailure(LocalRepository.ResultStatus resultStatus) {
            AHelpLog.Log(AHelpLog.LOG_LEVEL.DEBUG, "onFailure() called with: resultStatus = [" + resultStatus + "]");

            unLockAHelp();
        }
    }

    private class SendingEventToQueueCallback implements LocalRepository.ResultCallback<Boolean> {

        @Override
        public void onSuccess(Boolean result) {
            AHelpLog.Log(AHelpLog.LOG_LEVEL.DEBUG, "onSuccess() called with: result = [" + result + "]");
            unLockAHelp();
        }

        @Override
        public void onFailure(LocalRepository.ResultStatus resultStatus) {
            AHelpLog.Log(AHelpLog.LOG_LEVEL.DEBUG, "onFailure() called with: resultStatus = [" + resultStatus + "]");
            unLockAHelp();
        }
    }
}
