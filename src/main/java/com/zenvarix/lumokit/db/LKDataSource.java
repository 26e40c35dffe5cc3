/*
 * Runs read-only queries over one user's aggregate table: sums of walk steps and good-posture
 * seconds per hour or per day between two dates, and the oldest stored time stamp. One
 * process-wide instance keeps the application context. Each call fetches the database manager for
 * the given email at the latest schema version and opens a readable database. Period queries put
 * rows into buckets by tlocal shifted back 300 seconds, and each result row becomes an
 * LKPeriodActivity whose slot time is parsed from the bucket string.
 */
package com.zenvarix.lumokit.db;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.zenvarix.lumokit.core.LKCommonConstants;
import com.zenvarix.lumokit.util.LKUtil;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class LKDataSource {

    /**
     * Created lazily by getInstance under the class lock.
     */
    private static LKDataSource s_instance;

    public enum AggregationPeriod {
        BY_HOUR,
        BY_DAY
    }

    /**
     * Synchronized so two threads cannot both see null and build two instances; once one exists,
     * the context argument of later calls is ignored.
     */
    public static synchronized LKDataSource getInstance(Context context) {
        if (s_instance == null) {
            s_instance = new LKDataSource(context);
        }
        return s_instance;
    }

    private final Context context;


    private LKDataSource(Context context) {
        // Keeps the application context so the long-lived instance does not hold on to a
        // short-lived caller context.
        this.context = context.getApplicationContext();
    }

    /**
     * Returns one entry per hour or day bucket that has rows in range, in ascending bucket order;
     * buckets with no rows are absent, not zero.
     */
    public List<LKPeriodActivity> getPeriodActivities(String email, final Date startDate,
                                                      final Date endDate, final AggregationPeriod period) {

        LKUtil.logd(this, LKUtil.format("getPeriodActivities(): endDate=%s", endDate));

        // naive sql to get steps & good posture seconds per period
        String sql = s_newPeriodActivitiesHourlySql;
        // Both queries take the same two parameters and return the bucket string, step sum and
        // good-posture seconds in columns 0 to 2, so only the SQL text differs.
        switch(period) {
            case BY_DAY:
                sql = s_newPeriodActivitiesDailySql;
                break;

            case BY_HOUR:
                break;
        }

        // package startDate,endDate params
        final String[] params = new String[2];
        // Bound in order to the two placeholders as start and end; BETWEEN includes both ends and
        // is compared against tlocal minus 300.
        params[0] = Long.toString(LKUtil.getTLocalSecsInCurrTimeZone(startDate), 10);
        params[1] = Long.toString(LKUtil.getTLocalSecsInCurrTimeZone(endDate), 10);

        // open db and get a cursor
        LKAggregateDBManager mgr = LKAggregateDBManager.getInstance(context, LKDBConstants.LATEST_VERSION,email);
        SQLiteDatabase db = mgr.getReadableDatabase();

        // run the dang sql
        LKUtil.logd(this, LKUtil.format("getPeriodActivities(): params=%s \n sql=%s", params, sql));
        Cursor results = db.rawQuery(sql, params);

        // parse results
        List<LKPeriodActivity> retList = new ArrayList<LKPeriodActivity>();
        while (results.moveToNext()) {
            LKPeriodActivity perAct = new LKPeriodActivity();

            // Column positions follow the SELECT order of the chosen query.
            final String dateStr = results.getString(0);
            perAct.steps =  results.getLong(1);
            perAct.goodPostureSecs = results.getLong(2);

            // Daily buckets are "yyyy-MM-dd" and hourly ones "yyyy-MM-dd HH", so the parser must
            // match the query chosen above or slotTime stays null.
            switch(period) {
                case BY_DAY:
                    perAct.setSlotTimeFromYmdStr(dateStr);
                    break;
                case BY_HOUR:
                    perAct.setSlotTimeFromYmdHStr(dateStr);
                    break;

            }

            // goodPostureHrs is not set by this method, so it logs its initial 0.
            LKUtil.logd(this, LKUtil.format("getPeriodActivities():date=%s \nsteps=%s \nposture=%s, \n"
                    , perAct.slotTime
                    , perAct.steps
                    , perAct.goodPostureHrs));

            LKUtil.logd(this, LKUtil.format("getPeriodActivities():periodAct=%s", perAct.toString()));

            retList.add(perAct);
        }
        results.close();

        return retList;
    }

    /**
     * Treats time_stamp as seconds since the epoch and returns null when the table has no rows.
     */
    public Date oldestAggregateDataDate(String email) {
        final String[] params = {};

        // open db and get a cursor
        LKAggregateDBManager mgr = LKAggregateDBManager.getInstance(context, LKDBConstants.LATEST_VERSION,email);
        SQLiteDatabase db = mgr.getReadableDatabase();

        // run the dang sql
        Cursor results = db.rawQuery(s_minTimeStampSql, params);

        try {
            // MIN over no rows gives a single null row, not zero rows, so an empty table is told
            // by that null value.
            if (results.getCount() == 0) {
                return null;
            }
            results.moveToFirst();
            if (results.isNull(0)) {
                return null;
            }
            final long minTimeStamp = results.getLong(0);
            // Multiplies by a long so the seconds-to-milliseconds step cannot overflow int:
            // 1,500,000,000 s becomes 1,500,000,000,000 ms.
            return new Date(minTimeStamp * 1000L);
        } finally {
            // Runs on every return path, including both null returns.
            results.close();
        }
    }

    /** An object that represents a period's activities summary, e.g. a period's steps & good posture
     */
    public class LKPeriodActivity {
        public Date slotTime;
        /**
         * Filled from the good-posture seconds column; calories and distance below are left at 0
         * by getPeriodActivities.
         */
        public long goodPostureSecs;
        public long goodPostureHrs = 0;
        public long steps;
        public long calories;
        public long distance;
        public LKCommonConstants.LKActivityJudgement activityJudgement;
        public LKCommonConstants.LKPostureJudgement postureJudgement;

        /**
         * Any string other than "rest" or "active", including "superactive", becomes SUPER_ACTIVE;
         * a null argument throws NullPointerException from equals.
         */
        public void setActivityJudgement(final String judgement) {
            if (judgement.equals("rest")) {
                activityJudgement = LKCommonConstants.LKActivityJudgement.AT_REST;
            } else if (judgement.equals("active")) {
                activityJudgement = LKCommonConstants.LKActivityJudgement.ACTIVE;
            } else {
                activityJudgement = LKCommonConstants.LKActivityJudgement.SUPER_ACTIVE;

            }
        }

        /**
         * Any string other than "slouchy" or "good" becomes REMARKABLE; a null argument throws
         * NullPointerException.
         */
        public void setPostureJudgement(final String judgement) {
            if (judgement.equals("slouchy")) {
                postureJudgement = LKCommonConstants.LKPostureJudgement.SLOUCHY;
            } else if (judgement.equals("good")) {
                postureJudgement = LKCommonConstants.LKPostureJudgement.GOOD;
            } else {
                postureJudgement = LKCommonConstants.LKPostureJudgement.REMARKABLE;
            }
        }


        /**
         * On a parse failure the error is logged and slotTime keeps its previous value, null for a
         * new object.
         */
        public void setSlotTimeFromYmdHStr(final String dateStr) {
            try {
                slotTime = LKUtil.dateFromLocalDateStr("yyyy-MM-dd HH", dateStr);
            } catch (ParseException e) {
                LKUtil.loge(this, "bad date string s=" +dateStr, e);
            }
        }

        public void setSlotTimeFromYmdStr(final String dateStr) {
            try {
                slotTime = LKUtil.dateFromLocalDateStr("yyyy-MM-dd", dateStr);
            } catch (ParseException e) {
                LKUtil.loge(this, "bad date string s=" +dateStr, e);
            }
        }

        @Override
        public String toString() {
            return "LKPeriodActivity{" +
                    "slotTime=" + slotTime +
                    ", goodPostureSecs=" + goodPostureSecs +
                    ", goodPostureHrs=" + goodPostureHrs +
                    ", steps=" + steps +
                    ", calories=" + calories +
                    ", distance=" + distance +
                    ", activityJudgement=" + activityJudgement +
                    ", postureJudgement=" + postureJudgement +
                    '}';
        }
    }

    // SQL Constants

    static private final String s_periodActivitiesHourlySql = "SELECT  \n" +
            "  slot_time,  \n" +
            "  SUM(walk_steps) sum_steps,  \n" +
            "  SUM(subjective_good) sum_seconds,  \n" +
            "  SUM(calories) sum_cals,  \n" +
            "  SUM(distance) sum_dist, \n" +
            "  case when sum(subjective_good)/3600.0 > cast(? as NUMERIC) THEN 1 ELSE 0 END good_hr, \n" +
            "  case WHEN sum(subjective_good)/3600.0 < cast(? as NUMERIC) THEN 'slouchy'\n" +
            "       WHEN sum(subjective_good)/3600.0 >= cast(? as NUMERIC) AND \n" +
            "            sum(subjective_good)/3600.0 < cast(? as NUMERIC) THEN 'good' \n" +
            "       ELSE 'remarkable' END,\n" +
            "  case WHEN sum(walk_steps) < cast(? as NUMERIC) THEN 'rest' \n" +
            "       WHEN sum(walk_steps) >= cast(? as NUMERIC) AND \n" +
            "            sum(walk_steps) < cast(? as NUMERIC) THEN 'active' \n" +
            "       ELSE 'superactive' END \n" +
            "FROM (SELECT  \n" +
            "  strftime('%Y-%m-%d %H', agg.tlocal - 300, 'unixepoch') AS slot_time,  \n" +
            "  agg.*  \n" +
            "FROM aggregate agg  \n" +
            "WHERE tlocal-300 BETWEEN cast(? as NUMERIC) AND cast(? as NUMERIC)) trunc_agg  \n" +
            "GROUP BY slot_time  \n" +
            "ORDER BY 1 ASC  \n";

    /**
     * Sums hours first, then days, and takes three parameters: the good-hour threshold, then start
     * and end. An hour counts as good when its good seconds divided by 3600 exceed the threshold,
     * e.g. with 0.5 an hour with 1900 seconds (about 0.53) counts. Each hour's day comes from its
     * earliest shifted tlocal.
     */
    static private final String s_periodActivitiesDailySql = "select strftime('%Y-%m-%d', min_tlocal, 'unixepoch') AS slot_time, \n" +
            "SUM(sum_steps) daily_steps, \n" +
            "SUM(sum_seconds) daily_good_secs, \n" +
            "SUM(sum_cals) daily_cals, \n" +
            "SUM(sum_dist) daily_dist, \n" +
            "SUM(good_hr) daily_good_hours \n" +
            "from (SELECT  \n" +
            "  slot_hour,  \n" +
            "  SUM(walk_steps) sum_steps,  \n" +
            "  SUM(subjective_good) sum_seconds,  \n" +
            "  SUM(calories) sum_cals,  \n" +
            "  SUM(distance) sum_dist, \n" +
            "  MIN(tlocal -300) min_tlocal, \n" +
            "  case when sum(subjective_good)/3600.0 > cast(? as NUMERIC) THEN 1 ELSE 0 END good_hr \n" +
            "FROM (SELECT  \n" +
            "  strftime('%Y-%m-%d %H', agg.tlocal - 300, 'unixepoch') AS slot_hour,  \n" +
            "  agg.*  \n" +
            "FROM aggregate agg  \n" +
            "WHERE tlocal-300 BETWEEN cast(? as NUMERIC) AND cast(? as NUMERIC)) trunc_agg  \n" +
            "GROUP BY slot_hour ) hourly_sums \n" +
            "group by slot_time \n" +
            "ORDER BY 1 ASC  \n";

    /**
     * MIN over the whole table, giving one row holding NULL when the table is empty.
     */
    static private final String s_minTimeStampSql = "select min(time_stamp) from aggregate";

    /**
     * Shifting back 300 seconds moves a row stamped exactly on the hour into the previous hour:
     * tlocal at 14:00:00 falls into the "13" slot, while 14:05:00 falls into "14".
     */
    static private final String s_newPeriodActivitiesHourlySql = "SELECT  \n" +
            "  slot_time,  \n" +
            "  SUM(walk_steps) sum_steps,  \n" +
            "  SUM(subjective_good) sum_seconds  \n" +
            "FROM (SELECT  \n" +
            "  strftime('%Y-%m-%d %H', agg.tlocal - 300, 'unixepoch') AS slot_time,  \n" +
            "  agg.*  \n" +
            "FROM aggregate agg  \n" +
            "WHERE tlocal-300 BETWEEN cast(? as NUMERIC) AND cast(? as NUMERIC)) trunc_agg  \n" +
            "GROUP BY slot_time  \n" +
            "ORDER BY 1 ASC  \n";

    /**
     * Same hourly buckets as the hourly query, then summed per day; strftime with 'unixepoch'
     * applies no time-zone shift, so the day comes straight from the stored tlocal value, and each
     * hour's minimum lies inside that hour, so hours never split across days.
     */
    static private final String s_newPeriodActivitiesDailySql = "select strftime('%Y-%m-%d', min_tlocal, 'unixepoch') AS slot_time, \n" +
            "SUM(sum_steps) daily_steps, \n" +
            "SUM(sum_seconds) daily_good_secs \n" +
            "FROM (SELECT  \n" +
            "  slot_hour,  \n" +
            "  SUM(walk_steps) sum_steps,  \n" +
            "  SUM(subjective_good) sum_seconds,  \n" +
            "  MIN(tlocal - 300) min_tlocal \n" +
            "FROM (SELECT  \n" +
            "  strftime('%Y-%m-%d %H', agg.tlocal - 300, 'unixepoch') AS slot_hour,  \n" +
            "  agg.*  \n" +
            "FROM aggregate agg  \n" +
            "WHERE tlocal-300 BETWEEN cast(? as NUMERIC) AND cast(? as NUMERIC)) trunc_agg  \n" +
            "GROUP BY slot_hour ) hourly_sums \n" +
            "GROUP BY slot_time \n" +
            "ORDER BY 1 ASC  \n";
}
