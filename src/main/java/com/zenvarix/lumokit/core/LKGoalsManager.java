package com.zenvarix.lumokit.core;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.zenvarix.lumokit.cloud.LKCloudMgr;
import com.zenvarix.lumokit.cloud.LKGoal;
import com.zenvarix.lumokit.cloud.LKRetrieveGoalsResponse;
import com.zenvarix.lumokit.cloud.LKStoreGoalsResponse;
import com.zenvarix.lumokit.db.LKAggregateDBManager;
import com.zenvarix.lumokit.db.LKGoalsDBRecord;
import com.zenvarix.lumokit.util.LKUtil;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Eagerly built singleton that keeps goals in the aggregate DB and syncs them with the cloud.
 */
public class LKGoalsManager {

  private static LKGoalsManager s_instance = new LKGoalsManager();

  private LKGoalsManager() { }

  public static LKGoalsManager getInstance() {
    return s_instance;
  }

  /*
    Merge goals from the API server and the local DB.
    Note that the cloud goals may be older than local goals in which case we ignore them.
  */
  public void mergeCloudGoalsWithDBGoals(String owner,
                                         String password,
                                         LKAggregateDBManager aggregateDBManager) {
    // Fetches every cloud goal for the owner and, for each one, drops it if the local goal at the
    // same tlocal has a later t; the cloud goals that remain are inserted.
    LKRetrieveGoalsResponse cloudGoalsResp = LKCloudMgr.getInstance().getGoalsForOwner(owner,
        password, 0);
    LKUtil.logd(this, LKUtil.format("mergeCloudGoalsWithDBGoals():cloud goals=%s", cloudGoalsResp));

    // A failed or empty fetch leaves the DB untouched.
    if (cloudGoalsResp.getStatus() == LKRetrieveGoalsResponse.Status.OK && cloudGoalsResp
        .getGoals() != null) {
      List<LKGoal> cloudGoals = cloudGoalsResp.getGoals();
      SQLiteDatabase db = aggregateDBManager.getWritableDatabase();
      List<LKGoal> cloudDeleteList = new ArrayList<LKGoal>();

      for (LKGoal cloudGoal : cloudGoals) {
        // Start equal to end asks only for goals at exactly this tlocal.
        List<LKGoal> dbGoals = getGoalsForPeriod((long) cloudGoal.getTlocal(),
            (long) cloudGoal.getTlocal());
        LKUtil.logd(this, LKUtil.format("tlocal=%d db goals=%s", (long) cloudGoal.getTlocal(),
            dbGoals));

        // getGoalsForPeriod hands back one empty LKGoal when nothing matches, so size() > 0 holds
        // even then and the comparison runs against that empty goal.
        if (dbGoals.size() > 0) {
          LKGoal dbGoal = dbGoals.get(0);
          // Strictly older cloud goals lose; on equal t the cloud goal wins and is inserted.
          if (cloudGoal.getT() < dbGoal.getT()) {
            LKUtil.logd(this, LKUtil.format(
                "mergeCloudGoalsWithDBGoals(): overriding cloud goal with DB goal, cloud goal=%s, "
                    + "DB goal=%s", cloudGoal, dbGoal));
            cloudDeleteList.add(cloudGoal);
          } else {
            LKUtil.logd(this, LKUtil.format(
                "mergeCloudGoalsWithDBGoals(): overriding DB goal with cloud goal, cloud goal=%s, "
                    + "DB goal=%s", cloudGoal, dbGoal));
          }
        }
      }

      // Removal happens after the loop so the list is not changed while it is being iterated.
      cloudGoals.removeAll(cloudDeleteList);
      LKUtil.logd(this, LKUtil.format("insertGoalsInDB():%s", cloudGoals));
      for (LKGoal goal : cloudGoals) {
        LKGoalsDBRecord dbRow = new LKGoalsDBRecord(goal);
        dbRow.insertIntoDB(db);
      }
    }
  }

  /*
    Goals get stored locally and can be uploaded to the cloud at a later time if we are currently
    offline.
   */
  public void addGoal(LKGoal goal) throws RuntimeException {
    LKAggregateDBManager aggregateDBManager =
        LKLumoKitMgr.getInstance().getAggregateDBManager();

    // Captures the current time once; t holds epoch seconds, e.g. 1700000000123 ms becomes
    // 1700000000.
    Date now = new Date();
    String format = "yyyy-MM-dd";
    // The date is formatted and parsed back to get local midnight, so tlocal stands for the start
    // of today.
    String todayStr = LKUtil.getLocalDateStr(format);
    try {
      Date midnightToday = LKUtil.dateFromLocalDateStr(format, todayStr);
      long tlocal = LKUtil.getTLocalSecsInCurrTimeZone(midnightToday);
      long t = now.getTime()/1000;

      goal.setTlocal(tlocal);
      goal.setT(t);

      LKUtil.logd(this, LKUtil.format("addGoal():%s", goal));

      LKGoalsDBRecord rec = new LKGoalsDBRecord(goal);
      rec.insertIntoDB(aggregateDBManager.getWritableDatabase());

      // Remember that it still needs to be merged with the cloud goals.
      aggregateDBManager.putInKVStore(LKAggregateDBManager.KVStoreKey.PENDING_GOALS_MERGE,
          Boolean.TRUE.toString());

    } catch (ParseException e) {
      // This would be an error in the LKUtil code since the date conversion should be correct.
      throw new RuntimeException("failed to parse date", e);
    }
  }

  /*
    Upload the goals to the cloud if a merge is pending. The user's cloud-stored goals are merged
    with the local DB goals first.
   */
  public synchronized void uploadLocalGoalsToCloud() {
    LKLumoKitMgr lumoKitMgr = LKLumoKitMgr.getInstance();
    LKAggregateDBManager aggregateDBManager = lumoKitMgr.getAggregateDBManager();
    String pendingGoalsMergeStr = aggregateDBManager.getFromKVStore(
        LKAggregateDBManager.KVStoreKey.PENDING_GOALS_MERGE);

    // A missing flag or any value that is not "true" means nothing is pending.
    if (pendingGoalsMergeStr == null || !Boolean.valueOf(pendingGoalsMergeStr)) return;

    // Merging first keeps newer cloud goals from being overwritten by the upload below.
    mergeCloudGoalsWithDBGoals(lumoKitMgr.getOwner(), lumoKitMgr.getPassword(), aggregateDBManager);

    // Null bounds cover all goals, from 0 to Long.MAX_VALUE.
    List<LKGoal> goals = getGoalsForPeriod(null, null);
    LKUtil.logd(this, LKUtil.format("uploadLocalGoalsToCloud(): pending upload, goals=%s", goals));

    LKStoreGoalsResponse resp = LKCloudMgr.getInstance()
        .storeGoalsForUser(lumoKitMgr.getOwner(), lumoKitMgr.getPassword(),
            0, lumoKitMgr.getApplicationId(), goals);

    // The pending flag is cleared only on success, so a failed upload is retried on a later call.
    if (resp.getStatus() == LKStoreGoalsResponse.Status.OK) {
      LKUtil.logd(this, "uploadLocalGoalsToCloud(): goals successfully uploaded");
      aggregateDBManager.putInKVStore(LKAggregateDBManager.KVStoreKey.PENDING_GOALS_MERGE,
          Boolean.FALSE.toString());
    } else {
      LKUtil.loge(this,
          LKUtil.format("uploadLocalGoalsToCloud(): failed to upload goals; status=%s",
              resp.getStatus()));
    }
  }

  /*
    Return the goal that applies to the given day.

    An empty goal is returned if a row wasn't found.
  */
  public LKGoal getGoalForDay(Date day) {
    // There are two time fields: tlocal and t. The tlocal (at the time the goal was set) represents
    // the time in seconds since the user's timezone has been taken into account. The 't' field is
    // the actual time the goal was set in UTC. To find the goal for a given day we convert that
    // date to tlocal seconds and take the goal with the latest tlocal not after it.
    String sql = " select tlocal, t, good_posture_seconds, steps " +
        " from goals where tlocal = (select max(tlocal)" +
        "                             from goals" +
        "                            where tlocal <= cast(? as NUMERIC)) ";

    // tlocal is bound as a string and cast to NUMERIC in SQL so the comparison is numeric, not
    // textual.
    String[] params = new String[1];
    params[0] = Long.toString(LKUtil.getTLocalSecsInCurrTimeZone(day));

    SQLiteDatabase db = LKLumoKitMgr.getInstance().getAggregateDBManager().getReadableDatabase();
    Cursor results = db.rawQuery(sql, params);
    try {
      // When no goal is at or before the day, this returns an empty goal instead of null.
      if (results.getCount() == 0) return new LKGoal();

      // Take data from the first row
      results.moveToNext();

      LKGoal goal = new LKGoal();
      // Columns are read as double and then cast, since the NUMERIC cast may leave them stored as
      // real.
      goal.setTlocal((long) results.getDouble(0));
      goal.setT((long) results.getDouble(1));
      goal.setPosture(results.getInt(2));
      goal.setSteps(results.getInt(3));

      return goal;
    } finally {
      results.close();
    }
  }


  /**
   * A null start means 0 and a null end means Long.MAX_VALUE.
   */
  public List<LKGoal> getGoalsForPeriod(Date startDate, Date endDate) {
    long startTLocal = (startDate == null ? 0 : LKUtil.getTLocalSecsInCurrTimeZone(startDate));
    long endTLocal = (endDate == null ? Long.MAX_VALUE :
        LKUtil.getTLocalSecsInCurrTimeZone(endDate));
    return getGoalsForPeriod(startTLocal, endTLocal);
  }

  /**
   * Returns the user's goals for the given time period.
   * @param startTLocal start date in tlocal seconds.
   * @param endTLocal end date in tlocal seconds (inclusive).
   * @return User's entered goal data by date, or a single empty goal if none was found.
   */
  public List<LKGoal> getGoalsForPeriod(long startTLocal, long endTLocal) {
    LKAggregateDBManager aggregateDBManager =
        LKLumoKitMgr.getInstance().getAggregateDBManager();
    List<LKGoal> goals = new ArrayList<LKGoal>();
    String sql = " select tlocal, t, good_posture_seconds, steps " +
        " from goals where tlocal >= cast(? as NUMERIC) " +
        " and tlocal <= cast(? as NUMERIC) order by tlocal asc";
    String[] params = new String[2];
    params[0] = Long.toString(startTLocal);
    params[1] = Long.toString(endTLocal);

    SQLiteDatabase db = aggregateDBManager.getReadableDatabase();
    Cursor results = db.rawQuery(sql, params);
    try {
      // An empty result still gives one empty LKGoal, so callers never get an empty list; check
      // for that goal rather than for isEmpty().
      if (results.getCount() == 0) {
        goals.add(new LKGoal());
      } else {
        // Rows come out in ascending tlocal order because of the ORDER BY.
        while (results.moveToNext()) {
          LKGoal goal = new LKGoal();
          goal.setTlocal((long) results.getDouble(0));
          goal.setT((long) results.getDouble(1));
          goal.setPosture(results.getInt(2));
          goal.setSteps(results.getInt(3));

          goals.add(goal);
        }
      }

      return goals;
    } finally {
      results.close();
    }
  }
}
