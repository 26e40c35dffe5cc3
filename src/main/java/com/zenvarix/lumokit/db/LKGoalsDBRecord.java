/*
 * Wraps one goal downloaded from the cloud and writes it as a row of the goals table, copying its
 * tlocal, t, posture seconds and steps into matching columns. replaceOrThrow replaces any row it
 * conflicts with and throws on failure.
 */
package com.zenvarix.lumokit.db;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;

import com.zenvarix.lumokit.cloud.LKGoal;

public class LKGoalsDBRecord {

    public static final String GOALS_TABLE_NAME = "goals";
    public static final String TLOCAL = "tlocal";
    public static final String T = "t";
    public static final String GOOD_POSTURE_SECONDS = "good_posture_seconds";
    public static final String STEPS = "steps";

    private final LKGoal cloudGoal;

    public LKGoalsDBRecord(LKGoal cloudGoal) {
        this.cloudGoal = cloudGoal;
    }

    public long insertIntoDB(SQLiteDatabase db) {
        ContentValues cv = new ContentValues();
        cv.put(TLOCAL, cloudGoal.getTlocal());
        cv.put(T, cloudGoal.getT());
        cv.put(GOOD_POSTURE_SECONDS,cloudGoal.getPosture());
        cv.put(STEPS, cloudGoal.getSteps());

        return db.replaceOrThrow(GOALS_TABLE_NAME, null, cv);
    }
}
