package com.zenvarix.lumolift.screen.history;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.zenvarix.lumokit.core.LKLumoKitMgr;
import com.zenvarix.lumokit.core.LKSensor;
import com.zenvarix.lumokit.core.LKSensorException;
import com.zenvarix.lumokit.db.LKDataSource;
import com.zenvarix.lumokit.notifications.LKBroadcastEvent;
import com.zenvarix.lumokit.notifications.LKBroadcastReceiver;
import com.zenvarix.lumokit.notifications.LKNotificationMgr;
import com.zenvarix.lumokit.util.LKUtil;
import com.zenvarix.lumolift.R;
import com.zenvarix.lumolift.common.Common;
import com.zenvarix.lumolift.common.SensorMgrDelegate;
import com.zenvarix.lumolift.common.UILog;
import com.zenvarix.lumolift.screen.home.LiftActivity;

import java.text.DateFormatSymbols;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import timber.log.Timber;

/**
 * The Fragment that displays Historical posture, steps data
 * @see LiftActivity
 */
public class HistoryFragment extends Fragment {

    /**
     * Static, so the list outlives any one fragment instance and is shared by every instance. It
     * is cleared in onDestroy and, on the UI thread, refilled with each query's rows, so the shown
     * list and the receivers reading index 0 never see it half built.
     */
    private static List<HistoryItem> historyItemList = Collections.synchronizedList(new ArrayList<HistoryItem>());
    private HistoryItemAdapter historyItemAdapter;
    private RecyclerView recyclerView;
    /**
     * steps, minutes and hours hold the latest live values for today. They seed the top row
     * whenever the history is rebuilt.
     */
    private int steps, oldSteps, newSteps, minutes, hours;
    private Date lastDateAdded;
    private String lastElementWeekOfStr;
    /**
     * Formats the "week of" label as month/day/two-digit year in US order. It is used only from
     * computeWeekOfValue.
     */
    private SimpleDateFormat weekOfFormat = new SimpleDateFormat("MM/dd/yy", Locale.US);
    /**
     * taskInitiated keeps onResume and setUserVisibleHint from starting a second query. Only a
     * sync or recovery broadcast, or becoming visible while running, clears it. isFragmentRunning
     * is true only between onResume and onPause/onStop.
     */
    private boolean taskInitiated, isFragmentRunning;
    private Context context;
    private LiftActivity parentActivity;
    private LKNotificationMgr notificationMgr;
    private LKBroadcastReceiver stepsReceiver, postureSecReceiver, dataSyncOverReceiver,
            dataRecoveryOverReceiver;

    /**
     * Creates a new fragment instance
     * @return Fragment instance
     */
    public static HistoryFragment newInstance() {
        return new HistoryFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container,
                             Bundle savedInstanceState) {
        Timber.d("onCreateView");
        // Inflate the layout for this fragment
        View v = inflater.inflate(R.layout.fragment_history, container, false);
        recyclerView = (RecyclerView) v.findViewById(R.id.historyView);
        RecyclerView.LayoutManager layoutManager = new LinearLayoutManager(v.getContext());
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        // The shared list may still hold rows from an earlier query, so they show before the new
        // query finishes.
        setRecyclerViewAdapter(historyItemList);

        // Depends on onAttach having set context, which happens before onCreateView.
        notificationMgr = LKNotificationMgr.getInstance(context);

        return v;
    }

    /**
     * Sets the recycler view adapter on the UI thread with a list
     */
    private void setRecyclerViewAdapter(final List<HistoryItem> newList) {
        // Posted to the UI thread so it can be called from the background task or a receiver. It
        // needs parentActivity, so it only works while the fragment is attached.
        parentActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // A fresh adapter over the same list replaces the old one, so RecyclerView rebinds
                // every row.
                historyItemAdapter = null;
                historyItemAdapter = new HistoryItemAdapter(newList);
                recyclerView.setAdapter(historyItemAdapter);
            }
        });
    }

    @Override
    public void onAttach(Context attachedContext) {
        super.onAttach(attachedContext);
        context = attachedContext;
        // Throws ClassCastException if the host activity is not a LiftActivity.
        parentActivity = (LiftActivity) context;
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    @Override
    public void onDestroy() {
        notificationMgr = null;
        // Clearing the flag lets a new instance query again, because the list is static and
        // cleared here.
        taskInitiated = false;
        isFragmentRunning = false;
        historyItemList.clear();
        super.onDestroy();
    }

    @Override
    public void onStop() {
        super.onStop();
        isFragmentRunning = false;
    }

    @Override
    public void onResume() {
        super.onResume();
        isFragmentRunning = true;
        // Receivers are registered before the live request so the reply to sendGetLiveCmd is not
        // missed.
        registerDataReceivers();
        fetchRealTimeDataFromSensor();
        generateHistoricalData();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Set false here too, so a visibility change after pausing does not start a query.
        isFragmentRunning = false;

        // Unregister local receivers
        if (stepsReceiver != null) {
            // Receivers are nulled after unregistering so registerDataReceivers creates fresh ones
            // on the next resume instead of skipping them.
            notificationMgr.unregisterReceiver(stepsReceiver);
            stepsReceiver = null;
        }

        if (postureSecReceiver != null) {
            notificationMgr.unregisterReceiver(postureSecReceiver);
            postureSecReceiver = null;
        }

        if (dataSyncOverReceiver != null) {
            notificationMgr.unregisterReceiver(dataSyncOverReceiver);
            dataSyncOverReceiver = null;
        }

        if (dataRecoveryOverReceiver != null) {
            notificationMgr.unregisterReceiver(dataRecoveryOverReceiver);
            dataRecoveryOverReceiver = null;
        }
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);

        // Rebuilds the list when a pager tab becomes visible, but only while resumed. Before
        // onResume the flag is false and onResume does the query itself.
        if (isVisibleToUser && isFragmentRunning) {
            taskInitiated = false;
            generateHistoricalData();
        }
    }

    /**
     * Requests live data from the connected sensor, if any.
     */
    private void fetchRealTimeDataFromSensor() {
        final SensorMgrDelegate sensorMgrDelegate = SensorMgrDelegate.getInstance();

        if (sensorMgrDelegate.getSensorState() == SensorMgrDelegate.SENSOR_STATE.CONNECTED) {
            try {
                LKSensor connectedSensor
                        = LKLumoKitMgr.getInstance().getSensorMgr().getConnectedSensor();

                if (connectedSensor != null) {
                    // The reply arrives later as DAILY_STEPS / DAILY_POSTURE_SECS broadcasts
                    // handled by the receivers.
                    connectedSensor.sendGetLiveCmd();
                }
            } catch (LKSensorException e) {
                UILog.error("UI", e.getMessage());
            }
        }
    }

    /**
     * Ignored while a query is in flight; callers that want a refresh clear taskInitiated first.
     */
    private void generateHistoricalData() {
        if (!taskInitiated) {
            queryHistoricalData();
        }
    }

    /**
     * Queries the database for historical data. Generates zero values for missing days
     * and adds them to the list
     */
    private synchronized void queryHistoricalData() {

        Timber.d("Querying historical data...");

        final Date today = new Date();
        // Calendar instance for week-of value(s)
        final Calendar weekOfCalForZeroElement = Calendar.getInstance();

        // Calendar instance for current items
        final Calendar calInstance = Calendar.getInstance();

        // Another Calendar instance for identifying missing days
        final Calendar decrementedCal = Calendar.getInstance();

        // Today's date
        Date parsedToday = null;

        // Formatting and then parsing with a date-only pattern truncates now to local midnight,
        // e.g. 14:32 on a given day becomes 00:00 that day. Gap-filling compares dates exactly, so
        // both sides must be midnight values.
        final SimpleDateFormat dayFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.US);

        try {
            parsedToday = dayFormat.parse(dayFormat.format(today));
        } catch (ParseException e) {
            UILog.error("UI", e.getMessage());
        }

        // Null if the parse failed; later calls use it and would then fail.
        final Date parsedDateForToday = parsedToday;

        final LKLumoKitMgr kitMgr = LKLumoKitMgr.getInstance();

        AsyncTask<Void, Void, Void> dataRetrieverTask = new AsyncTask<Void, Void, Void>() {

            @Override
            protected Void doInBackground(Void... params) {

                try {

                    // End date is the start of today
                    String todayDateStr = LKUtil.getLocalDateStr("yyyy-MM-dd", today);
                    // Activities are fetched from epoch 0 up to this midnight, BY_DAY, oldest
                    // first as the loop assumes.
                    Date endDate = LKUtil.dateFromLocalDateStr("yyyy-MM-dd", todayDateStr);

                    String userEmail = Common.getStringFromPreference(context, "EMAIL");
                    kitMgr.getLoggedInUserAndSetOwner();

                    // Retrieve daily Period Activities from lumokit database
                    List<LKDataSource.LKPeriodActivity> periodActs
                            = LKDataSource.getInstance(context).getPeriodActivities(userEmail, new Date(0), endDate,
                            LKDataSource.AggregationPeriod.BY_DAY);

                    Timber.d("Found " + periodActs.size() +  " acts");

                    // The rows are built in a list of their own; the shown list takes them on the UI
                    // thread.
                    final List<HistoryItem> items = new ArrayList<HistoryItem>();

                    // Create HistoryItem for today using latest real time data.
                    HistoryItem dataForToday = new HistoryItem();
                    // Today's row uses live sensor values, not the database, because today's slot
                    // may still be incomplete.
                    dataForToday.setSteps(steps);
                    dataForToday.setGoodPostureMinutes(minutes);
                    dataForToday.setGoodPostureHours(hours);

                    // computeWeekOfValue moves calInstance to Sunday, so setTime below resets it
                    // before reading the fields.
                    String weekOfForToday = computeWeekOfValue(calInstance, parsedDateForToday);
                    dataForToday.setWeekOfStr(weekOfForToday);

                    calInstance.setTime(parsedDateForToday);

                    int todaysMonth = calInstance.get(Calendar.MONTH);
                    dataForToday.setMonth(getMonthForInt(todaysMonth));

                    int todayDay = calInstance.get(Calendar.DAY_OF_WEEK);
                    dataForToday.setDay(getDayForInt(todayDay));

                    int todayDate = calInstance.get(Calendar.DATE);
                    dataForToday.setDate(todayDate);

                    // Add to list at 0 index so it's always at top
                    items.add(0, dataForToday);

                    // Set the value for last date added
                    lastDateAdded = parsedDateForToday;
                    // Set the value of lastElementWeekOfStr
                    lastElementWeekOfStr = weekOfForToday;

                    if (periodActs.size() > 0) {

                        // The last activity is today's slot, which the live row already covers, so
                        // it is dropped to avoid a duplicate.
                        if (periodActs.get(periodActs.size()-1).slotTime.equals(parsedDateForToday)) {
                            periodActs.remove(periodActs.size()-1);
                        }

                        // Walks newest to oldest, appending so the list runs from today downward.
                        for (int index = periodActs.size()-1; index >=0; index--) {
                            LKDataSource.LKPeriodActivity act = periodActs.get(index);

                            HistoryItem item = new HistoryItem();

                            // Set good posture hours and minutes
                            int hrs = (int) (act.goodPostureSecs / 3600.0);
                            // Remainder after whole hours, e.g. 5000 s gives 1 h, 1400 s, then 23
                            // min.
                            int totalSecs = (int) (act.goodPostureSecs - hrs * 3600);

                            int min = totalSecs / 60;

                            item.setGoodPostureHours(hrs);
                            item.setGoodPostureMinutes(min);
                            item.setSteps((int) act.steps);

                            // Reset time again, use the current calendar instance
                            calInstance.setTime(act.slotTime);

                            int month = calInstance.get(Calendar.MONTH);
                            item.setMonth(getMonthForInt(month));

                            int day = calInstance.get(Calendar.DAY_OF_WEEK);
                            item.setDay(getDayForInt(day));

                            int date = calInstance.get(Calendar.DATE);
                            item.setDate(date);

                            String weekOfForCurrItem = computeWeekOfValue(calInstance, act.slotTime);

                            // Reset decrementedCal to lastItem, which was the last (latest) date added
                            decrementedCal.setTime(lastDateAdded);

                            // Decrement date by 1
                            decrementedCal.add(Calendar.DATE, -1);

                            // While there are dates which are not in the list, add an empty HistoryItem
                            // using this decremented date
                            Date decrementedDate = decrementedCal.getTime();

                            // Adds a zero row for each day missing between the previous row and
                            // this activity. If slotTime is not exactly a midnight earlier than
                            // lastDateAdded, this never terminates.
                            while (!decrementedDate.equals(act.slotTime)) {
                                // Create a new item with default values of '0'
                                // as good posture steps
                                HistoryItem zeroElement = new HistoryItem();
                                zeroElement.setSteps(0);
                                zeroElement.setGoodPostureMinutes(0);
                                zeroElement.setDate(decrementedCal.get(Calendar.DATE));
                                zeroElement.setDay(getDayForInt(decrementedCal.get(Calendar.DAY_OF_WEEK)));
                                zeroElement.setMonth(getMonthForInt(decrementedCal.get(Calendar.MONTH)));

                                // Check whether the decrementedDate falls in a new week. If yes, then
                                // add the weekOf value to this new week.
                                String weekOfForZeroElement = computeWeekOfValue(weekOfCalForZeroElement,
                                        decrementedDate);

                                // Only the first row seen in each week carries the label, so the
                                // adapter shows one header per week.
                                if (!weekOfForZeroElement.equals(lastElementWeekOfStr)) {
                                    // Add to this item
                                    zeroElement.setWeekOfStr(weekOfForZeroElement);
                                    lastElementWeekOfStr = weekOfForZeroElement;
                                }

                                // Add to list at last index
                                items.add(zeroElement);

                                // Move back again, decrement day and check whether we have that entry.
                                decrementedCal.setTime(decrementedDate);
                                decrementedCal.add(Calendar.DATE, -1);

                                // Reassign decrementedDate to decrementedCal
                                decrementedDate = decrementedCal.getTime();
                            }

                            // Need to set the WeekOf Value for this item too since we navigate to a new week
                            // here
                            if (lastElementWeekOfStr == null || !weekOfForCurrItem.equals(lastElementWeekOfStr)) {
                                // Add to this element
                                item.setWeekOfStr(weekOfForCurrItem);
                                lastElementWeekOfStr = weekOfForCurrItem;
                            }

                            // Set last element date
                            lastDateAdded = act.slotTime;

                            // add to list
                            items.add(item);
                        }
                    }

                    // setRecyclerViewAdapter already posts to the UI thread, so
                    // notifyDataSetChanged here runs on the old adapter before the new one is set.
                    parentActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            historyItemList.clear();
                            historyItemList.addAll(items);
                            setRecyclerViewAdapter(historyItemList);
                            historyItemAdapter.notifyDataSetChanged();
                        }
                    });
                } catch (ParseException e) {
                    UILog.error("UI", "History Tab Parse Exception", e.getMessage());
                }

                return null;
            }
        };

        // Set before execute so a call arriving while the task runs is ignored.
        taskInitiated = true;

        dataRetrieverTask.execute();
    }

    /**
     * Sets the week of value to the first day of the week for the current date, in
     * MM/dd/yy format.
     * @return Date string in MM/dd/yy format
     */
    private String computeWeekOfValue(Calendar cal, Date slotTime) {
        // Set time for the calendar
        cal.setTime(slotTime);
        // Set day of week
        cal.set(Calendar.DAY_OF_WEEK, Calendar.SUNDAY);

        return weekOfFormat.format(cal.getTime());
    }

    /**
     * Register Receivers
     */
    private void registerDataReceivers() {

        if (notificationMgr == null) {
            notificationMgr = LKNotificationMgr.getInstance(context);
        }

        // Seeds today's steps from the last saved value, so the top row is not zero before the
        // first broadcast.
        steps = Common.getIntegerFromPreference(context, "LAST_SEEN_STEPS");

        // Daily steps updated
        if (stepsReceiver == null) {
            stepsReceiver = new LKBroadcastReceiver(LKBroadcastEvent.LKNotificationType.DAILY_STEPS_UPDATED) {
                @Override
                public void onReceive(Context ctx, LKBroadcastEvent event) {

                    oldSteps =
                            Common.getIntegerFromPreference(context, "LAST_SEEN_STEPS");

                    newSteps = Integer.valueOf(event.getParam(LKBroadcastEvent.LKEventParamType.DAILY_STEPS));

                    // A 0 reading is treated as no data and the saved count is kept. A real reset
                    // to 0 at midnight stays hidden until a nonzero count arrives.
                    steps = (newSteps == 0) ? oldSteps : newSteps;

                    Common.saveIntToSharedPreferences(context, "LAST_SEEN_STEPS", steps);

                    // Index 0 is always today's row because the query inserts it first.
                    if (historyItemList.size() > 0)  {
                        historyItemList.get(0).setSteps(steps);
                        parentActivity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                historyItemAdapter.notifyItemChanged(0);
                            }
                        });
                    }
                }
            };
            notificationMgr.registerReceiver(stepsReceiver);
        }

        // Daily posture secs updated
        if (postureSecReceiver == null) {
            postureSecReceiver = new LKBroadcastReceiver(LKBroadcastEvent.LKNotificationType.DAILY_POSTURE_SECS_UPDATED) {
                @Override
                public void onReceive(Context ctx, LKBroadcastEvent event) {
                    int postureSec = Integer.valueOf(event.getParam(LKBroadcastEvent.LKEventParamType.DAILY_POSTURE_SECONDS));
                    // Same split as the query, e.g. 3725 s gives 1 h and 2 min.
                    hours = (int) (postureSec / 3600.0);
                    int totalSecs = postureSec - (hours * 3600);
                    minutes = totalSecs / 60;

                    if (historyItemList.size() > 0) {
                        historyItemList.get(0).setGoodPostureHours(hours);
                        historyItemList.get(0).setGoodPostureMinutes(minutes);

                        parentActivity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                historyItemAdapter.notifyItemChanged(0);
                            }
                        });
                    }

                }
            };
            notificationMgr.registerReceiver(postureSecReceiver);
        }

        // Data sync operation over
        if (dataSyncOverReceiver == null) {
            dataSyncOverReceiver = new LKBroadcastReceiver(LKBroadcastEvent.LKNotificationType.DATA_SYNC_OVER) {
                @Override
                public void onReceive(Context ctx, LKBroadcastEvent event) {
                    // Clear the guard first, or a query still marked in flight would block the
                    // refresh.
                    taskInitiated = false;
                    generateHistoricalData();
                }
            };

            notificationMgr.registerReceiver(dataSyncOverReceiver);
        }

        // Data Recovery Over
        if (dataRecoveryOverReceiver == null) {
            dataRecoveryOverReceiver = new LKBroadcastReceiver(LKBroadcastEvent.LKNotificationType.DATA_RECOVERY_OVER) {
                @Override
                public void onReceive(Context ctx, LKBroadcastEvent event) {
                    taskInitiated = false;
                    generateHistoricalData();
                }
            };

            notificationMgr.registerReceiver(dataRecoveryOverReceiver);
        }

    }

    private String getMonthForInt(int num) {
        // Any index outside 0..11 yields the literal "wrong". Names come from the default locale.
        String month = "wrong";
        DateFormatSymbols dfs = new DateFormatSymbols();
        String[] months = dfs.getMonths();
        if (num >= 0 && num <= 11 ) {
            month = months[num];
        }
        return month;
    }

    private String getDayForInt(int num) {
        // Calendar weekdays run 1 (Sunday) to 7, and index 0 of getWeekdays is empty, hence the
        // 1..7 bounds.
        String day = "wrong";
        DateFormatSymbols dfs = new DateFormatSymbols();
        String[] weekdays = dfs.getWeekdays();
        if (num >= 1 && num <= 7) {
            day = weekdays[num];
        }
        return day;
    }
}
