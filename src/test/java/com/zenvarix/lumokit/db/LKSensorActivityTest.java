/*
 * End-to-end test with a simulated posture sensor: activity the sensor records is received,
 * aggregated per day, and its raw records are uploaded and then removed. It relies on
 * SensorTestBase for the connected, owned sensor, for await, and for app and EMAIL.
 */
package com.zenvarix.lumokit.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.database.DatabaseUtils;

import com.zenvarix.lumokit.LKTestSupport;
import com.zenvarix.lumokit.core.LKLumoKitMgr;
import com.zenvarix.lumokit.core.SensorTestBase;

import java.util.Date;
import java.util.List;

import org.junit.Test;

import sensor.PostureSensor;

public class LKSensorActivityTest extends SensorTestBase {

    @Test
    public void activityPagesFromTheSensorAreStoredAggregatedAndUploaded() throws Exception {
        PostureSensor sensor = connectOwnedSensor();
        LKTestSupport.awaitDataSync();
        // The test waits for each page to be acknowledged before going on, so the second recording
        // is handled only after the first is stored.
        sensor.recordActivity(120, 200);
        await(() -> sensor.unackedActivitySlots() == 0);
        sensor.recordActivity(80, 100);              // same 5-minute slot, sent again with the new totals
        await(() -> sensor.unackedActivitySlots() == 0);

        List<LKDataSource.LKPeriodActivity> days = LKDataSource.getInstance(app)
                .getPeriodActivities(EMAIL, new Date(0), new Date(), LKDataSource.AggregationPeriod.BY_DAY);
        assertEquals(1, days.size());
        // 200 and 300 are the sums of the two calls' arguments, so the resent slot's new totals
        // replaced its earlier row instead of being added to it.
        assertEquals(200, days.get(0).steps);
        assertEquals(300, days.get(0).goodPostureSecs);

        // the raw records go up to the cloud stand-in and are removed once it has them
        LKActivityDBManager acts = LKLumoKitMgr.getInstance().getActivityDBManager();
        assertTrue(DatabaseUtils.queryNumEntries(acts.getReadableDatabase(), "act") > 0);
        // The upload runs off the test thread, so the test polls until the act table is empty.
        acts.startActDataUpload();
        await(() -> DatabaseUtils.queryNumEntries(acts.getReadableDatabase(), "act") == 0);
    }
}
