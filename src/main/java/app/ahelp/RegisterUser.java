/*
 * Registers the device user with the remote service, keeps the returned user token in the local
 * repository, and hands that token to callers through IdsAvailableHandler callbacks posted to the
 * main UI thread. Two Observables coordinate the flow. Setting the token fires the
 * push-registration, install-event, topic and optional user-update observers. Each time the
 * completion flag is set to true, the next queued idsAvailable request is submitted to a single
 * background thread. Registration is tried at most three times before callers are told the id is
 * unavailable, and the counter resets only when a task completes with the queue empty.
 */
package app.ahelp;

import android.app.Activity;
import android.content.Context;
import android.support.annotation.NonNull;
import android.text.TextUtils;

import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicLong;

import org.json.JSONException;
import org.json.JSONObject;

public class RegisterUser {
    /**
     * Keys identify each observer inside its Observable; adding another observer under the same
     * key replaces the earlier one.
     */
    private final int KEY_OBSERVABLE_REGISTER_COMPLETE = 128;
    private final int KEY_REGISTER_GCM = 136;
    private final int KEY_UPDATE_USER = 145;
    private final int KEY_INSTALL_EVENT = 154;
    private final int KEY_TOPIC = 164;
    /**
     * registerUser goes on while the incremented count is at most this value: attempts 1 to 3
     * reach the server, and the fourth call reports the id unavailable.
     */
    private final int ALLOW_TRY_REGISTER_TIME = 3;
    /**
     * 48 hours in seconds (48 × 3600 = 172800), compared against timestamps in seconds.
     */
    private final long HOUR_48 = 172800;

    private String appId;
    private RemoteRepository mRemoteRepository;
    private LocalRepository mLocalRepository;
    private PrefManager mPrefManager;
    private PushRegistratorFCM pushRegistratorGPS;

    /**
     * Set once a push token has been obtained and forwarded; while it is true, later activity
     * callbacks in registerGcm do not ask for another token.
     */
    private boolean isGcmTokenSync = false;

    private String appVersionName;
    private int appVersionCode;
    private int tryRegisterCount = 0;


    private Context context;
    /**
     * Id of the most recently queued task. incrementAndGet on a zero counter makes ids start at 1,
     * and onTaskRan compares against this value to detect that the last queued task has run.
     */
    private AtomicLong lastTaskId = new AtomicLong();
    /**
     * Requests that arrived while an earlier task was still in progress. They are drained one at a
     * time, with each poll triggered by the completion flag turning true.
     */
    private ConcurrentLinkedQueue<Runnable> taskQueueWaitingForInit = new ConcurrentLinkedQueue<>();
    private ExecutorService pendingTaskExecutor;
    private Observable<Boolean> currentTaskCompleteObservable = new Observable<>(false);
    private Observable<String> userTokenObservable = new Observable<>("");

    RegisterUser(Context context, PrefManager prefManager, int appVersionCode, String appVersionName) {
        this.context = context;
        this.appVersionCode = appVersionCode;
        this.appVersionName = appVersionName;
        this.pushRegistratorGPS = new PushRegistratorFCM();
        this.mPrefManager = prefManager;
        this.appId = prefManager.getAppId();
        mRemoteRepository = new RemoteRepository();
        mLocalRepository = new LocalRepository(context);
        // The advertising id is stored only when its listener fires. If registration runs first,
        // it sends whatever PrefManager holds at that moment, an empty string when nothing has
        // been stored yet.
        getAdId();
        // The flag starts false, so this observer is called once right away with false and returns
        // without starting anything.
        currentTaskCompleteObservable.addObserver(KEY_OBSERVABLE_REGISTER_COMPLETE, new Observer<Boolean>() {
            @Override
            public void onChange(Boolean isComplete) {
                if (!isComplete)
                    return;

                // The counter is reset only when no requests remain, so the retry limit is shared
                // across a burst of queued requests.
                if (isQueueEmpty())
                    tryRegisterCount = 0;
                startPendingTasks();
            }
        });
        String userId = getUserToken();
        // The token is set before any token observer is added. Each addObserver below then
        // notifies only its own observer with this token, and every observer ignores an empty one.
        userTokenObservable.setData(userId);

        userTokenObservable.addObserver(KEY_REGISTER_GCM, new RegisterGcmObserver(prefManager.getSenderId()));
        userTokenObservable.addObserver(KEY_INSTALL_EVENT, new InstallEventObserver(context));
        // Removes stored events older than 48 hours; for example, at now = 1,000,000 s the cutoff
        // is 1,000,000 − 172,800 = 827,200.
        mLocalRepository.deleteOldEventsWithTime(System.currentTimeMillis() / 1000 - HOUR_48);

        // subscribe to FCM topic for the app.
        userTokenObservable.addObserver(KEY_TOPIC, new TopicHandler(mRemoteRepository, FirebaseAppUtils.getFirebaseMessaging(), mPrefManager.getAppId()));
    }

    /**
     * Passes the Ahelp user token to the handler, registering the user first if there is no token yet
     *
     * @param idsAvailableHandler  User's callback
     * @param isFirstTime boolean mark this call is first time called or not
     */
    public void idsAvailable(final AHelp.IdsAvailableHandler idsAvailableHandler, boolean isFirstTime) {
        Runnable runIdsAvailable = new Runnable() {
            @Override
            public void run() {
                // The check runs on the main thread, so a queued task's background thread only
                // posts it and returns.
                AHelpUtils.runOnMainUIThread(new Runnable() {
                    @Override
                    public void run() {
                        //check user is register or not. If not, then try again
                        String userId = getUserToken();
                        if (!TextUtils.isEmpty(userId)) {
                            if (idsAvailableHandler != null) {
                                idsAvailableHandler.idsAvailable(userId);
                            }
                            // Marking the task complete releases the next queued request, if there
                            // is one.
                            currentTaskCompleteObservable.setData(true);
                        } else {
                            registerUser(idsAvailableHandler); //register user agian
                        }

                    }
                });

            }
        };
        // After the first call, a request that arrives while the completion flag is still false
        // waits in the queue. Once the flag is true, requests run directly.
        if (!isFirstTime && !currentTaskCompleteObservable.getValue()) {
            addTaskToQueue(new PendingTaskRunnable(runIdsAvailable, lastTaskId.incrementAndGet()));
            return;
        }

        // run immediately it's it the first time AHelp is calling or the last task finished.
        runIdsAvailable.run();
    }

    /**
     * If user is not register, then try to register ahelp server. Return user' id, or nothing (if register failed)
     *
     * @param idsAvailableHandler  User's callback
     */
    private void registerUser(final AHelp.IdsAvailableHandler idsAvailableHandler) {
        tryRegisterCount++;
        // Giving up still marks the task complete, so queued requests keep moving.
        if (tryRegisterCount > ALLOW_TRY_REGISTER_TIME) {
            runIdsUnAvailableOnMainThread(idsAvailableHandler);
            currentTaskCompleteObservable.setData(true);
            return;
        }

        // The device model is cut to its first 64 characters before it is sent.
        mRemoteRepository.registerUser(mPrefManager.getAppId(), AHelpUtils.getGsfAndroidId(context),
                mPrefManager.getAdId(),
                AHelpUtils.getAndroidId(context), AHelpUtils.getAndroidApiVersion(),
                AHelpUtils.getDeviceModel().length() > 64 ? AHelpUtils.getDeviceModel().substring(0, 64) : AHelpUtils.getDeviceModel(), getExtraDataForRegister(), new RemoteRepository.ResultCallback<User>() {
                    @Override
                    public void onSuccess(User user) {
                        mLocalRepository.insertUserAsync(user, new InsertUserCallback(idsAvailableHandler, user));
                        // The token is published to the token observers right after the insert is
                        // requested; the handler itself is answered through InsertUserCallback.
                        userTokenObservable.setData(user.getToken());
                    }

                    @Override
                    public void onFailure(RemoteRepository.ResultStatus status) {
                        AHelpLog.Log(AHelpLog.LOG_LEVEL.DEBUG, "registerUser onFailure status=" + status.toString());
                        // A failure is reported to the handler and still counts as a completed
                        // task, so the queue does not stall.
                        runIdsUnAvailableOnMainThread(idsAvailableHandler);
                        currentTaskCompleteObservable.setData(true);
                    }
                });
    }

    /**
     * Does nothing when the handler is null; otherwise the unavailable callback is posted to the
     * main thread.
     */
    private void runIdsUnAvailableOnMainThread(final AHelp.IdsAvailableHandler idsAvailableHandler) {
        if (idsAvailableHandler == null)
            return;
        AHelpUtils.runOnMainUIThread(new Runnable() {
            @Override
            public void run() {
                idsAvailableHandler.idsUnAvailable();
            }
        });
    }

    private void runIdsAvailableOnMainThread(final AHelp.IdsAvailableHandler idsAvailableHandler, final String userId) {
        if (idsAvailableHandler == null)
            return;
        AHelpUtils.runOnMainUIThread(new Runnable() {
            @Override
            public void run() {
                idsAvailableHandler.idsAvailable(userId);
            }
        });
    }

    private boolean isQueueEmpty() {
        if (taskQueueWaitingForInit.isEmpty())
            return true;
        return false;
    }

    /**
     * Submits at most one queued task per call. The executor is created on first use and created
     * again after onTaskRan has shut it down.
     */
    private void startPendingTasks() {
        if (taskQueueWaitingForInit.isEmpty())
            return;

        if (pendingTaskExecutor == null)
            pendingTaskExecutor = Executors.newSingleThreadExecutor(new ThreadFactory() {
                @Override
                public Thread newThread(@NonNull Runnable runnable) {
                    Thread newThread = new Thread(runnable);
                    // Thread names are "OS_PENDING_EXECUTOR_" followed by the thread's id.
                    newThread.setName("OS_PENDING_EXECUTOR_" + newThread.getId());
                    return newThread;
                }
            });
        pendingTaskExecutor.submit(taskQueueWaitingForInit.poll());
    }

    /**
     * Extra device and app fields sent with registration. If a JSONException occurs, it is printed
     * and the fields put before it are still returned.
     */
    private JSONObject getExtraDataForRegister() {
        JSONObject jsonObject = new JSONObject();

        try {
            jsonObject.put("carrier", AHelpUtils.getCarrierName(context));
            jsonObject.put("pkg", context.getPackageName());
            jsonObject.put("app_ver", appVersionCode);
            jsonObject.put("app_ver_n", appVersionName);
            jsonObject.put("sdk_ver", 125);
            jsonObject.put("sdk_ver_n", "1.2.5");
            jsonObject.put("lang", AHelpUtils.getCorrectedLanguage());
            jsonObject.put("display_size", AHelpUtils.getDisplaySize(context));
            jsonObject.put("density", AHelpUtils.getDisplayDensity(context));
            jsonObject.put("gsf_uid", AHelpUtils.getGsfAndroidId(context));
            jsonObject.put("adv_uid", mPrefManager.getAdId());
            jsonObject.put("dev_uid", AHelpUtils.getAndroidId(context));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jsonObject;
    }

    /**
     * Read from the local repository on every call, so the result follows the latest stored user.
     */
    public String getUserToken() {
        return mLocalRepository.getUserToken();
    }

    /**
     * Completes the current task whether or not the insert succeeds. The handler is told the id
     * when the result is true, and that it is unavailable otherwise.
     */
    private class InsertUserCallback implements LocalRepository.ResultCallback<Boolean> {

        private final AHelp.IdsAvailableHandler idsAvailableHandler;
        private final User user;

        public InsertUserCallback(AHelp.IdsAvailableHandler idsAvailableHandler, User user) {
            this.idsAvailableHandler = idsAvailableHandler;
            this.user = user;
        }

        @Override
        public void onSuccess(Boolean result) {
            if (result)
                runIdsAvailableOnMainThread(idsAvailableHandler, user.getToken());
            else
                runIdsUnAvailableOnMainThread(idsAvailableHandler);
            currentTaskCompleteObservable.setData(true);
        }

        @Override
        public void onFailure(LocalRepository.ResultStatus resultStatus) {
            currentTaskCompleteObservable.setData(true);
        }
    }

    /**
     * Wraps a queued request with its id so that, after running it, onTaskRan can tell whether it
     * was the last one queued.
     */
    private class PendingTaskRunnable implements Runnable {

        private Runnable innerTask;
        private long taskId;

        PendingTaskRunnable(Runnable inner, long taskId) {
            this.innerTask = inner;
            this.taskId = taskId;
        }

        @Override
        public void run() {
            // innerTask only posts to the main thread, so onTaskRan may run before the posted
            // check does.
            innerTask.run();
            onTaskRan(taskId);
        }
    }

    private void addTaskToQueue(PendingTaskRunnable task) {
        taskQueueWaitingForInit.add(task);
    }

    /**
     * Null or empty tokens are ignored; any other token is sent to the server for the stored user.
     */
    void setFcmToken(final String fcmToken) {
        if (TextUtils.isEmpty(fcmToken))
            return;

        updateUser(null, fcmToken);
    }

    /**
     * Skipped silently when no user token is stored yet. Callers pass null for the field they are
     * not changing, and on success the server's user record is written to the local repository.
     */
    private void updateUser(final String oneSignalUserId, final String fcmToken) {
        final String userToken = getUserToken();
        if (TextUtils.isEmpty(userToken))
            return;

        mRemoteRepository.updateUser(mPrefManager.getAppId(), userToken, oneSignalUserId, fcmToken, new RemoteRepository.ResultCallback<User>() {
            @Override
            public void onSuccess(User user) {
                mLocalRepository.updateLocalUserAsync(user, new UpdateLocalUserResultCallback());
            }

            @Override
            public void onFailure(RemoteRepository.ResultStatus status) {
                AHelpLog.Log(AHelpLog.LOG_LEVEL.DEBUG, status.toString());
            }
        });
    }

    public void setOneSignalUser(final String oneSignalUser) {
        // Uses a fixed key, so a second call replaces the first observer. The observer fires at
        // once with the current token and again on every later token change, but only calls
        // updateUser when a token exists.
        userTokenObservable.addObserver(KEY_UPDATE_USER, new Observer<String>() {
            @Override
            public void onChange(String userToken) {
                if(TextUtils.isEmpty(userToken))
                    return;
                updateUser(oneSignalUser, null);
            }
        });
    }

    /**
     * Requests a push token when no local user exists or when the stored user has no FCM token.
     */
    private class RegisterGcmObserver implements Observer<String> {

        private String googleProjectId;

        public RegisterGcmObserver(String googleProjectId) {
            this.googleProjectId = googleProjectId;
        }

        @Override
        public void onChange(String userToken) {
            if (TextUtils.isEmpty(userToken))
                return;

            User user = mLocalRepository.getUser();
            if (user == null) {
                registerGcm(googleProjectId);
            } else {
            /*if user has not gcm token, we will get it from google cloud messaging*/
                if (TextUtils.isEmpty(user.getFcmToken()))
                    registerGcm(googleProjectId);
            }
        }
    }

    /**
     * For each non-empty token, posts the install event to the main thread; whether it is sent
     * again is decided by TrackEvent.
     */
    private class InstallEventObserver implements Observer<String> {

        private final Context context;

        public InstallEventObserver(Context context) {
            this.context = context;
        }

        @Override
        public void onChange(final String userToken) {
            if (TextUtils.isEmpty(userToken))
                return;

            AHelpUtils.runOnMainUIThread(new Runnable() {
                @Override
                public void run() {
                    //send install eventif it's not already done
                    TrackEvent.sendInstallEvent(mPrefManager, context, userToken);
                }
            });
        }
    }

    private class UpdateLocalUserResultCallback implements LocalRepository.ResultCallback<Boolean> {

        @Override
        public void onSuccess(Boolean result) {
            AHelpLog.Log(AHelpLog.LOG_LEVEL.DEBUG, "update local user onsuccess -> result = " + result);
        }

        @Override
        public void onFailure(LocalRepository.ResultStatus resultStatus) {
            AHelpLog.Log(AHelpLog.LOG_LEVEL.DEBUG, "update local user onfailure -> result = " + resultStatus);
        }
    }

    /**
     * Only the task carrying the latest id shuts the executor down; earlier tasks leave it running
     * for the ones behind them.
     */
    private void onTaskRan(long ranTaskId) {
        if (lastTaskId.get() == ranTaskId) {
            AHelpLog.Log(AHelpLog.LOG_LEVEL.INFO, "Last Pending Task has ran, shutting down");
            pendingTaskExecutor.shutdown();
            pendingTaskExecutor = null;
        }
    }

    /**
     * Using this function to get and update fcm token to ahelp server
     *
     * @param googleProjectNumber sender id used to request the push token
     */
    private void registerGcm(final String googleProjectNumber) {
        // The push request is made from the activity-available callback and is skipped there when
        // a token was already synced.
        ActivityLifecycleHandler.setActivityAvailableListener(new ActivityLifecycleHandler.ActivityAvailableListener() {
            @Override
            public void available(Activity activity) {
                if (isGcmTokenSync)
                    return;

                pushRegistratorGPS.registerForPush(context, googleProjectNumber, new PushRegistrator.RegisteredHandler() {
                    @Override
                    public void complete(String id, int status) {
                        // 1 means the push token was obtained
                        if (status != 1)
                            return;

                        isGcmTokenSync = true;
                        // Forwards the new token to the server through updateUser for the stored
                        // user.
                        setFcmToken(id);
                    }
                });
            }
        });
    }

    private void getAdId() {
        AdvertisingIdClient.getAdvertiseID(context, new GoogleIDListener() {
            @Override
            public void onGoogleIdReady(String googleId) {
                mPrefManager.storeAdId(googleId);
            }
        });
    }

}
