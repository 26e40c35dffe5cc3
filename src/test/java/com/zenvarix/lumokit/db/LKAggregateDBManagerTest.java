/*
 * Tests that the aggregate manager folds the records of each slot into one aggregate row keyed by
 * t, and that LKDataSource sums steps and good-posture seconds per hour or per day over a
 * local-time range. The slot helper builds a W, a C_STEPS and a C_BGSEC record sharing one t and
 * one local time, and assertPeriod compares a period's start, steps and good seconds. The tests
 * cover range edges, the empty table, a page stored twice and a record with no local time.
 */
package com.zenvarix.lumokit.db;

import static com.zenvarix.lumokit.LKTestSupport.act;
import static com.zenvarix.lumokit.LKTestSupport.local;
import static com.zenvarix.lumokit.LKTestSupport.tlocal;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.database.DatabaseUtils;

import com.zenvarix.lumokit.LKTestSupport;
import com.zenvarix.lumokit.cloud.LKActivityDownloadResponse.ActivityRecord;
import com.zenvarix.lumokit.core.LKLumoKitMgr;
import com.zenvarix.lumokit.db.LKDataSource.AggregationPeriod;
import com.zenvarix.lumokit.db.LKDataSource.LKPeriodActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class LKAggregateDBManagerTest {

    /** One 5-minute slot: t (UTC) is only the row key here, tlocal places it in the day. */
    private static List<ActivityRecord> slot(long t, String localTime, int steps, int goodSecs) {
        // tlocal turns the local time text into the value the records carry; local gives the
        // matching Date used for range bounds and period starts.
        long tl = tlocal(localTime);
        return Arrays.asList(act(t, tl, "W", 60), act(t, tl, "C_STEPS", steps), act(t, tl, "C_BGSEC", goodSecs));
    }

    private static void assertPeriod(String slot, long steps, long goodSecs, LKPeriodActivity a) {
        assertEquals(local(slot), a.slotTime);
        assertEquals(steps, a.steps);
        assertEquals(goodSecs, a.goodPostureSecs);
    }

    @Test
    public void aggregatesSlotsAndReadsStepsAndGoodSecondsBackPerHourAndDay() {
        String email = LKTestSupport.login();
        LKAggregateDBManager agg = LKLumoKitMgr.getInstance().getAggregateDBManager();
        List<ActivityRecord> recs = new ArrayList<>();
        // This slot lies on the day before, so it counts only in the day query, whose range starts
        // on the 14th.
        recs.addAll(slot(1, "2024-01-14 23:30", 3, 0));
        recs.addAll(slot(2, "2024-01-15 10:05", 100, 200)); // tlocal ends its slot: hour 10
        recs.addAll(slot(3, "2024-01-15 10:10", 40, 60));
        recs.addAll(slot(4, "2024-01-15 11:05", 7, 300));   // 11:00 after the shift, the range end
        recs.addAll(slot(5, "2024-01-15 11:10", 1000, 0));  // past the range end
        agg.aggregateAndInsertActivityData(recs, agg.getWritableDatabase());
        // Fifteen records with five distinct t values give five rows: one per slot, not one per
        // record.
        assertEquals(5, DatabaseUtils.queryNumEntries(agg.getReadableDatabase(), "aggregate"));

        LKDataSource source = LKDataSource.getInstance(RuntimeEnvironment.getApplication());
        List<LKPeriodActivity> hours = source.getPeriodActivities(email,
                local("2024-01-15 00:00"), local("2024-01-15 11:00"), AggregationPeriod.BY_HOUR);
        // Hour 10 sums the 10:05 and 10:10 slots, 100 + 40 = 140 steps and 200 + 60 = 260 seconds;
        // the 11:05 slot lands on 11:00, the included range end, and the 11:10 slot with 1000
        // steps lies outside the range.
        assertEquals(2, hours.size());
        assertPeriod("2024-01-15 10:00", 140, 260, hours.get(0));
        assertPeriod("2024-01-15 11:00", 7, 300, hours.get(1));

        List<LKPeriodActivity> days = source.getPeriodActivities(email,
                local("2024-01-14 00:00"), local("2024-01-15 11:00"), AggregationPeriod.BY_DAY);
        // The 14th holds 3 steps and 0 seconds; the 15th holds 100 + 40 + 7 = 147 steps and 200 +
        // 60 + 300 = 560 seconds, while the 1000-step slot stays outside the range.
        assertEquals(2, days.size());
        assertPeriod("2024-01-14 00:00", 3, 0, days.get(0));
        assertPeriod("2024-01-15 00:00", 147, 560, days.get(1));
    }

    @Test
    public void theOldestDateIsNullForAnEmptyTableAndTheSmallestTimeStampOtherwise() {
        String email = LKTestSupport.login();
        LKAggregateDBManager agg = LKLumoKitMgr.getInstance().getAggregateDBManager();
        LKDataSource source = LKDataSource.getInstance(RuntimeEnvironment.getApplication());
        // With no rows there is no oldest date, so null comes back.
        assertNull(source.oldestAggregateDataDate(email));
        // Here t is a real epoch time in seconds, and the oldest date is that t multiplied by 1000
        // as milliseconds.
        agg.aggregateAndInsertActivityData(slot(1705313100L, "2024-01-15 10:05", 100, 200), agg.getWritableDatabase());
        assertEquals(new Date(1705313100L * 1000), source.oldestAggregateDataDate(email));
    }

    @Test
    public void aResyncedSlotReplacesItsRowAndRecordsWithoutLocalTimeAreDropped() {
        String email = LKTestSupport.login();
        LKAggregateDBManager agg = LKLumoKitMgr.getInstance().getAggregateDBManager();
        List<ActivityRecord> page = new ArrayList<>(slot(2, "2024-01-15 10:05", 100, 200));
        // This record has a tlocal of 0 and must not show up in any period.
        page.add(act(9, 0, "C_STEPS", 500));
        agg.aggregateAndInsertActivityData(page, agg.getWritableDatabase());
        agg.aggregateAndInsertActivityData(page, agg.getWritableDatabase()); // same page again

        // Storing the same page twice still leaves one row for slot 2.
        assertEquals(1, DatabaseUtils.queryNumEntries(agg.getReadableDatabase(), "aggregate"));
        List<LKPeriodActivity> days = LKDataSource.getInstance(RuntimeEnvironment.getApplication())
                .getPeriodActivities(email, local("2024-01-15 00:00"), local("2024-01-16 00:00"),
                        AggregationPeriod.BY_DAY);
        assertEquals(1, days.size());
        // Exactly 100 steps means the second insert replaced the row instead of adding to it, and
        // the 500 steps of the record without a local time were dropped.
        assertPeriod("2024-01-15 00:00", 100, 200, days.get(0));
    }
}
