/*
 * Exercises the goals manager over the aggregate database. addGoal needs a logged-in owner, stamps
 * the goal with the current time and today's local midnight, replaces any goal for the same day
 * and flags the goals for a cloud merge. Other tests write goals straight into the database as the
 * cloud merge would, then read them back per day or per period by tlocal. When no goal applies, an
 * empty goal with default targets is returned.
 */
package com.zenvarix.lumokit.core;

import static com.zenvarix.lumokit.LKTestSupport.local;
import static com.zenvarix.lumokit.LKTestSupport.tlocal;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.zenvarix.lumokit.LKTestSupport;
import com.zenvarix.lumokit.cloud.LKGoal;
import com.zenvarix.lumokit.db.LKAggregateDBManager;
import com.zenvarix.lumokit.db.LKGoalsDBRecord;
import com.zenvarix.lumokit.util.LKUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Date;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class LKGoalsManagerTest {

    /**
     * Taken from the kit singleton once for each test instance.
     */
    private final LKGoalsManager goals = LKLumoKitMgr.getInstance().getGoalsManager();

    /**
     * t and tlocal are set directly so that stored goals carry chosen timestamps. addGoal replaces
     * the zeros given here.
     */
    private static LKGoal goal(long t, long tlocal, int steps, int posture) {
        LKGoal g = new LKGoal();
        g.setT(t);
        g.setTlocal(tlocal);
        g.setSteps(steps);
        g.setPosture(posture);
        return g;
    }

    /** Stores goals the way mergeCloudGoalsWithDBGoals writes the cloud's. */
    private static void store(LKGoal... gs) {
        // Writes each goal through the writable aggregate database directly rather than through
        // addGoal.
        for (LKGoal g : gs) {
            new LKGoalsDBRecord(g).insertIntoDB(
                    LKLumoKitMgr.getInstance().getAggregateDBManager().getWritableDatabase());
        }
    }

    private static void assertGoal(long tlocal, int steps, int posture, LKGoal g) {
        assertEquals(tlocal, (long) g.getTlocal());
        assertEquals(steps, g.getSteps());
        assertEquals(posture, g.getPosture());
    }

    @Test
    public void addGoalKeepsOneGoalForTodayAndMarksItForUpload() throws Exception {
        LKTestSupport.init();
        // Before login there is no owner, so addGoal throws.
        assertThrows(LKLumoKitMgr.LKLumoKitMgrException.class, () -> goals.addGoal(new LKGoal()));

        LKTestSupport.login();
        // Whole seconds, matching the goal's t, so the range check below brackets the stored time.
        long before = System.currentTimeMillis() / 1000;
        goals.addGoal(goal(0, 0, 8000, 7200));
        goals.addGoal(goal(0, 0, 9000, 3600)); // same day: replaces the first

        // Today's local midnight, in the same seconds that the stored tlocal uses.
        long midnight = LKUtil.getTLocalSecsInCurrTimeZone(LKUtil.dateFromLocalDateStr("yyyy-MM-dd",
                LKUtil.getLocalDateStr("yyyy-MM-dd")));
        // Null bounds return every stored goal, and only one survives the two adds on the same
        // day.
        List<LKGoal> all = goals.getGoalsForPeriod(null, null);
        assertEquals(1, all.size());
        assertGoal(midnight, 9000, 3600, all.get(0));
        assertTrue(all.get(0).getT() >= before && all.get(0).getT() <= System.currentTimeMillis() / 1000);
        assertGoal(midnight, 9000, 3600, goals.getGoalForDay(new Date()));
        // addGoal leaves PENDING_GOALS_MERGE set to the string "true", which marks the local goals
        // for the next merge.
        assertEquals("true", LKLumoKitMgr.getInstance().getAggregateDBManager()
                .getFromKVStore(LKAggregateDBManager.KVStoreKey.PENDING_GOALS_MERGE));
    }

    @Test
    public void goalForADayIsTheLatestSetOnOrBeforeIt() {
        LKTestSupport.login();
        long jan10 = tlocal("2024-01-10 00:00"), jan20 = tlocal("2024-01-20 00:00");
        // The later goal has the smaller t, so the lookups below show that tlocal decides which
        // goal is picked, not t or insertion order.
        store(goal(1, jan20, 7000, 3600), goal(2, jan10, 5000, 1800));

        // Jan 15 and Jan 19 23:59 both lie between Jan 10 and Jan 20, so the Jan 10 goal applies.
        // At Jan 20 00:00 the newer goal takes over, so a goal counts from its own tlocal onward.
        assertGoal(jan10, 5000, 1800, goals.getGoalForDay(local("2024-01-15 12:00")));
        assertGoal(jan10, 5000, 1800, goals.getGoalForDay(local("2024-01-19 23:59")));
        assertGoal(jan20, 7000, 3600, goals.getGoalForDay(local("2024-01-20 00:00")));
        // nothing set yet: an empty goal with the default targets
        LKGoal none = goals.getGoalForDay(local("2024-01-09 23:59"));
        // The defaults are 10000 steps and 4 × 3600 = 14400 seconds of posture, with t and tlocal
        // both 0.
        assertEquals(0, none.getT(), 0);
        assertGoal(0, 10000, 4 * 3600, none);
    }

    @Test
    public void goalsForAPeriodComeInDayOrderOrAsOneEmptyGoal() {
        LKTestSupport.login();
        long jan10 = tlocal("2024-01-10 00:00"), jan20 = tlocal("2024-01-20 00:00");
        store(goal(1, jan20, 7000, 3600), goal(2, jan10, 5000, 1800));

        // Goals lying exactly on both bounds are returned, earliest first.
        List<LKGoal> jan = goals.getGoalsForPeriod(local("2024-01-10 00:00"), local("2024-01-20 00:00"));
        assertEquals(2, jan.size());
        assertGoal(jan10, 5000, 1800, jan.get(0));
        assertGoal(jan20, 7000, 3600, jan.get(1));

        // February holds no goal, so the result is one default goal, not an empty list and not the
        // January goal still in effect.
        List<LKGoal> feb = goals.getGoalsForPeriod(local("2024-02-01 00:00"), local("2024-02-29 00:00"));
        assertEquals(1, feb.size());
        assertGoal(0, 10000, 4 * 3600, feb.get(0));
    }
}
