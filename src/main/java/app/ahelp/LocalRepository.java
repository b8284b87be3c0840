/*
 * Stores the local user record and queued events in the SQLite tables "users" and "events",
 * reached through the helper from AHelpDbHelper.getInstance. The reading and writing methods run
 * synchronously, and each ...Async wrapper runs one of them on an AsyncTask background thread,
 * then hands the result to a ResultCallback on the main thread. Events are added by insertEvent
 * and read in batches. They then get a status column set by id, and are finally removed by status
 * or by age. Every database method logs and swallows failures, so callers get null, false or a
 * possibly partial list instead of an exception.
 */
package app.ahelp;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

class LocalRepository {

    private static final String TAG = LocalRepository.class.getName();

    /**
     * Used only to obtain the database helper. When it is null, every method returns at once with
     * null, false or nothing, and the async wrappers pass that result on to their callbacks.
     */
    private Context mContext;

    public LocalRepository(Context context) {
        mContext = context;
    }

    /**
     * UserDao
     */
    public String getUserToken() {
        // Returns the token column of the last row the unsorted query yields. It returns null when
        // the table is empty, the context is null or the read fails. updateLocalUser uses this
        // value to pick the row it changes.
        if (mContext == null) return null;
        AHelpDbHelper aHelpDbHelper = AHelpDbHelper.getInstance(mContext);
        Cursor c = null;
        try {
            final SQLiteDatabase db = aHelpDbHelper.getReadableDbWithRetries();
            String[] retColumn = new String[]{"token"};
            c = db.query("users", retColumn, null, null, null, null, null);
            if (c.moveToLast()) {
                return c.getString(0);
            } else {
                return null;
            }
        } catch (Throwable e) {
            AHelpLog.Log(AHelpLog.LOG_LEVEL.ERROR, "Error get User! ", e);
            return null;
        } finally {
            // The cursor is closed on every path, including the returns inside try, because
            // finally runs after them.
            if (c != null)
                c.close();
        }
    }

    /**
     * Builds a User from the same last row that getUserToken reads, filling id, device id, token,
     * OneSignal id and FCM token. It returns null on an empty table or any read error.
     */
    public User getUser() {
        if (mContext == null) return null;
        AHelpDbHelper aHelpDbHelper = AHelpDbHelper.getInstance(mContext);
        Cursor c = null;
        try {
            final SQLiteDatabase db = aHelpDbHelper.getReadableDbWithRetries();
            c = db.query("users", null, null, null, null, null, null);
            if (c.moveToLast()) {
                User user = new User();
                user.setId(c.getInt(c.getColumnIndex("id")));
                user.setDeviceUid(c.getString(c.getColumnIndex("device_id")));
                user.setToken(c.getString(c.getColumnIndex("token")));
                user.setOneSignalUserId(c.getString(c.getColumnIndex("onesignal_userid")));
                user.setFcmToken(c.getString(c.getColumnIndex("fcm_token")));
                return user;
            } else {
                return null;
            }
        } catch (Throwable e) {
            AHelpLog.Log(AHelpLog.LOG_LEVEL.ERROR, "Error get User! ", e);
            return null;
        } finally {
            if (c != null)
                c.close();
        }
    }

    /**
     * Runs insertUser off the main thread and passes its boolean to onSuccess, so a failed insert
     * arrives as onSuccess(false), not onFailure. resultCallback is called without a null check,
     * so it must be non-null.
     */
    public void insertUserAsync(final User user, final ResultCallback<Boolean> resultCallback) {
        final AsyncTask<Void, Void, Boolean> asyncTask = new AsyncTask<Void, Void, Boolean>() {
            @Override
            protected Boolean doInBackground(Void... voids) {
                return insertUser(user);
            }

            @Override
            protected void onPostExecute(Boolean aBoolean) {
                super.onPostExecute(aBoolean);
                resultCallback.onSuccess(aBoolean);
            }
        };
        asyncTask.execute();
    }

    /**
     * Adds a new row rather than replacing one, so repeated calls leave several user rows and the
     * readers above take the last. token and device_id are written even when null. The OneSignal
     * id and FCM token are written only when non-empty. A result of true means only that no
     * exception was thrown, since the row id from insert is not looked at.
     */
    private boolean insertUser(final User user) {
        if (mContext == null) return false;
        AHelpDbHelper aHelpDbHelper = AHelpDbHelper.getInstance(mContext);

        SQLiteDatabase db = null;
        try {
            db = aHelpDbHelper.getWritableDbWithRetries();
            final ContentValues contentValues = new ContentValues();
            contentValues.put("token", user.getToken());
            contentValues.put("device_id", user.getDeviceUid());
            if (!TextUtils.isEmpty(user.getOneSignalUserId())) {
                contentValues.put("onesignal_userid", user.getOneSignalUserId());
            }
            if (!TextUtils.isEmpty(user.getFcmToken())) {
                contentValues.put("fcm_token", user.getFcmToken());
            }
            db.insert("users", null, contentValues);
            return true;
        } catch (Throwable e) {
            AHelpLog.Log(AHelpLog.LOG_LEVEL.ERROR, "Error insert user! ", e);
            return false;
        } finally {
            if (db != null)
                db.close();
        }
    }

    /**
     * Runs updateLocalUser off the main thread and passes its boolean to onSuccess, so a failed
     * update arrives as onSuccess(false).
     */
    public void updateLocalUserAsync(final User user, final ResultCallback<Boolean> resultCallback) {
        final AsyncTask<Void, Void, Boolean> asyncTask = new AsyncTask<Void, Void, Boolean>() {
            @Override
            protected Boolean doInBackground(Void... voids) {
                return updateLocalUser(user);
            }

            @Override
            protected void onPostExecute(Boolean aBoolean) {
                super.onPostExecute(aBoolean);
                resultCallback.onSuccess(aBoolean);
            }
        };
        asyncTask.execute();
    }

    /**
     * Changes the row whose token equals the one getUserToken currently returns, so a user row
     * must already exist. Only non-empty fields of user are copied. For example, a User carrying
     * only a new FCM token changes just fcm_token and keeps the other stored values.
     */
    private boolean updateLocalUser(final User user) {
        if (mContext == null) return false;
        AHelpDbHelper aHelpDbHelper = AHelpDbHelper.getInstance(mContext);

        SQLiteDatabase db = null;
        try {
            db = aHelpDbHelper.getWritableDbWithRetries();

            final String selection = "token = ?";
            // If no token is stored, String.valueOf turns the null into the text "null", and that
            // text is what gets bound to the placeholder.
            final String[] selectionArgs = new String[]{String.valueOf(getUserToken())};
            final ContentValues contentValues = new ContentValues();
            if (!TextUtils.isEmpty(user.getToken())) {
                contentValues.put("token", user.getToken());
            }
            if (!TextUtils.isEmpty(user.getDeviceUid())) {
                contentValues.put("device_id", user.getDeviceUid());
            }
            if (!TextUtils.isEmpty(user.getOneSignalUserId())) {
                contentValues.put("onesignal_userid", user.getOneSignalUserId());
            }
            if (!TextUtils.isEmpty(user.getFcmToken())) {
                contentValues.put("fcm_token", user.getFcmToken());
            }
            // A User with all four fields empty leaves contentValues empty. SQLiteDatabase.update
            // rejects empty values with an exception, so the method then logs and returns false.
            db.update("users", contentValues, selection, selectionArgs);
            return true;
        } catch (Throwable e) {
            AHelpLog.Log(AHelpLog.LOG_LEVEL.ERROR, "Error update user! ", e);
            return false;
        } finally {
            if (db != null)
                db.close();
        }
    }

    /**
     * EventDao
     */
    public void insertEvent(Event event) {
        // Runs on the caller's thread and sets only value and uuid; status and create_at are not
        // written here. Failures are only logged, so the caller cannot tell whether the row was
        // stored.
        if (mContext == null) return;
        AHelpDbHelper aHelpDbHelper = AHelpDbHelper.getInstance(mContext);

        SQLiteDatabase db = null;
        try {
            db = aHelpDbHelper.getWritableDbWithRetries();

            final ContentValues contentValues = new ContentValues();
            contentValues.put("value", event.getValue());
            contentValues.put("uuid", event.getUuid());

            db.insert("events", null, contentValues);
        } catch (Throwable e) {
            AHelpLog.Log(AHelpLog.LOG_LEVEL.ERROR, "Error insert event! ", e);
        } finally {
            if (db != null)
                db.close();
        }
    }

    /**
     * onSuccess receives only a non-empty list. onFailure(SQLITE_ERROR) is sent whenever the list
     * is null or empty, which covers an empty table, a null context and a read that failed before
     * any row.
     */
    public void getNumberOfEventsAsync(final int number, final ResultCallback<List<Event>> resultCallback) {
        final AsyncTask<Void, Void, List<Event>> asyncTask = new AsyncTask<Void, Void, List<Event>>() {
            @Override
            protected List<Event> doInBackground(Void... voids) {
                return getNumberOfEvents(number);
            }

            @Override
            protected void onPostExecute(List<Event> eventList) {
                super.onPostExecute(eventList);
                if (eventList != null && eventList.size() > 0) {
                    resultCallback.onSuccess(eventList);
                } else {
                    resultCallback.onFailure(ResultStatus.SQLITE_ERROR);
                }
            }
        };
        asyncTask.execute();
    }

    /**
     * Passes the result of deleteEventsWithStatus to onSuccess; onFailure is never called here.
     */
    public void deleteEventsWithStatusAsync(final Event.EventStatus status, final ResultCallback<Boolean> resultCallback) {
        new AsyncTask<Void, Void, Boolean>() {
            @Override
            protected Boolean doInBackground(Void... voids) {
                return deleteEventsWithStatus(status);
            }

            @Override
            protected void onPostExecute(Boolean aBoolean) {
                super.onPostExecute(aBoolean);
                resultCallback.onSuccess(aBoolean);
            }
        }.execute();
    }

    /**
     * Passes the result of changeEventsStatus to onSuccess, so a failed status change shows up as
     * onSuccess(false).
     */
    public void changeEventsStatusAsync(final List<Event> eventList, final Event.EventStatus eventStatus, final ResultCallback<Boolean> resultCallback) {
        new AsyncTask<Void, Void, Boolean>() {
            @Override
            protected Boolean doInBackground(Void... voids) {
                return changeEventsStatus(eventList, eventStatus);
            }

            @Override
            protected void onPostExecute(Boolean aBoolean) {
                super.onPostExecute(aBoolean);
                resultCallback.onSuccess(aBoolean);
            }
        }.execute();
    }

    /**
     * Reads at most number events and maps each row to an Event with id, value, uuid and
     * create_at.
     */
    private List<Event> getNumberOfEvents(final int number) {
        if (mContext == null) return null;
        final List<Event> eventList = new ArrayList<>();
        AHelpDbHelper aHelpDbHelper = AHelpDbHelper.getInstance(mContext);
        Cursor c = null;

        try {
            final SQLiteDatabase db = aHelpDbHelper.getReadableDbWithRetries();
            final String[] retColumn = new String[]{"id",
                    "value",
                    "uuid",
                    "create_at"};
            // SQLite reads "offset,count", so number 20 gives "0,20": the first 20 rows in
            // whatever order SQLite returns them, since there is no ORDER BY. A number of 0 yields
            // no rows, and a negative number removes the limit.
            String limit = 0 + "," + number;
            c = db.query("events", retColumn, null, null, null, null, null, limit);

            if (c.moveToFirst()) {
                do {
                    int id = c.getInt(c.getColumnIndex("id"));
                    Event temp = new Event();
                    temp.setId(id);
                    temp.setValue(c.getString(c.getColumnIndex("value")));
                    temp.setUuid(c.getString(c.getColumnIndex("uuid")));
                    temp.setCreatedAt(c.getLong(c.getColumnIndex("create_at")));
                    eventList.add(temp);
                } while (c.moveToNext());
            }
        } catch (Throwable e) {
            AHelpLog.Log(AHelpLog.LOG_LEVEL.ERROR, "Error getting all events! ", e);
        } finally {
            if (c != null)
                c.close();
            // Returning from finally hands back the rows gathered before any error, so a failure
            // midway gives a partial list instead of null.
            return eventList;
        }
    }

    /**
     * Same row mapping as getNumberOfEvents, but with no limit, so every event is returned.
     */
    private List<Event> getAllEvents() {
        if (mContext == null) return null;
        final List<Event> eventList = new ArrayList<>();
        AHelpDbHelper aHelpDbHelper = AHelpDbHelper.getInstance(mContext);
        Cursor c = null;

        try {
            final SQLiteDatabase db = aHelpDbHelper.getReadableDbWithRetries();
            final String[] retColumn = new String[]{"id",
                    "value",
                    "uuid",
                    "create_at"};
            c = db.query("events", retColumn, null, null, null, null, null);

            if (c.moveToFirst()) {
                do {
                    int id = c.getInt(c.getColumnIndex("id"));
                    Event temp = new Event();
                    temp.setId(id);
                    temp.setValue(c.getString(c.getColumnIndex("value")));
                    temp.setUuid(c.getString(c.getColumnIndex("uuid")));
                    temp.setCreatedAt(c.getLong(c.getColumnIndex("create_at")));
                    eventList.add(temp);
                } while (c.moveToNext());
            }
        } catch (Throwable e) {
            AHelpLog.Log(AHelpLog.LOG_LEVEL.ERROR, "Error getting all events! ", e);
        } finally {
            if (c != null)
                c.close();
            return eventList;
        }
    }

    /**
     * Reads every event, then sets the given status on exactly those ids inside a transaction, so
     * rows inserted after the read keep their old status. The returned list comes from the read
     * alone. If the update fails, the inner catch logs it and the list is still returned.
     */
    private List<Event> getAllEventAndChangeStatus(final Event.EventStatus status) {
        if (mContext == null) return null;
        final List<Event> eventList = new ArrayList<>();
        final List<Integer> idList = new ArrayList<>();

        AHelpDbHelper aHelpDbHelper = AHelpDbHelper.getInstance(mContext);
        Cursor c = null;

        try {
            final SQLiteDatabase db = aHelpDbHelper.getReadableDbWithRetries();
            final String[] retColumn = new String[]{"id",
                    "value",
                    "uuid",
                    "create_at"};

            c = db.query("events", retColumn, null, null, null, null, null);

            if (c.moveToFirst()) {
                do {
                    int id = c.getInt(c.getColumnIndex("id"));
                    idList.add(id);

                    Event temp = new Event();
                    temp.setId(id);
                    temp.setValue(c.getString(c.getColumnIndex("value")));
                    temp.setUuid(c.getString(c.getColumnIndex("uuid")));
                    temp.setCreatedAt(c.getLong(c.getColumnIndex("create_at")));
                    eventList.add(temp);
                } while (c.moveToNext());
            }

            {
                SQLiteDatabase sqLiteDatabase = null;
                try {
                    sqLiteDatabase = aHelpDbHelper.getWritableDbWithRetries();
                    // endTransaction in the finally block commits only when
                    // setTransactionSuccessful was reached. A failure before that point rolls back
                    // the status change.
                    sqLiteDatabase.beginTransaction();
                    // The selection is "id" followed by whatever SqlUtils.in builds from the ids,
                    // and no selection arguments are bound.
                    String selection = "id" + SqlUtils.in(idList);
                    ContentValues values = new ContentValues();
                    values.put("status", status.getId());
                    sqLiteDatabase.update("events", values, selection, null);
                    sqLiteDatabase.setTransactionSuccessful();
                } catch (Throwable e) {
                    AHelpLog.Log(AHelpLog.LOG_LEVEL.ERROR, "Error change events status  ", e);
                } finally {
                    if (sqLiteDatabase != null) {
                        try {
                            sqLiteDatabase.endTransaction();
                        } catch (Throwable e) {
                            AHelpLog.Log(AHelpLog.LOG_LEVEL.ERROR, "Error closing transaction! ", e);
                        }
                    }
                }
            }
        } catch (Throwable e) {
            AHelpLog.Log(AHelpLog.LOG_LEVEL.ERROR, "Error getting all events! ", e);
        } finally {
            if (c != null)
                c.close();
            return eventList;
        }
    }

    /**
     * Deletes every event whose status column equals status.getId(), with the id placed directly
     * in the selection text. The true result is kept even if endTransaction fails afterwards,
     * because that failure is caught and only logged.
     */
    private boolean deleteEventsWithStatus(final Event.EventStatus status) {
        if (mContext == null) return false;
        AHelpDbHelper aHelpDbHelper = AHelpDbHelper.getInstance(mContext);
        SQLiteDatabase sqLiteDatabase = null;
        try {
            sqLiteDatabase = aHelpDbHelper.getWritableDbWithRetries();
            sqLiteDatabase.beginTransaction();
            String selection = "status = " + status.getId();
            sqLiteDatabase.delete("events", selection, null);
            sqLiteDatabase.setTransactionSuccessful();
            return true;
        } catch (Throwable e) {
            AHelpLog.Log(AHelpLog.LOG_LEVEL.ERROR, "Error delete events ", e);
            return false;
        } finally {
            if (sqLiteDatabase != null) {
                try {
                    sqLiteDatabase.endTransaction();
                } catch (Throwable e) {
                    AHelpLog.Log(AHelpLog.LOG_LEVEL.ERROR, "Error closing transaction! ", e);
                }
            }
        }
    }

    /**
     * Collects the ids of the given events, skipping any with id 0, then writes the status to
     * those rows in one transaction. eventList must be non-null: the loop runs before the try, so
     * a null list throws out of the method rather than returning false.
     */
    private boolean changeEventsStatus(final List<Event> eventList, final Event.EventStatus status) {
        if (mContext == null) return false;
        final AHelpDbHelper aHelpDbHelper = AHelpDbHelper.getInstance(mContext);
        List<Integer> idsList = new ArrayList<>();
        for (Event event : eventList) {
            if (event.getId() != 0) {
                idsList.add(event.getId());
            }
        }

        SQLiteDatabase sqLiteDatabase = null;
        try {
            sqLiteDatabase = aHelpDbHelper.getWritableDbWithRetries();
            sqLiteDatabase.beginTransaction();
            String selection = "id" + SqlUtils.in(idsList);
            ContentValues values = new ContentValues();
            values.put("status", status.getId());
            sqLiteDatabase.update("events", values, selection, null);
            sqLiteDatabase.setTransactionSuccessful();
            return true;
        } catch (Throwable e) {
            AHelpLog.Log(AHelpLog.LOG_LEVEL.ERROR, "Error change events status  ", e);
            return false;
        } finally {
            if (sqLiteDatabase != null) {
                try {
                    sqLiteDatabase.endTransaction();
                } catch (Throwable e) {
                    AHelpLog.Log(AHelpLog.LOG_LEVEL.ERROR, "Error closing transaction! ", e);
                }
            }
        }
    }

    /**
     * Deletes, on the caller's thread, events whose create_at is at or before time, so time must
     * use the same unit as the stored values. For example, time 1000 removes rows stamped 999 and
     * 1000 but keeps 1001.
     */
    public boolean deleteOldEventsWithTime(final long time) {
        if (mContext == null) return false;
        AHelpDbHelper aHelpDbHelper = AHelpDbHelper.getInstance(mContext);
        SQLiteDatabase sqLiteDatabase = null;
        try {
            sqLiteDatabase = aHelpDbHelper.getWritableDbWithRetries();
            sqLiteDatabase.beginTransaction();
            String selection = "create_at <= " + time;
            sqLiteDatabase.delete("events", selection, null);
            sqLiteDatabase.setTransactionSuccessful();
            return true;
        } catch (Throwable e) {
            AHelpLog.Log(AHelpLog.LOG_LEVEL.ERROR, "Error delete events ", e);
            return false;
        } finally {
            if (sqLiteDatabase != null) {
                try {
                    sqLiteDatabase.endTransaction();
                } catch (Throwable e) {
                    AHelpLog.Log(AHelpLog.LOG_LEVEL.ERROR, "Error closing transaction! ", e);
                }
            }
        }
    }

    /**
     * Callback interface for asynchronous operations in the LocalRepository.
     */
    public interface ResultCallback<T> {
        /**
         * Called on the main thread from onPostExecute with the operation's result, which can be
         * false for a failed write.
         */
        void onSuccess(T result);

        /**
         * Only getNumberOfEventsAsync calls this, passing SQLITE_ERROR when no events came back.
         */
        void onFailure(ResultStatus status);
    }

    /**
     * ResultStatus used in the ResultCallback presenting various results when LocalRepository
     * works with database.
     */
    public enum ResultStatus {
        /**
         * No data could be read from the sqlite database.
         */
        SQLITE_ERROR
    }
}
