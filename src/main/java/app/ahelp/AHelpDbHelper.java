package app.ahelp;

import android.content.Context;
import android.database.sqlite.SQLiteCantOpenDatabaseException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteDatabaseLockedException;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.SystemClock;

/**
 * One helper per process for the "users" and "events" tables that LocalRepository reads and
 * writes. create_at is kept in epoch seconds.
 */
class AHelpDbHelper extends SQLiteOpenHelper {
    private static final String DATABASE_NAME = "ahelp.db";
    /**
     * Raising this calls onUpgrade, which as written leaves both tables as they are.
     */
    private static final int DATABASE_VERSION = 1;
    private static final int DB_OPEN_RETRY_MAX = 5;
    /**
     * Milliseconds added per failed try: waits of 400, 800, 1200 and 1600, after which the fifth
     * failure is thrown, about 4 s in all.
     */
    private static final int DB_OPEN_RETRY_BACKOFF = 400;

    private static final String SQL_CREATE_USERS = "CREATE TABLE users (" +
            "id INTEGER PRIMARY KEY AUTOINCREMENT, " +
            "device_id TEXT, " +
            "token TEXT, " +
            "onesignal_userid TEXT, " +
            "fcm_token TEXT)";
    /**
     * status defaults to QUEUE's number, and create_at is filled by SQLite as the current epoch
     * seconds when an insert leaves it out.
     */
    private static final String SQL_CREATE_EVENTS = "CREATE TABLE events (" +
            "id INTEGER PRIMARY KEY AUTOINCREMENT, " +
            "value TEXT, " +
            "uuid TEXT, " +
            "status INTEGER DEFAULT " + Event.EventStatus.QUEUE.getId() + ", " +
            "create_at INTEGER DEFAULT (strftime('%s', 'now')))";

    private static AHelpDbHelper sInstance;

    private AHelpDbHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    /**
     * Keeps the application context, so the singleton never holds on to an activity.
     */
    static synchronized AHelpDbHelper getInstance(Context context) {
        if (sInstance == null)
            sInstance = new AHelpDbHelper(context.getApplicationContext());
        return sInstance;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL(SQL_CREATE_USERS);
        db.execSQL(SQL_CREATE_EVENTS);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    /**
     * Synchronized on the helper, so only one thread opens at a time, and a retrying thread holds
     * the lock through its sleeps.
     */
    synchronized SQLiteDatabase getReadableDbWithRetries() {
        return getDbWithRetries(false);
    }

    synchronized SQLiteDatabase getWritableDbWithRetries() {
        return getDbWithRetries(true);
    }

    /**
     * Tries again while the database is locked or can't be opened; the last failure is thrown.
     * Each handle carries a reference of its own, which a caller's close() gives back, so one
     * thread closing its handle does not close the database under another.
     */
    private SQLiteDatabase getDbWithRetries(boolean writable) {
        int count = 0;
        while (true) {
            try {
                SQLiteDatabase db = writable ? getWritableDatabase() : getReadableDatabase();
                db.acquireReference();
                return db;
            } catch (SQLiteCantOpenDatabaseException | SQLiteDatabaseLockedException e) {
                // Only lock and open failures are retried; any other exception goes straight to
                // the caller.
                if (++count >= DB_OPEN_RETRY_MAX)
                    throw e;
                SystemClock.sleep(count * DB_OPEN_RETRY_BACKOFF);
            }
        }
    }
}
