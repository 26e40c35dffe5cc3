/*
 * Keeps raw sensor activity records in a per-athlete SQLite table named act and uploads them to
 * the cloud. getInstance hands out one cached manager per database name, and close removes it from
 * that cache under the same class lock. insertRawActsInDB stores records as JSON rows;
 * startActDataUpload later reads every row in timestamp order, sends them in batches through the
 * cloud manager and deletes each batch's rows only after its upload reports OK. The shutdown flag,
 * guarded by the instance lock, only gates the start of an upload.
 */
package com.zenvarix.lumokit.db;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.google.gson.Gson;
import com.zenvarix.lumokit.cloud.LKActivityDownloadResponse;
import com.zenvarix.lumokit.cloud.LKActivityUploadResponse;
import com.zenvarix.lumokit.cloud.LKCloudMgr;
import com.zenvarix.lumokit.util.LKUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * class that manages raw activities received from the sensor
 */
public class LKActivityDBManager extends SQLiteOpenHelper
{
    //---------------------------------------------------------------------------------
    // dbName -> DBManager (1-to-1 relationship)
    //
    private static Map<String, LKActivityDBManager> instances = new HashMap<String, LKActivityDBManager>();

    //---------------------------------------------------------------------------------
    // constants
    //
    public static final String DB_NAME = "LumoKit.ActivityStorage";

    //---------------------------------------------------------------------------------
    // instance fields
    //
    private final Context ctx;
    private final LKCloudMgr cloudMgr;
    private final ExecutorService uploadQueue;
    private final String dbName;
    private boolean isShutdown = false;

    //---------------------------------------------------------------------------------
    // getInstance
    //
    public static synchronized LKActivityDBManager getInstance(Context ctx, LKDBConstants.Version dbVersion, String athleteId)
    {
        // One manager per athlete: the database name is DB_NAME plus the athlete id, e.g.
        // LumoKit.ActivityStorage.42, and repeated calls with the same id return the cached
        // instance.
        String dbName = LKUtil.format("%s.%s", DB_NAME, athleteId);
        LKActivityDBManager dbMgr = instances.get(dbName);
        if (dbMgr == null) {
            dbMgr = new LKActivityDBManager(ctx.getApplicationContext(), dbVersion, dbName);
            instances.put(dbName, dbMgr);
        }
        return dbMgr;
    }

    LKActivityDBManager(Context ctx, LKDBConstants.Version dbVersion, String dbName) {
        this(ctx.getApplicationContext(), dbVersion, dbName, LKCloudMgr.getInstance());
    }

    LKActivityDBManager(Context ctx, LKDBConstants.Version dbVersion, String dbName, LKCloudMgr cloudMgr)
    {
        super(ctx.getApplicationContext(), dbName, null, dbVersion.getIntValue());
        this.dbName = dbName;
        this.cloudMgr = cloudMgr;
        this.ctx = ctx.getApplicationContext();

        uploadQueue = Executors.newSingleThreadExecutor();
    }

    public String getDbName() {
        return dbName;
    }

    @Override
    public void close() {
        // Locks the class, like getInstance, so removal does not race a lookup; a later
        // getInstance with the same id builds a new manager.
        synchronized (LKActivityDBManager.class)
        {
            instances.remove(getDbName());
        }
        super.close();
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        String sql = "create table if not exists act (_id integer primary key autoincrement,                                     sensorid char(32),                                      time_stamp int,                                      json varchar(250))";
        db.execSQL(sql);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        dbVersionChanged(db);
    }

    @Override
    public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        dbVersionChanged(db);
    }

    private void dbVersionChanged(SQLiteDatabase db) {
        // Any version change, up or down, drops the act table and recreates it empty, so records
        // not yet uploaded are lost.
        String query = "drop table act";
        db.execSQL(query);

        onCreate(db);
    }

    public synchronized boolean isShutdown() {
        return isShutdown;
    }

    public synchronized void setShutdown(boolean isShutdown) {
        this.isShutdown = isShutdown;
    }

    /**
     * Each record is stored with its sensor id and timestamp in their own columns and the whole
     * record as Gson JSON; every insert runs on its own, with no surrounding transaction.
     */
    public void insertRawActsInDB(List<LKActivityDownloadResponse.ActivityRecord> acts) {
        SQLiteDatabase db = this.getWritableDatabase();

        try {
            for (LKActivityDownloadResponse.ActivityRecord act : acts) {
                Object[] params = new Object[]{
                        act.getSensor_id(),
                        act.getT(),
                        new Gson().toJson(act)
                };
                db.execSQL("insert into act(sensorid, time_stamp, json) values(?,?,?)", params);
            }
        }
        finally {
        }
    }

    public void startActDataUpload() {
        // The shutdown flag is checked only here at the start; setting it during an upload does
        // not stop the loop.
        if (isShutdown())
        {
            LKUtil.logi(this, "startActDataUpload: act db manager already shutdown");
        }
        else
        {
            LKUtil.logd(this, "act data upload started");
            String sql = "select rowid, json, sensorid, time_stamp from act ";
            sql += " order by time_stamp asc";

            SQLiteDatabase db = this.getWritableDatabase();
            List<String> batch = new ArrayList<String>();
            List<Long> batchRowids = new ArrayList<Long>();
            Cursor cursor = db.rawQuery(sql, null);
            long lastTimestamp = 0;
            try {
                while (cursor.moveToNext()) {
                    long rowid = cursor.getLong(0);
                    String json = cursor.getString(1);
                    long thisTimestamp = cursor.getLong(3);

                    // cannot separate data between two records that has the same timestamp
                    //
                    if ((batch.size() > 200) && (thisTimestamp != lastTimestamp)) {
                        // Uploading inside the try lets the finally close the cursor even when
                        // uploadBatch throws.
                        uploadBatch(batch, batchRowids, db);
                        batch = new ArrayList<String>();
                        batchRowids = new ArrayList<Long>();
                    }

                    batch.add(json);
                    batchRowids.add(rowid);
                    lastTimestamp = thisTimestamp;
                }
            } finally {
                cursor.close();
            }
            // The leftover rows, of any count, are sent as a final batch.
            if (batch.size() != 0) {
                uploadBatch(batch, batchRowids, db);
            }
        }
    }

    private String buildDeleteQueryWhereClause(List<Long> rowIds) {
        if ((rowIds == null) || (rowIds.size() == 0)) {
            throw new IllegalArgumentException("there has to be at least one rowid to delete");
        }

        // For rowids 3, 7 and 9 this builds rowid in (3,7,9).
        StringBuffer sb = new StringBuffer("rowid in (");
        sb.append(rowIds.get(0));
        for (int i = 1; i < rowIds.size(); i++) {
            sb.append(",").append(rowIds.get(i));
        }
        sb.append(")");
        return sb.toString();
    }

    private void uploadBatch(List<String> batch, List<Long> batchRowids, SQLiteDatabase db) {
        LKActivityUploadResponse response = cloudMgr.uploadActs(batch);

        // A failed upload throws before deleting, so this batch stays in the table for a later
        // call while earlier batches of the same run are already gone; the exception leaves
        // startActDataUpload.
        if (response.getStatusCode() != LKActivityUploadResponse.Status.OK) {
            throw new IllegalStateException("batch upload failed with err=" + response);
        }
        try {
            String whereClause = buildDeleteQueryWhereClause(batchRowids);
            int deleted = db.delete("act", whereClause, null);
            // A count mismatch throws after the delete has already run, with no transaction to
            // undo it.
            if (deleted != batchRowids.size()) {
                throw new IllegalStateException(LKUtil.format("batch delete failed, whereClause=%s", whereClause));
            }
            LKUtil.logd(this, LKUtil.format("uploaded batch of %d records", deleted));
        }
        finally {
        }
    }
}
