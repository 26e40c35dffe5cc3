/*
 * Keeps a per-user SQLite store of aggregated activity data and fills it from the cloud.
 * getInstance caches one helper per derived database name until close removes it from the cache.
 * startDataRecovery pages backward through older activity for each application id, and
 * startDataSyncInAsyncMode pages forward through activity uploaded since the last sync. Both flows
 * run as LKRunnableWithFixedRetries tasks on one shared executor, call the cloud manager, and hand
 * each downloaded page to aggregateAndInsertActivityData. The kv_store table carries the recovery
 * cursor, the last-sync time and a recovery-done flag between runs, and setShutdown(true) makes
 * the start methods and each doAct step return early.
 */
package com.zenvarix.lumokit.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.zenvarix.lumokit.cloud.LKActivityDownloadResponse;
import com.zenvarix.lumokit.cloud.LKCloudMgr;
import com.zenvarix.lumokit.core.LKCommonConstants;
import com.zenvarix.lumokit.core.LKLumoKitMgr;
import com.zenvarix.lumokit.notifications.LKBroadcastEvent;
import com.zenvarix.lumokit.notifications.LKNotificationMgr;
import com.zenvarix.lumokit.util.LKRunnableWithFixedRetries;
import com.zenvarix.lumokit.util.LKUtil;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * A SQLiteOpenHelper whose schema is built in onCreate and rebuilt whenever the stored version
 * differs, in either direction.
 */
public class LKAggregateDBManager extends SQLiteOpenHelper {

    /**
     * Base of every database file name; getInstance appends the user id after a dot.
     */
    public static final String DB_NAME = "LumoKit.AggregateStorage";

    /**
     * Cache of open helpers keyed by full database name, guarded by the class lock that both the
     * static synchronized getInstance and close take.
     */
    private static Map<String, LKAggregateDBManager> instances = new HashMap<String, LKAggregateDBManager>();

    /**
     * Passed to every LKRunnableWithFixedRetries created here as its retry count, together with
     * RETRY_INTERVAL as its interval.
     */
    public static final int RETRY_COUNT = 3;
    public static final int RETRY_INTERVAL = 3;

    /**
     * Returns the cached helper for this user or builds one, so all callers for one user share a
     * single helper, its executor and its shutdown flag; the version only matters on the first
     * call for a name.
     */
    public static synchronized LKAggregateDBManager getInstance(Context ctx, LKDBConstants.Version ver,
                                                                String userId) {
        // For example, userId "u42" gives the name "LumoKit.AggregateStorage.u42", so each user
        // gets a separate database file.
        String aggDbName = LKUtil.format("%s.%s", DB_NAME, userId);
        LKAggregateDBManager instance = instances.get(aggDbName);
        if (instance == null) {
            // The application context is stored rather than the caller's, so the cached helper
            // does not keep an activity or other short-lived context alive.
            instance = new LKAggregateDBManager(ctx.getApplicationContext(), ver, aggDbName);
            instances.put(aggDbName, instance);
        }
        return instance;
    }

    public String getDbName() {
        return dbName;
    }

    /**
     * Package-private constructor that takes the cloud manager as a parameter, so another one can
     * be passed in; the public path goes through the three-argument constructor below.
     */
    LKAggregateDBManager(Context ctx, LKDBConstants.Version ver, String dbName, LKCloudMgr cloudMgr) {
        super(ctx.getApplicationContext(), dbName, null, ver.getIntValue());
        this.dbName = dbName;
        this.cloudMgr = cloudMgr;
        this.ctx = ctx.getApplicationContext();
        this.notificationMgr = LKNotificationMgr.getInstance(ctx);
    }

    /**
     * Synchronized together with isShutdown so a flag set on one thread is seen by the worker
     * threads that check it.
     */
    public synchronized void setShutdown(boolean value) {
        this.isShutdown = value;
    }

    public synchronized boolean isShutdown() {
        return this.isShutdown;
    }

    /**
     * Once true, startDataRecovery, startDataSyncInAsyncMode, doActDataRecovery and doActDataSync
     * all log and return without doing work.
     */
    private boolean isShutdown = false;

    public boolean isDataSyncInProgress() {
        return isDataSyncInProgress;
    }

    /**
     * Volatile because it is written from executor threads, from cloud response handlers and from
     * the five-minute timer, and read by callers of isDataSyncInProgress.
     */
    private volatile boolean isDataSyncInProgress = false;


    /**
     * Fills in the cloud manager from LKCloudMgr.getInstance.
     */
    LKAggregateDBManager(Context ctx, LKDBConstants.Version ver, String dbName) {
        this(ctx.getApplicationContext(), ver, dbName, LKCloudMgr.getInstance());
    }

    /**
     * Drops this helper from the cache before closing, so the next getInstance for the same user
     * builds a new helper instead of returning a closed one.
     */
    @Override
    public void close() {
        synchronized (LKAggregateDBManager.class) {
            instances.remove(this.getDbName());
        }
        super.close();
    }

    /**
     * Every statement uses "if not exists" or "insert or ignore", so the method can run again on
     * an existing database, which dbVersionChanged relies on.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
        String q1 = "                    create table if not exists aggregate (                        _id integer primary key autoincrement" +
                "                        , sensorid char(32) default ''                         , time_stamp int default 0" +
                "                        , tlocal int default 0" +
                "                        , delta int default 0" +
                "                        , walk int default 0" +
                "                        , run int default 0" +
                "                        , sit_good int default 0" +
                "                        , sit_bad_left int default 0" +
                "                        , sit_bad_right int default 0" +
                "                        , sit_bad_slouch int default 0" +
                "                        , sit_bad_forward int default 0" +
                "                        , stand_good int default 0" +
                "                        , stand_bad_left int default 0" +
                "                        , stand_bad_right int default 0" +
                "                        , stand_bad_slouch int default 0" +
                "                        , stand_bad_forward int default 0" +
                "                        , lie_left int default 0" +
                "                        , lie_right int default 0" +
                "                        , lie_front int default 0" +
                "                        , lie_back int default 0" +
                "                        , car int default 0" +
                "                        , not_worn int default 0" +
                "                        , inactive int default 0" +
                "                        , total_steps int default 0" +
                "                        , run_steps int default 0" +
                "                        , walk_steps int default 0" +
                "                        , standups int default 0" +
                "                        , calories int default 0" +
                "                        , distance int default 0" +
                "                        , run_calories int default 0" +
                "                        , walk_calories int default 0" +
                "                        , run_distance int default 0" +
                "                        , subjective_good int default 0" +
                "                        , car_good int default 0" +
                "                        , car_bad_forward int default 0" +
                "                        , car_bad_backward int default 0)";
        String q2 = "                    create index if not exists aggregate_tlocal_idx on aggregate(tlocal)";
        // The unique index on time_stamp allows at most one aggregate row per time_stamp value.
        String q3 = "                    create unique index if not exists aggregate_timestamp_idx on aggregate(time_stamp)";
        // Goals table with one row per tlocal, enforced by the unique index created next.
        String q31 = "                    create table if not exists goals (" +
                "                        _id integer primary key autoincrement" +
                "                        , tlocal real" +
                "                        , t real " +
                "                        , good_posture_seconds integer" +
                "                        , steps integer" +
                "                    )";
        String q32 = "                    create unique index if not exists goals_tlocal_idx on goals(tlocal)";
        String q4 = "                    create table if not exists version (major int, minor int)";
        String q5 = "                    create unique index if not exists version_idx on version(major, minor)";
        // "insert or ignore" with the unique (major, minor) index keeps the version table at one
        // (1, 0) row however many times this runs.
        String q6 = "                    insert or ignore into version (major, minor) values (1, 0) ";
        // Key-value table used by getFromKVStore and putInKVStore; the unique index on key that
        // follows is what makes replace overwrite an existing key.
        String q7 = "	create table  if not exists kv_store (              _id integer primary key autoincrement              , key text not null              , value text not null)";
        String q8 = "	create unique index if not exists kv_store_key_idx	       on kv_store(key)";
        db.execSQL(q1);
        db.execSQL(q2);
        db.execSQL(q3);
        db.execSQL(q31);
        db.execSQL(q32);
        db.execSQL(q4);
        db.execSQL(q5);
        db.execSQL(q6);
        db.execSQL(q7);
        db.execSQL(q8);
    }

    /**
     * Any version change, up or down, rebuilds the schema through dbVersionChanged.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        dbVersionChanged(db);
    }

    /**
     * Without this override SQLiteOpenHelper's default downgrade behavior would apply; here a
     * downgrade is handled the same as an upgrade.
     */
    @Override
    public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        dbVersionChanged(db);
    }

    /**
     * Drops the aggregate, version and kv_store tables with their indexes, then recreates them, so
     * aggregated data and all kv_store state are lost; with DATA_RECOVERY_DONE gone, the next
     * startDataRecovery runs recovery again.
     */
    private void dbVersionChanged(SQLiteDatabase db) {
        String q1 = "drop index aggregate_tlocal_idx";
        String q2 = "drop index aggregate_timestamp_idx";
        String q3 = "drop table aggregate";
        String q4 = "drop index version_idx";
        String q5 = "drop table version";
        String q6 = "drop index kv_store_key_idx";
        String q7 = "drop table kv_store";
        db.execSQL(q1);
        db.execSQL(q2);
        db.execSQL(q3);
        db.execSQL(q4);
        db.execSQL(q5);
        db.execSQL(q6);
        db.execSQL(q7);
        // The goals table is not dropped above, so its "if not exists" statements leave it and its
        // rows as they are.
        onCreate(db);
    }

    public static final String DATA_RECOVERY_TAG = "DataRecovery";

    public static final String DATA_SYNC_TAG = "DataSync";

    /**
     * Schedules one outer task that, for each application id, works out the starting cursor and
     * schedules a separate recovery task for that app; the actual downloads happen in
     * doActDataRecovery.
     */
    public void startDataRecovery(final String usrName, final String passwd) {

        if (this.isShutdown()) {
            LKUtil.logi(this, "startDataRecovery: aggr db manager already shutdown");
            return;
        }

        // The outer task and every follow-up task share dataRecoveryQueue, so recovery work and
        // sync work run one at a time on its single thread.
        LKRunnableWithFixedRetries recoveryTask =
                new LKRunnableWithFixedRetries(RETRY_COUNT, dataRecoveryQueue,
                        RETRY_INTERVAL, DATA_RECOVERY_TAG, true) {

                    @Override
                    public void runAndLogErrors() {
                        // If the backend is down the task only logs and does no downloads.
                        if (!cloudMgr.isBackendUp()) {
                            LKUtil.loge(this, "Backend is down. Skipping data recovery");
                        } else {
                            LKUtil.logd(this, "*** Starting Data recovery *** ");
                            for (LKCommonConstants.ApplicationId id : LKCommonConstants.APPLICATION_IDS) {
                                final String appId = id.toString();
                                long oldestTLocalSecs;

                                // The lock here is the anonymous task object, so it serializes
                                // only this block within the task; getFromKVStore and putInKVStore
                                // take the manager's own lock.
                                synchronized (this) {
                                    String dataRecoveryStatus =
                                            getFromKVStore(KVStoreKey.DATA_RECOVERY_DONE);
                                    boolean isDataRecoveryDone = false;

                                    if (dataRecoveryStatus != null) {
                                        isDataRecoveryDone =
                                                Boolean.parseBoolean(dataRecoveryStatus.toLowerCase());
                                    }

                                    // The return leaves runAndLogErrors entirely, so once the flag
                                    // is stored as true no application id gets a recovery task
                                    // scheduled.
                                    if (isDataRecoveryDone) {
                                        // data recovery is already done; no need to do anything
                                        LKUtil.logd(LKAggregateDBManager.this,
                                                "data recovery is already done..skipping");
                                        return;
                                    }

                                    String oldestTLocalSecsStr =
                                            getFromKVStore(KVStoreKey.TLOCAL_SECS_FOR_OLDEST_AGGR_DATA_KEY);

                                    // The kv_store keys carry no application id, so every app in
                                    // the loop reads the same stored cursor.
                                    if (oldestTLocalSecsStr != null) {
                                        oldestTLocalSecs = Long.parseLong(oldestTLocalSecsStr);
                                    } else {
                                        // No cursor is stored yet: the current UTC seconds are
                                        // saved as the last-sync time, and the current local-epoch
                                        // seconds become both the in-memory cursor and the stored
                                        // oldest-data cursor, so recovery starts from now and
                                        // pages backward.
                                        oldestTLocalSecs = System.currentTimeMillis() / 1000;
                                        long utcCurrTime = oldestTLocalSecs;
                                        long tlocalCurrTime = LKUtil.utcEpochToLocalEpoch(System.currentTimeMillis()) / 1000;
                                        oldestTLocalSecs = LKUtil.utcEpochToLocalEpoch(System.currentTimeMillis()) / 1000;
                                        getWritableDatabase();
                                        putInKVStore(KVStoreKey.TLOCAL_SECS_FOR_OLDEST_AGGR_DATA_KEY, Long.toString(tlocalCurrTime));
                                        putInKVStore(KVStoreKey.UTC_TSECS_FOR_LATEST_DATA_SYNC, Long.toString(utcCurrTime));
                                    }

                                    LKUtil.logd(this,
                                            LKUtil.format("oldestTLocal in DB=%s",
                                                    new Date(LKUtil.localEpochToUtcEpoch(oldestTLocalSecs * 1000)))
                                    );
                                }

                                // Copied into a final local so the anonymous subtask below can
                                // capture it.
                                final long finalOldestTLocalSecs = oldestTLocalSecs;

                                LKRunnableWithFixedRetries subTask =
                                        new LKRunnableWithFixedRetries(RETRY_COUNT, dataRecoveryQueue,
                                                RETRY_INTERVAL, DATA_RECOVERY_TAG, true) {
                                            @Override
                                            public void runAndLogErrors() {
                                                doActDataRecovery(usrName, passwd,
                                                        finalOldestTLocalSecs, appId);
                                            }
                                        };
                                // schedule the app specific data recovery
                                subTask.schedule();
                            }
                        }
                    }
                };
        recoveryTask.schedule();
    }

    /**
     * Schedules one outer task that, for each application id, reads the last-sync time and
     * schedules doActDataSync for that app, paging forward from a local time of 0.
     */
    public void startDataSyncInAsyncMode(final String usrName, final String passwd) {

        if (isShutdown()) {
            LKUtil.logi(this, "startDataSyncInAsyncMode: aggr db manager already shutdown");
            return;
        }

        LKRunnableWithFixedRetries
                task = new LKRunnableWithFixedRetries(RETRY_COUNT, dataRecoveryQueue,
                RETRY_INTERVAL, DATA_SYNC_TAG, true) {
            @Override
            public void runAndLogErrors() {
                // If the backend is down the task returns early, before isDataSyncInProgress is
                // set.
                if (!cloudMgr.isBackendUp()) {
                    LKUtil.loge(this, "Backend is down. Skipping data sync");
                    return;
                }
                LKUtil.logd(this, "*** Starting Data Sync ***");
                for (LKCommonConstants.ApplicationId id : LKCommonConstants.APPLICATION_IDS) {
                    final String appId = id.toString();
                    long utcLastDataSync;

                    synchronized (this) {
                        String utcLastDataSyncStr =
                                getFromKVStore(KVStoreKey.UTC_TSECS_FOR_LATEST_DATA_SYNC);

                        // This value is the UTC seconds of the last sync, stored under
                        // UTC_TSECS_FOR_LATEST_DATA_SYNC.
                        if (utcLastDataSyncStr != null) {

                            utcLastDataSync = Long.parseLong(utcLastDataSyncStr);

                        } else {

                            // With no stored sync time, the current UTC seconds become the upload
                            // cutoff, and both cursors are written, so a sync started before any
                            // recovery also sets the recovery cursor to now.
                            utcLastDataSync = System.currentTimeMillis() / 1000;
                            long utcCurrTime = utcLastDataSync;
                            long tlocalCurrTime = LKUtil.utcEpochToLocalEpoch(System.currentTimeMillis()) / 1000;

                            getWritableDatabase();
                            putInKVStore(KVStoreKey.TLOCAL_SECS_FOR_OLDEST_AGGR_DATA_KEY, Long.toString(tlocalCurrTime));
                            putInKVStore(KVStoreKey.UTC_TSECS_FOR_LATEST_DATA_SYNC, Long.toString(utcCurrTime));
                        }

                        LKUtil.logd(this,
                                LKUtil.format("newestTLocal = %s",
                                        new Date(LKUtil.localEpochToUtcEpoch(utcLastDataSync * 1000)))
                        );
                    }

                    // Set before the subtask is scheduled, so callers see a sync as running as
                    // soon as this point is reached; doActDataSync clears it on error or
                    // completion, and the timer below clears it after five minutes in any case.
                    isDataSyncInProgress = true;

                    // Final copy captured by the subtask; for example, a stored value of
                    // 1700000000 is passed as tupload, limiting downloads to activity uploaded
                    // since that UTC second.
                    final long utcLastSync = utcLastDataSync;
                    LKRunnableWithFixedRetries subTask =
                            new LKRunnableWithFixedRetries(RETRY_COUNT, dataRecoveryQueue,
                                    RETRY_INTERVAL, DATA_SYNC_TAG, true) {
                                @Override
                                public void runAndLogErrors() {
                                    doActDataSync(usrName, passwd, utcLastSync,
                                            0,
                                            appId, true /* async mode */);
                                }
                            };
                    // A separate five-minute reset is scheduled for each application id, on a
                    // timer queue other than dataRecoveryQueue.
                    subTask.schedule();

                    // after 5 mins reset isDataSyncInProgress to false
                    LKLumoKitMgr.getInstance().getTimerQueue().schedule(new Runnable() {
                        @Override
                        public void run() {
                            isDataSyncInProgress = false;
                        }
                    }, 5, TimeUnit.MINUTES);
                }
            }
        };
        task.schedule();
    }

    private final String dbName;

    private final LKCloudMgr cloudMgr;
    private final Context ctx;
    private final LKNotificationMgr notificationMgr;

    /**
     * One core thread, so tasks submitted here run one after another; it is passed to every
     * LKRunnableWithFixedRetries created in this class.
     */
    private ScheduledThreadPoolExecutor dataRecoveryQueue = new ScheduledThreadPoolExecutor(1);

    /**
     * Keys for kv_store; toString returns the stored string, and that string is what is written to
     * and looked up in the key column.
     */
    public enum KVStoreKey {
        TLOCAL_SECS_FOR_OLDEST_AGGR_DATA_KEY("tlocalSecsForOldestAggrData"),
        UTC_TSECS_FOR_LATEST_DATA_SYNC("tsecsLatestDataSync"),
        PENDING_GOALS_MERGE("pendingGoalsMerge"),
        DATA_RECOVERY_DONE("dataRecoveryDone");

        private String value;

        KVStoreKey(String str) {
            value = str;
        }

        @Override
        public String toString() {
            return value;
        }
    }

    /**
     * Returns the stored value for the key, or null when no row exists; callers use null to mean
     * "not set yet".
     */
    public synchronized String getFromKVStore(KVStoreKey key) {
        String[] params = new String[1];
        params[0] = key.toString();
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor c = db.rawQuery("select value from kv_store " +
                " where key=?", params);
        try {
            // The unique index on key allows at most one row per key, so reading the first row
            // reads the only value.
            if (c.getCount() == 0)
                return null;

            c.moveToFirst();

            return c.getString(0);
        } finally {
            c.close();
        }
    }

    /**
     * Inserts or overwrites the value for a key; a failure throws SQLException instead of
     * returning a status.
     */
    public synchronized void putInKVStore(KVStoreKey key, String val) throws SQLException {
        ContentValues cv = new ContentValues();
        cv.put("key", key.toString());
        cv.put("value", val);
        SQLiteDatabase db = this.getWritableDatabase();
        // if there is an existing entry with the same key. this will be replaced
        long rowId = db.replaceOrThrow("kv_store", null, cv);

        // replaceOrThrow already throws on a failed write, and this check also turns a negative
        // row id into SQLException.
        if (rowId < 0) {
            throw new SQLException(LKUtil.format("failed to update key=%s with " +
                    "value=%s", key, val));
        }

        LKUtil.logd(this, LKUtil.format("successfully updated key=%s with value=%s" +
                " rowid=%d", key, val, rowId));
    }

    /**
     * Downloads one page of activity older than tlocalSecs, stores it, saves the page's smallest
     * tlocal as the new cursor, and either schedules the next page or marks recovery done.
     */
    private void doActDataRecovery(final String usrName, final String pwd, long tlocalSecs, final String appId) {

        if (isShutdown()) {
            LKUtil.logi(this, "doActDataRecovery: aggr db manager already shutdown");
            return;
        }

        LKUtil.logd(this, LKUtil.format("doActDataRecovery[tlocal=%s]",
                new Date(LKUtil.localEpochToUtcEpoch(tlocalSecs * 1000)))
        );
        // let's perform data recovery
        cloudMgr.downloadActBefore(usrName, pwd, tlocalSecs, appId,
                new LKCloudMgr.downloadActBeforeResponseHandler() {
                    @Override
                    public void handleResponse(final LKActivityDownloadResponse actResp) {
                        // On an error response the chain stops with only a log; the cursor saved
                        // by the last successful page stays in kv_store for the next
                        // startDataRecovery.
                        if (actResp.getStatus() != LKActivityDownloadResponse.Status.OK) {
                            LKUtil.loge(this, "(downloadActBefore) got error response when" +
                                    " downloading activity from the cloud," +
                                    "resp = " + actResp);
                            return;
                        }

                        // Recovery moves backward: the smallest tlocal in this page becomes the
                        // upper bound for the next request.
                        final long nextTLocalSecs = actResp.getSmallest_tlocal();

                        SQLiteDatabase db = getWritableDatabase();
                        aggregateAndInsertActivityData(actResp.getActs(), db);
                        // The cursor is saved after the page is inserted, so an interrupted run
                        // resumes from the last stored page.
                        putInKVStore(KVStoreKey.TLOCAL_SECS_FOR_OLDEST_AGGR_DATA_KEY,
                                Long.toString(nextTLocalSecs));
                        // An over value of 0 means more pages remain, so another page is
                        // scheduled; any other value ends recovery.
                        if (0 == actResp.getOver()) {
                            LKUtil.logd(this, LKUtil.format("Next tlocal =%s",
                                    new Date(LKUtil.localEpochToUtcEpoch(nextTLocalSecs * 1000))));
                            LKRunnableWithFixedRetries task =
                                    new LKRunnableWithFixedRetries(RETRY_COUNT, dataRecoveryQueue,
                                            RETRY_INTERVAL, DATA_RECOVERY_TAG, false) {
                                        @Override
                                        public void runAndLogErrors() {
                                            doActDataRecovery(usrName, pwd,
                                                    nextTLocalSecs, appId);
                                        }
                                    };
                            task.schedule();
                        } else {
                            // data recovery is over
                            LKUtil.logd(this, "data recovery is over");

                            // Once this flag is stored, startDataRecovery returns before
                            // scheduling any app, until the database is rebuilt.
                            putInKVStore(KVStoreKey.DATA_RECOVERY_DONE, Boolean.TRUE.toString());
                            notificationMgr.sendBroadcastEvent(notificationMgr.createBroadcastEvent(
                                    LKBroadcastEvent.LKNotificationType.DATA_RECOVERY_OVER));
                        }
                    }
                });
    }

    /**
     * Downloads one page of activity uploaded since tupload with local time after tlocalSecs,
     * stores it, and continues from the page's largest tlocal until the response reports it is
     * over.
     */
    private void doActDataSync(final String usrName, final String pwd, final long tupload, long tlocalSecs, final String appId,
                               final boolean isAsync) {

        if (isShutdown()) {
            LKUtil.logi(this, "doActDataSync: aggr db manager already shutdown");
            return;
        }

        LKUtil.logd(this, LKUtil.format("doActDataSync[tupload=%s tlocal=%s]",
                new Date(tupload * 1000),
                new Date(LKUtil.localEpochToUtcEpoch(tlocalSecs * 1000)))
        );
        // tupload stays fixed across the whole chain, while tlocalSecs moves forward page by page
        // starting from 0.
        cloudMgr.downloadActUplSince(usrName, pwd, tlocalSecs, tupload, appId,
                new LKCloudMgr.downloadActUplSinceResponseHandler() {
                    @Override
                    public void handleResponse(final LKActivityDownloadResponse actResp) {
                        if (actResp.getStatus() != LKActivityDownloadResponse.Status.OK) {
                            // Clears the in-progress flag right away on error, ahead of the
                            // five-minute timer; no sync time is stored, so the next sync reuses
                            // the old cutoff.
                            isDataSyncInProgress = false;
                            LKUtil.loge(this, "(downloadActUplSince) got error response when" +
                                    " downloading activity from the cloud,resp=" + actResp);
                            return;
                        }

                        // Sync moves forward: the largest tlocal in this page becomes the lower
                        // bound for the next request.
                        final long nextTLocalSecs = actResp.getLargest_tlocal();

                        SQLiteDatabase db = getWritableDatabase();
                        aggregateAndInsertActivityData(actResp.getActs(), db);

                        // The next local cursor is not saved to kv_store during sync, so an
                        // interrupted sync starts again from 0 with the old cutoff.
                        if (0 == actResp.getOver()) {
                            LKUtil.logd(this, LKUtil.format("Next tlocal =%s",
                                    new Date(LKUtil.localEpochToUtcEpoch(nextTLocalSecs * 1000))));
                            // In async mode each page is a new executor task; otherwise the next
                            // page is requested directly from inside this handler, one nested call
                            // per page.
                            if (isAsync) {
                                LKRunnableWithFixedRetries task =
                                        new LKRunnableWithFixedRetries(RETRY_COUNT, dataRecoveryQueue,
                                                RETRY_INTERVAL, DATA_SYNC_TAG, false) {
                                            @Override
                                            public void runAndLogErrors() {
                                                doActDataSync(usrName, pwd,
                                                        tupload, nextTLocalSecs,
                                                        appId, isAsync);
                                            }
                                        };
                                task.schedule();
                            } else {
                                doActDataSync(usrName, pwd,
                                        tupload, nextTLocalSecs,
                                        appId, isAsync);
                            }
                        } else {
                            // data sync is over
                            LKUtil.logd(this, "data sync is over");
                            // The current UTC seconds become the cutoff for the next sync, which
                            // is written only after the last page has been stored.
                            putInKVStore(KVStoreKey.UTC_TSECS_FOR_LATEST_DATA_SYNC,
                                    Long.toString(System.currentTimeMillis() / 1000));
                            notificationMgr.sendBroadcastEvent(
                                    notificationMgr.createBroadcastEvent(LKBroadcastEvent.LKNotificationType.DATA_SYNC_OVER));
                            isDataSyncInProgress = false;
                        }
                    }
                });
    }

    /**
     * Groups the downloaded records by their t value into LKAggregateDBRecord rows, folds each
     * record into its row, then writes one row per distinct t.
     */
    public void aggregateAndInsertActivityData(List<LKActivityDownloadResponse.ActivityRecord> recs,
                                               SQLiteDatabase db) {
        // Keyed by t, matching the unique time_stamp index, so records that share a t become one
        // row.
        Map<Long, LKAggregateDBRecord> aggregateDBRecordMap = new HashMap<Long, LKAggregateDBRecord>();
        for (LKActivityDownloadResponse.ActivityRecord rec : recs) {
            Long tlocal = rec.getTlocal();
            Long t = rec.getT();
            // A record with tlocal 0 is logged and skipped, so it is neither grouped nor written.
            if (0 == tlocal) {
                LKUtil.loge(this, "tlocal is null for rec=" + rec);
                continue;
            }
            // Equal tlocal and t is logged but the record is still aggregated.
            if (tlocal.equals(t)) {
                LKUtil.loge(this, LKUtil.format("this may be an error " +
                        "tlocal=t=%d", tlocal));
            }
            // For example, records with t values 1000, 1000 and 1060 give two rows: the first two
            // fold into the row for 1000 and the third gets its own row. The row takes t, tlocal
            // and delta from the first record seen for that t.
            LKAggregateDBRecord dbRow = aggregateDBRecordMap.get(t);
            if (dbRow == null) {
                dbRow = new LKAggregateDBRecord(null, rec.getT(), rec.getTlocal(), rec.getDelta());
                aggregateDBRecordMap.put(t, dbRow);
            }
            dbRow.aggregateActivityRecord(rec);
        }

        // Each row is written through getWritableDatabase() rather than the db passed in; rows are
        // written in the map's iteration order.
        for (LKAggregateDBRecord row : aggregateDBRecordMap.values()) {
            row.insertAggregatedRecordInDB(getWritableDatabase());
        }
    }
}
