/*
 * Keeps the device's Firebase topic subscriptions in step with the server's topic list. A new
 * token given to onChange posts GET_TOPIC, and MessageHandler then runs getTopics, which takes
 * processLock and fetches the list. checkResponse releases the lock and either schedules a retry
 * for an empty list or passes the list to syncTopics. sendResult then posts the updated statuses
 * back. processLock, retryCount and mToken are shared across these steps, and each fetch starts
 * from the Handler's thread.
 */
package app.ahelp;

import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import com.google.firebase.messaging.FirebaseMessaging;

import java.util.List;

public class TopicHandler implements Observer<String> {
    private static final int GET_TOPIC = 1;
    private String mToken, mAppId;
    private FirebaseMessaging firebaseMessaging;
    /**
     * Counts consecutive empty replies; it resets after a non-empty list or after the last retry.
     */
    private int retryCount = 0;
    private final int MAX_RETRY_COUNT = 2;
    /**
     * Indexed by retryCount after the increment, so only the 3000 ms entry is used for the delay.
     */
    private final int[] SLEEP_TIME = {0, 3000};
    private RemoteRepository remoteRepository;
    private MessageHandler handler;
    /**
     * True from the start of a fetch until its reply is handled; onChange and getTopics ignore
     * calls while it is set.
     */
    private boolean processLock = false;

    /**
     * Subscribes to the global topic once, before any token arrives. The no-argument Handler
     * constructor ties MessageHandler to the looper of the thread that builds this object, so that
     * thread must have one; the annotation silences that constructor's deprecation warning.
     */
    @SuppressWarnings("deprecation")
    public TopicHandler(RemoteRepository mRemoteRepository, FirebaseMessaging messaging, String appId) {
        remoteRepository = mRemoteRepository;
        firebaseMessaging = messaging;
        mAppId = appId;
        handler = new MessageHandler();
        firebaseMessaging.subscribeToTopic(Topic.GLOBAL_TOPIC);
    }

    // apply each topic's pending subscription change, then report the list back
    private void syncTopics(List<Topic> result) {
        for (Topic topic : result) {
            if (topic.getStatus() == TopicStatus.to_be_added) {
                firebaseMessaging.subscribeToTopic(topic.getSlug());
                topic.setStatus(TopicStatus.added);
                AHelpLog.printLog(AHelpLog.LOG_LEVEL.INFO, "ToBeAdded");
            } else if (topic.getStatus() == TopicStatus.to_be_removed) {
                firebaseMessaging.unsubscribeFromTopic(topic.getSlug());
                topic.setStatus(TopicStatus.removed);
                AHelpLog.printLog(AHelpLog.LOG_LEVEL.INFO, "ToBeRemoved");
            } else {
                AHelpLog.printLog(AHelpLog.LOG_LEVEL.INFO, "NoWorkToDo");
            }
        }
        sendResult(result);
    }

    /**
     * Posts the statuses that syncTopics has updated. A null list only releases the lock, and
     * whether the post succeeds or fails, the result only releases the lock; a failed post is not
     * retried.
     */
    private void sendResult(List<Topic> topics) {
        if (topics == null) {
            AHelpLog.Log(AHelpLog.LOG_LEVEL.DEBUG, "Topic List is null");
            unLockProcess();
            return;
        } else if (topics.size() == 0) {
            AHelpLog.Log(AHelpLog.LOG_LEVEL.DEBUG, "Topic List is Empty");
            unLockProcess();
        }
        // checkResponse has already released the lock by this point, so this check only stops the
        // post if another fetch has taken the lock in the meantime.
        if (processLock) {
            AHelpLog.Log(AHelpLog.LOG_LEVEL.DEBUG, "process is running...");
            return;
        }
        remoteRepository.sendTopicResult(mToken, mAppId, topics, new RemoteRepository.ResultCallback<Boolean>() {
            @Override
            public void onSuccess(Boolean result) {
                unLockProcess();
            }

            @Override
            public void onFailure(RemoteRepository.ResultStatus resultStatus) {
                unLockProcess();
                AHelpLog.Log(AHelpLog.LOG_LEVEL.DEBUG, "onFailure() called with: resultStatus = [" + resultStatus + "]");
            }
        });
    }

    @Override
    public void onChange(String token) {
        // A token that arrives while a fetch is running is dropped, and mToken keeps its previous
        // value.
        if (TextUtils.isEmpty(token) || firebaseMessaging == null || processLock)
            return;
        this.mToken = token;
        // Posted through the Handler so that getTopics runs later on the Handler's looper thread,
        // not on the caller's.
        handler.sendEmptyMessage(GET_TOPIC);
    }

    private void getTopics() {
        if (processLock)
            return;
        // The lock is taken before the request and is released either in onFailure or in
        // checkResponse.
        processLock = true;
        remoteRepository.getTopicList(mToken, mAppId, new RemoteRepository.ResultCallback<List<Topic>>() {
            @Override
            public void onSuccess(List<Topic> result) {
                checkResponse(result);
            }

            @Override
            public void onFailure(RemoteRepository.ResultStatus resultStatus) {
                unLockProcess();
                AHelpLog.Log(AHelpLog.LOG_LEVEL.DEBUG, "onFailure() called with: resultStatus = [" + resultStatus + "]");
            }
        });
    }


    private void checkResponse(List<Topic> response) {
        // Released first so that the delayed retry's getTopics can take the lock again.
        unLockProcess();
        if (response.size() != 0) {
            retryCount = 0;
            AHelpLog.Log(AHelpLog.LOG_LEVEL.DEBUG, "TOPIC SIZE IS ->" + response.size());
            syncTopics(response);
        } else {
            // An empty list is treated as "not ready yet" and is fetched once more after 3 s, then
            // the count resets to 0, as it does on a non-empty list.
            retryCount++;
            AHelpLog.Log(AHelpLog.LOG_LEVEL.DEBUG, "TRY AGAIN IN NUMBER : ->" + retryCount);
            // After the increment, the first empty reply gives retryCount 1, which schedules a
            // fetch after SLEEP_TIME[1]; a second empty reply gives 2, which is not below
            // MAX_RETRY_COUNT, so the process stops there.
            if (retryCount < MAX_RETRY_COUNT)
                handler.sendEmptyMessageDelayed(GET_TOPIC, SLEEP_TIME[retryCount]);
            else {
                AHelpLog.Log(AHelpLog.LOG_LEVEL.DEBUG, "Failed to send topics to server.");
                retryCount = 0;
            }
        }
    }

    private void unLockProcess() {
        processLock = false;
    }

    /**
     * Every message, whatever its what field, triggers a fetch; GET_TOPIC is the only message this
     * class sends.
     */
    class MessageHandler extends Handler {

        @Override
        public void handleMessage(Message msg) {
            getTopics();
            super.handleMessage(msg);
        }
    }
}
