/*
 * Tests that the activity database manager keeps each staged record whole as one raw row, and that
 * each logged-in owner gets a separate database. The slot helper builds the three records of one
 * finished timeslot, all tagged with one sensor id, and count reads the row count of the act
 * table. The first test inserts two slots out of time order and reads them back sorted by time
 * stamp. The second logs in twice and checks that the replaced manager is shut down while its file
 * and rows stay on disk.
 */
package com.zenvarix.lumokit.db;

import static com.zenvarix.lumokit.LKTestSupport.act;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;
import android.database.DatabaseUtils;

import com.google.gson.Gson;
import com.zenvarix.lumokit.LKTestSupport;
import com.zenvarix.lumokit.cloud.LKActivityDownloadResponse.ActivityRecord;
import com.zenvarix.lumokit.core.LKLumoKitMgr;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class LKActivityDBManagerTest {

    /**
     * Each slot has two acts spanning t to t + 3600 and an "over" record whose tlocal is also t +
     * 3600; for t = 1000 that gives the tlocal of 4600 read back below.
     */
    private static List<ActivityRecord> slot(long t, String sensorId) {
        // a finished CACT timeslot as handleCact stages it: its acts plus the "over" record
        List<ActivityRecord> recs = Arrays.asList(act(t, t + 3600, "SG", 70), act(t, t + 3600, "C_STEPS", 12),
                new Gson().fromJson("{\"type\":\"ACT\",\"t\":" + t + ",\"tlocal\":" + (t + 3600)
                        + ",\"over\":1,\"pages\":0}", ActivityRecord.class));
        // Every record carries the sensor id, so the sensorid column of each row can be checked.
        for (ActivityRecord r : recs) r.setSensor_id(sensorId);
        return recs;
    }

    private static long count(LKActivityDBManager db) {
        return DatabaseUtils.queryNumEntries(db.getReadableDatabase(), "act");
    }

    @Test
    public void storesOneRawRowPerRecordReadInTimeOrder() {
        // Before any login the manager has no owner, so asking it for an activity database throws.
        LKTestSupport.init();
        assertThrows(LKLumoKitMgr.LKLumoKitMgrException.class,
                () -> LKLumoKitMgr.getInstance().getActivityDBManager());

        LKTestSupport.login();
        LKActivityDBManager acts = LKLumoKitMgr.getInstance().getActivityDBManager();
        // The later slot goes in first, so only the order by time_stamp, not insertion order, can
        // put the 1000 rows ahead.
        acts.insertRawActsInDB(slot(2000, "s1"));
        acts.insertRawActsInDB(slot(1000, "s1"));

        // the query startActDataUpload batches from
        Cursor c = acts.getReadableDatabase().rawQuery(
                "select rowid, json, sensorid, time_stamp from act order by time_stamp asc", null);
        try {
            // Two slots of three records each give six rows, one per record.
            assertEquals(6, c.getCount());
            c.moveToFirst();
            assertEquals(1000, c.getLong(3));
            assertEquals("s1", c.getString(2));
            ActivityRecord first = new Gson().fromJson(c.getString(1), ActivityRecord.class);
            assertEquals(1000, first.getT());
            // The first row's tlocal is 1000 + 3600.
            assertEquals(4600, first.getTlocal());
            c.moveToLast();
            assertEquals(2000, c.getLong(3));
        } finally {
            c.close();
        }
        // the records are kept whole, "over" markers included
        assertEquals(2, DatabaseUtils.queryNumEntries(acts.getReadableDatabase(), "act",
                "json like '%\"act\":\"SG\"%\"pct\":70%'"));
        // One "over" marker per slot is stored, two in all.
        assertEquals(2, DatabaseUtils.queryNumEntries(acts.getReadableDatabase(), "act",
                "json like '%\"over\":1%'"));
    }

    @Test
    public void eachOwnerHasItsOwnDbAndTheReplacedOneStopsUploading() {
        String first = LKTestSupport.login();
        LKActivityDBManager firstActs = LKLumoKitMgr.getInstance().getActivityDBManager();
        firstActs.insertRawActsInDB(slot(1000, "s1"));

        LKTestSupport.login();
        LKActivityDBManager secondActs = LKLumoKitMgr.getInstance().getActivityDBManager();
        // The second login yields a new manager whose database starts empty.
        assertNotSame(firstActs, secondActs);
        assertEquals(0, count(secondActs));

        assertTrue(firstActs.isShutdown());
        firstActs.startActDataUpload(); // returns before reading or uploading anything
        LKActivityDBManager reopened = LKActivityDBManager.getInstance(
                RuntimeEnvironment.getApplication(), LKDBConstants.LATEST_VERSION, first);
        // Opening the first owner's database again by its identifier finds its three rows still
        // there.
        assertEquals(3, count(reopened));
        assertTrue(RuntimeEnvironment.getApplication()
                .getDatabasePath("LumoKit.ActivityStorage." + first).exists());
        // The reopened manager is closed so its handle does not outlive the test.
        reopened.close();
    }
}
