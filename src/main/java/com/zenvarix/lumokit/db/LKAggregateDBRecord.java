/*
 * Maps the short activity and metric codes found in downloaded activity data onto the columns of
 * the "aggregate" SQLite table, and holds one row of that table. A record is built with its sensor
 * id and three time values, then filled by calling aggregateActivityRecord once per downloaded
 * activity record. insertAggregatedRecordInDB then writes it, replacing any row it conflicts with.
 * getRecordsFromCursor does the reverse, turning query rows back into records whose value map
 * holds only the non-null mapped columns. All instances share one static, read-only code-to-column
 * map.
 */
package com.zenvarix.lumokit.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.zenvarix.lumokit.cloud.LKActivityDownloadResponse;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class LKAggregateDBRecord {

    /**
     * Fixed columns written on every insert (sensor id only when non-null) and read by name from
     * every cursor row.
     */
    public static final String SENSORID = "sensorid";
    public static final String TLOCAL = "tlocal";
    public static final String TIME_STAMP = "time_stamp";
    public static final String DELTA = "delta";

    // activities
    public static final String WALK = "walk";
    public static final String RUN = "run";
    public static final String SIT_GOOD = "sit_good";
    public static final String SIT_BAD_LEFT = "sit_bad_left";
    public static final String SIT_BAD_RIGHT = "sit_bad_right";
    public static final String SIT_BAD_SLOUCH = "sit_bad_slouch";
    public static final String SIT_BAD_FORWARD = "sit_bad_forward";
    public static final String STAND_GOOD = "stand_good";
    public static final String STAND_BAD_LEFT = "stand_bad_left";
    public static final String STAND_BAD_RIGHT = "stand_bad_right";
    public static final String STAND_BAD_SLOUCH = "stand_bad_slouch";
    public static final String STAND_BAD_FORWARD = "stand_bad_forward";
    public static final String LIE_LEFT = "lie_left";
    public static final String LIE_RIGHT = "lie_right";
    public static final String LIE_FRONT = "lie_front";
    public static final String LIE_BACK = "lie_back";
    public static final String CAR = "car";
    public static final String CAR_GOOD = "car_good";
    public static final String CAR_BAD_FORWARD = "car_bad_forward";
    public static final String CAR_BAD_BACKWARD = "car_bad_backward";
    public static final String NOT_WORN = "not_worn";
    public static final String INACTIVE = "inactive";

    // metrics
    public static final String STANDUPS = "standups";
    public static final String DISTANCE = "distance";
    public static final String WALK_STEPS = "walk_steps";
    public static final String RUN_STEPS = "run_steps";
    public static final String CALORIES = "calories";
    public static final String WALK_CALORIES = "walk_calories";
    public static final String RUN_CALORIES= "run_calories";
    public static final String RUN_DISTANCE= "run_distance";
    public static final String SUBJECTIVE_GOOD = "subjective_good";


    // map of names from json data to db column names
    private static Map<String, String>s_columnMap;
    static {
        // Keys are the codes as they appear in downloaded data and values are column names; no two
        // codes share a column, so iterating the values visits each data column once.
        Map<String,String>map = new HashMap<String,String>();

        map.put("W", WALK);
        map.put("R", RUN);
        map.put("SG", SIT_GOOD);
        map.put("SBL", SIT_BAD_LEFT);
        map.put("SBR", SIT_BAD_RIGHT);
        map.put("SBS", SIT_BAD_SLOUCH);
        map.put("SBF", SIT_BAD_FORWARD);
        map.put("STG", STAND_GOOD);
        map.put("STBL", STAND_BAD_LEFT);
        map.put("STBR", STAND_BAD_RIGHT);
        map.put("STBS", STAND_BAD_SLOUCH);
        map.put("STBF", STAND_BAD_FORWARD);
        map.put("LL", LIE_LEFT);
        map.put("LR", LIE_RIGHT);
        map.put("LF", LIE_FRONT);
        map.put("LB", LIE_BACK);
        map.put("C", CAR);
        map.put("CG", CAR_GOOD);
        map.put("CBF", CAR_BAD_FORWARD);
        map.put("CBS", CAR_BAD_BACKWARD);
        map.put("NW", NOT_WORN);
        map.put("INACT", INACTIVE);


        // Metric codes go into the same map as activity codes, so aggregateActivityRecord stores a
        // metric by the same path as an activity percentage.
        map.put("C_STEPS", WALK_STEPS);
        map.put("C_RSTEPS", RUN_STEPS);
        map.put("C_STU", STANDUPS);
        map.put("C_CALS", CALORIES);
        map.put("C_DIST", DISTANCE);
        map.put("C_RCALS", RUN_CALORIES);
        map.put("C_WCALS", WALK_CALORIES);
        map.put("C_RDIST", RUN_DISTANCE);
        map.put("C_BGSEC", SUBJECTIVE_GOOD);

        // Wrapped as unmodifiable so the map shared by every instance cannot change after class
        // initialisation.
        s_columnMap = Collections.unmodifiableMap(map);
    }

    /**
     * Reads from the cursor's current position to its end and leaves closing the cursor to the
     * caller; a cursor with no rows gives an empty list.
     */
    static public List<LKAggregateDBRecord>getRecordsFromCursor(Cursor results) {
        List<LKAggregateDBRecord>recs = new ArrayList<LKAggregateDBRecord>();
        while (results.moveToNext()) {
            String sensorId = results.getString(results.getColumnIndex(SENSORID));
            long timeStamp = results.getLong(results.getColumnIndex(TIME_STAMP));
            long tlocal = results.getLong(results.getColumnIndex(TLOCAL));
            long delta = results.getLong(results.getColumnIndex(DELTA));

            LKAggregateDBRecord rec = new LKAggregateDBRecord(sensorId
                    , timeStamp
                    , tlocal
                    , delta);
            // Every mapped column is looked up by name, and NULL columns are skipped, so a
            // record's map holds only the columns that have data, each read as text whatever its
            // stored type.
            for (String column: s_columnMap.values()) {
                int idx = results.getColumnIndex(column);
                if (!results.isNull(idx)) {
                    String val = results.getString(idx);
                    rec.values.put(column,val);
                }

            }
            recs.add(rec);
        }
        return recs;
    }

    /**
     * Returns null for any code not in the map.
     */
    static String dbColumnNameForAct(String act) {
        return s_columnMap.get(act);
    }

    private String sensorId;
    /**
     * Boxed, but the constructor only takes primitives, so these are never null.
     */
    private Long timeStamp;
    private Long tlocal;
    private Long delta;
    /**
     * Column name to value as text; a later put for the same column replaces the earlier value.
     */
    private Map<String,String>values;

    public LKAggregateDBRecord(String sensorId, long timeStamp, long tlocal, long delta) {
        this.sensorId = sensorId;
        this.timeStamp = timeStamp;
        this.tlocal = tlocal;
        this.delta = delta;

        values = new HashMap<>();
    }

    /**
     * Stores the record's percentage under its column, replacing any earlier value; unknown codes
     * are dropped. Example: code "SBS" with percentage 12 sets sit_bad_slouch to "12".
     */
    public void aggregateActivityRecord(LKActivityDownloadResponse.ActivityRecord rec) {
        long value = rec.getPct();
        String actName = rec.getAct();

        String dbCol = s_columnMap.get(actName);
        if (dbCol != null) {
            values.put(dbCol, Long.toString(value));
        }
    }

    public long insertAggregatedRecordInDB(SQLiteDatabase db) {
        ContentValues cv = new ContentValues();
        // A null sensor id is left out of the row, so that column takes the table's default.
        if (sensorId != null) {
            cv.put(SENSORID, sensorId);
        }
        cv.put(TIME_STAMP, timeStamp);
        cv.put(TLOCAL, tlocal);
        cv.put(DELTA, delta);
        // Only columns that were set are written; the rest take their defaults.
        for (String colName: values.keySet()) {
            cv.put(colName, values.get(colName));
        }

        // replaceOrThrow deletes any row that conflicts on a unique constraint before inserting,
        // returns the new row id, and throws SQLException instead of returning -1 on failure.
        return db.replaceOrThrow("aggregate", null, cv);
    }
}
