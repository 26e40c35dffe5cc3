package com.zenvarix.lumolift.screen.dashboard;

import android.content.Context;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.zenvarix.lumokit.cloud.LKGoal;
import com.zenvarix.lumokit.core.LKGoalsManager;
import com.zenvarix.lumokit.core.LKLumoKitMgr;
import com.zenvarix.lumokit.core.LKSensor;
import com.zenvarix.lumokit.core.LKSensorException;
import com.zenvarix.lumokit.db.LKDataSource;
import com.zenvarix.lumokit.notifications.LKBroadcastEvent;
import com.zenvarix.lumokit.notifications.LKBroadcastReceiver;
import com.zenvarix.lumokit.notifications.LKNotificationMgr;
import com.zenvarix.lumolift.R;
import com.zenvarix.lumolift.common.Common;
import com.zenvarix.lumolift.common.UILog;
import com.zenvarix.lumolift.screen.home.LiftActivity;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.lucasr.twowayview.TwoWayView;

import timber.log.Timber;

/**
 * Today at a glance: a ring with today's good posture against the day's posture goal, today's
 * steps, a timeline of good posture minutes per hour, and the posture feedback on/off button,
 * shown while a sensor is connected.
 * @see LiftActivity
 */
public class DashboardFragment extends Fragment {

    private static final int HOURS_PER_DAY = 24;
    /** Hour cells across the screen width. */
    private static final int NUM_OF_CELLS_TO_FILL_SCREEN_WIDTH = 6;
    /** View type of the right padding cell; TimelineCustomAdapter draws any type but 0 and 1 so. */
    private static final int TYPE_PADDING_RIGHT = 2;

    private Context context;

    private RingCustomView ringView;
    private TextView tvGoodPosture, tvSteps;
    private TwoWayView timelineView;
    private Button btnPostureFeedback;

    private TimelineCustomAdapter timelineAdapter;
    /**
     * The timeline cells: left padding, the hours 0 to 23 (hour h at position h + 1), right
     * padding. The adapter shows this list, so cells are changed here and then notified.
     */
    private final List<GoodPostureMinutes> timelineItems = new ArrayList<>();
    private int screenWidth;

    /** Today's good posture minutes per hour of the day. */
    private final int[] goodPostureMinutesPerHour = new int[HOURS_PER_DAY];
    /** Today's totals from the database, and the sensor's live totals (-1 until one arrives). */
    private long storedGoodPostureSecs, storedSteps;
    /**
     * -1 means no live value yet; initView then shows the stored totals.
     */
    private long liveGoodPostureSecs = -1, liveSteps = -1;
    /** Today's good posture goal in seconds; LumoKit's default goal until the goals are read. */
    private int postureGoalSecs = new LKGoal().getPosture();

    /** Set while today's data is read, so a second read is not started meanwhile. */
    private boolean queryRunning;

    private LKNotificationMgr notificationMgr;
    private LKBroadcastReceiver stepsReceiver, dailyPostureReceiver, hourlyPostureReceiver,
            dataSyncOverReceiver, dataRecoveryOverReceiver;

    /**
     * Creates a new fragment instance
     * @return Fragment instance
     */
    public static DashboardFragment newInstance() {
        return new DashboardFragment();
    }

    @Override
    public void onAttach(Context attachedContext) {
        super.onAttach(attachedContext);
        context = attachedContext;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Timber.d("onCreateView");
        View v = inflater.inflate(R.layout.fragment_dashboard, container, false);

        Typeface robotoFont = Typeface.createFromAsset(getActivity().getAssets(), "Roboto-Light.ttf");
        Typeface gothamFont = Typeface.createFromAsset(getActivity().getAssets(), "GothamCondSSm-Book.otf");

        ringView = (RingCustomView) v.findViewById(R.id.ringView);

        TextView tvGoodPostureLabel = (TextView) v.findViewById(R.id.tvGoodPostureLabel);
        tvGoodPostureLabel.setTypeface(robotoFont);

        tvGoodPosture = (TextView) v.findViewById(R.id.tvGoodPosture);
        tvGoodPosture.setTypeface(gothamFont);

        tvSteps = (TextView) v.findViewById(R.id.tvSteps);
        tvSteps.setTypeface(robotoFont);

        btnPostureFeedback = (Button) v.findViewById(R.id.btnPostureFeedback);
        btnPostureFeedback.setTypeface(gothamFont);
        btnPostureFeedback.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                togglePostureFeedback();
            }
        });

        timelineView = (TwoWayView) v.findViewById(R.id.timelineView);
        // Must be known before buildTimeline, which derives the cell width and scroll offset from
        // it.
        screenWidth = Util.getCurrentScreenWidth(getActivity().getWindowManager());
        buildTimeline();

        // registerDataReceivers also fetches it if this has not run yet.
        notificationMgr = LKNotificationMgr.getInstance(context);

        return v;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Receivers first, so live values sent while today's data is read are not missed.
        registerDataReceivers();
        // Both post their work to the UI thread, so the redraw and the read happen after this
        // returns.
        initForCurrentHour();
        initView();
    }

    @Override
    public void onPause() {
        super.onPause();
        // No live updates arrive while paused; the next resume reads today's data from the
        // database again.
        unregisterDataReceivers();
    }

    /**
     * Redraws the ring, the totals and the posture feedback button from the values held. Safe to
     * call from any thread and before the view exists.
     */
    public void initView() {
        // Without an activity (detached) nothing is redrawn.
        FragmentActivity activity = getActivity();
        if (activity == null) {
            return;
        }
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // ringView is null before onCreateView; isAdded is false after detach.
                if (ringView == null || !isAdded()) {
                    return;
                }

                // A live value wins once one has arrived, even if it is lower than the stored one.
                long goodPostureSecs = liveGoodPostureSecs >= 0 ? liveGoodPostureSecs : storedGoodPostureSecs;
                long steps = liveSteps >= 0 ? liveSteps : storedSteps;

                // e.g. 5000 s shows "1 hrs 23 min".
                long hrs = goodPostureSecs / 3600;
                long min = (goodPostureSecs % 3600) / 60;
                tvGoodPosture.setText(hrs + " " + getString(R.string.hrs) + " " + min + " " + getString(R.string.min));
                tvSteps.setText(steps + " " + getString(R.string.steps));

                // The goal fills the ring; beyond it the ring stays full.
                float arc = postureGoalSecs > 0 ? 360.0f * goodPostureSecs / postureGoalSecs : 0.0f;
                // e.g. a 7200 s goal with 1800 s done gives a 90 degree arc; 9000 s gives 450,
                // shown as 360.
                ringView.setArcProgress(Math.min(arc, 360.0f));

                showPostureFeedbackBtn();
            }
        });
    }

    /**
     * Rebuilds the timeline for the current hour, scrolled to it, and reads today's data again.
     * Called when the page is shown, since the hour may have changed meanwhile.
     */
    public void initForCurrentHour() {
        FragmentActivity activity = getActivity();
        if (activity == null) {
            return;
        }
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // timelineView is null until onCreateView has run.
                if (timelineView == null || !isAdded()) {
                    return;
                }
                buildTimeline();
                queryTodaysData();
            }
        });
    }

    /**
     * Called once the posture feedback setting has been read from the connected sensor.
     */
    public void onConnect() {
        initView();
    }

    /**
     * Hides the posture feedback button, e.g. when the sensor disconnects.
     */
    public void hidePostureFeedbackBtn() {
        FragmentActivity activity = getActivity();
        if (activity == null) {
            return;
        }
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (btnPostureFeedback != null) {
                    btnPostureFeedback.setVisibility(View.INVISIBLE);
                }
            }
        });
    }

    /**
     * Called by the host when it is restarted, i.e. when the app comes back to the front.
     */
    public void onRestart() {
        initForCurrentHour();
        initView();
    }

    /**
     * Shown only while a sensor is connected; its label follows the stored PF_ON setting.
     */
    private void showPostureFeedbackBtn() {
        // Also null when reading the sensor manager throws.
        if (getConnectedSensor() == null) {
            btnPostureFeedback.setVisibility(View.INVISIBLE);
            return;
        }

        // The label follows the stored setting; the sensor itself is not asked.
        boolean postureFeedbackOn = Common.getBooleanFromPreference(context, "PF_ON");
        btnPostureFeedback.setText(getString(postureFeedbackOn ? R.string.str_posture_feedback_on : R.string.str_posture_feedback_off));
        btnPostureFeedback.setVisibility(View.VISIBLE);
    }

    /**
     * Stops the sensor's posture feedback session (BSE_KILL) when it is on, starts one
     * (BSE_START) when it is off, and stores the new PF_ON setting.
     */
    private void togglePostureFeedback() {
        LKSensor sensor = getConnectedSensor();
        if (sensor == null) {
            btnPostureFeedback.setVisibility(View.INVISIBLE);
            return;
        }

        boolean postureFeedbackOn = Common.getBooleanFromPreference(context, "PF_ON");
        try {
            if (postureFeedbackOn) {
                // PF_ON is saved only if the command is sent without an exception. On failure the
                // setting and the label stay as they were.
                sensor.sendCommand(LKSensor.LKSensorMessageType.BSE_KILL, null);
            } else {
                sensor.sendCommand(LKSensor.LKSensorMessageType.BSE_START, null);
            }
            Common.saveBoolToSharedPreferences(context, "PF_ON", !postureFeedbackOn);
        } catch (LKSensorException e) {
            UILog.error("UI", e.getMessage());
        }

        showPostureFeedbackBtn();
    }

    private LKSensor getConnectedSensor() {
        try {
            // null when no sensor is connected or when the lookup throws.
            return LKLumoKitMgr.getInstance().getSensorMgr().getConnectedSensor();
        } catch (LKSensorException e) {
            UILog.error("UI", e.getMessage());
            return null;
        }
    }

    /**
     * A new adapter each time, as the adapter fixes the current hour when it is made.
     */
    private void buildTimeline() {
        // The list is filled in place; updateHourCell relies on hour h being at position h + 1.
        timelineItems.clear();
        timelineItems.add(new GoodPostureMinutes(0, 0, TimelineCustomAdapter.TYPE_PADDING_LEFT));
        for (int hour = 0; hour < HOURS_PER_DAY; hour++) {
            timelineItems.add(new GoodPostureMinutes(hour, goodPostureMinutesPerHour[hour], TimelineCustomAdapter.TYPE_NORMAL));
        }
        timelineItems.add(new GoodPostureMinutes(0, 0, TYPE_PADDING_RIGHT));

        timelineAdapter = new TimelineCustomAdapter(context, timelineItems, screenWidth);
        // Must be set before the list is shown: it sets the cell width.
        timelineAdapter.setNumOfCellsToFillScreenWidth(NUM_OF_CELLS_TO_FILL_SCREEN_WIDTH);
        timelineView.setAdapter(timelineAdapter);

        // Centres the current hour's cell.
        int cellWidth = screenWidth / NUM_OF_CELLS_TO_FILL_SCREEN_WIDTH;
        // Position is hour + 1 because of the left padding cell. E.g. width 1080: cell 180, offset
        // 450, so the cell spans 450..630 around the centre at 540.
        timelineView.setSelectionFromOffset(Util.getCurrentHour() + 1, (screenWidth - cellWidth) / 2);
    }

    /**
     * Sets one hour's cell of the timeline.
     */
    private void updateHourCell(int hour) {
        // Hours outside 0..23 are ignored. The adapter is null until the first buildTimeline.
        if (timelineAdapter == null || hour < 0 || hour >= HOURS_PER_DAY) {
            return;
        }
        timelineItems.set(hour + 1, new GoodPostureMinutes(hour, goodPostureMinutesPerHour[hour], TimelineCustomAdapter.TYPE_NORMAL));
        timelineAdapter.notifyDataSetChanged();
    }

    /**
     * Reads today's hourly good posture and steps, and today's posture goal, from LumoKit's
     * database in the background, then redraws.
     */
    private void queryTodaysData() {
        // A call while a read is running returns without reading; only the running read's result
        // is applied.
        if (queryRunning) {
            return;
        }
        final String email = Common.getStringFromPreference(context, "EMAIL");
        // With no stored email nothing is read, and the values already held stay.
        if (email == null) {
            return;
        }

        // The background work uses the application context, not the fragment's.
        final Context appContext = context.getApplicationContext();
        // Cleared in onPostExecute. doInBackground catches RuntimeException and returns null, so
        // the flag is also cleared when the read throws one.
        queryRunning = true;

        new AsyncTask<Void, Void, TodaysData>() {
            @Override
            protected TodaysData doInBackground(Void... params) {
                TodaysData data = new TodaysData();
                try {
                    LKLumoKitMgr.getInstance().getLoggedInUserAndSetOwner();

                    Calendar startOfToday = Calendar.getInstance();
                    // Midnight in the device's time zone; the hourly slots below are read in the
                    // same zone.
                    startOfToday.set(Calendar.HOUR_OF_DAY, 0);
                    startOfToday.set(Calendar.MINUTE, 0);
                    startOfToday.set(Calendar.SECOND, 0);
                    startOfToday.set(Calendar.MILLISECOND, 0);
                    Date now = new Date();

                    List<LKDataSource.LKPeriodActivity> periodActs = LKDataSource.getInstance(appContext)
                            .getPeriodActivities(email, startOfToday.getTime(), now, LKDataSource.AggregationPeriod.BY_HOUR);

                    Calendar slot = Calendar.getInstance();
                    for (LKDataSource.LKPeriodActivity act : periodActs) {
                        // Slots with no time or from before midnight are skipped, so every hour
                        // index is 0..23.
                        if (act.slotTime == null || act.slotTime.before(startOfToday.getTime())) {
                            continue;
                        }
                        slot.setTime(act.slotTime);
                        int hour = slot.get(Calendar.HOUR_OF_DAY);
                        // Minutes are truncated per slot, e.g. 150 s adds 2 minutes; the day's
                        // total keeps the full seconds.
                        data.goodPostureMinutesPerHour[hour] += (int) (act.goodPostureSecs / 60);
                        data.goodPostureSecs += act.goodPostureSecs;
                        data.steps += act.steps;
                    }
                } catch (RuntimeException e) {
                    UILog.error("UI", "Dashboard: couldn't read today's data", e);
                    // null makes onPostExecute keep the values already shown.
                    return null;
                }

                try {
                    // A failure here keeps the activity data; postureGoalSecs stays 0 and the old
                    // goal is kept.
                    data.postureGoalSecs = LKGoalsManager.getInstance().getGoalForDay(new Date()).getPosture();
                } catch (RuntimeException e) {
                    // No owner yet (e.g. not logged in): the default goal stays.
                    UILog.error("UI", "Dashboard: couldn't read today's goal:", e.getMessage());
                }
                return data;
            }

            @Override
            protected void onPostExecute(TodaysData data) {
                // Cleared before the checks, so a later read can start even if the fragment has
                // gone.
                queryRunning = false;
                if (data == null || !isAdded() || timelineView == null) {
                    return;
                }

                // Copied into the existing array, which the hourly receiver also writes to.
                System.arraycopy(data.goodPostureMinutesPerHour, 0, goodPostureMinutesPerHour, 0, HOURS_PER_DAY);
                storedGoodPostureSecs = data.goodPostureSecs;
                storedSteps = data.steps;
                // A goal of 0 (not read) leaves the previous goal in place.
                if (data.postureGoalSecs > 0) {
                    postureGoalSecs = data.postureGoalSecs;
                }

                // The cells are rebuilt because they are made from goodPostureMinutesPerHour.
                buildTimeline();
                initView();
            }
        }.execute();
    }

    private static class TodaysData {
        /**
         * Filled on the background thread; read only in onPostExecute on the UI thread.
         */
        final int[] goodPostureMinutesPerHour = new int[HOURS_PER_DAY];
        long goodPostureSecs;
        long steps;
        int postureGoalSecs;
    }

    private void registerDataReceivers() {
        if (notificationMgr == null) {
            notificationMgr = LKNotificationMgr.getInstance(context);
        }

        // Each receiver is made and registered once, until unregisterDataReceivers nulls it.
        if (stepsReceiver == null) {
            stepsReceiver = new LKBroadcastReceiver(LKBroadcastEvent.LKNotificationType.DAILY_STEPS_UPDATED) {
                @Override
                public void onReceive(Context ctx, LKBroadcastEvent event) {
                    // The param must be a decimal number, as Long.parseLong requires.
                    long steps = Long.parseLong(event.getParam(LKBroadcastEvent.LKEventParamType.DAILY_STEPS));
                    // A 0 reading is treated as no data, as on the history tab.
                    if (steps != 0) {
                        liveSteps = steps;
                        initView();
                    }
                }
            };
            notificationMgr.registerReceiver(stepsReceiver);
        }

        if (dailyPostureReceiver == null) {
            dailyPostureReceiver = new LKBroadcastReceiver(LKBroadcastEvent.LKNotificationType.DAILY_POSTURE_SECS_UPDATED) {
                @Override
                public void onReceive(Context ctx, LKBroadcastEvent event) {
                    // Unlike steps, a 0 value is taken as a live value here.
                    liveGoodPostureSecs = Long.parseLong(event.getParam(LKBroadcastEvent.LKEventParamType.DAILY_POSTURE_SECONDS));
                    initView();
                }
            };
            notificationMgr.registerReceiver(dailyPostureReceiver);
        }

        if (hourlyPostureReceiver == null) {
            hourlyPostureReceiver = new LKBroadcastReceiver(LKBroadcastEvent.LKNotificationType.HOURLY_POSTURE_SECS_UPDATED) {
                @Override
                public void onReceive(Context ctx, LKBroadcastEvent event) {
                    long secs = Long.parseLong(event.getParam(LKBroadcastEvent.LKEventParamType.HOURLY_POSTURE_SECONDS));
                    // The value is booked to the hour of receipt and replaces that hour's minutes.
                    // E.g. 1830 s gives 30 minutes.
                    int hour = Util.getCurrentHour();
                    goodPostureMinutesPerHour[hour] = (int) (secs / 60);
                    updateHourCell(hour);
                }
            };
            notificationMgr.registerReceiver(hourlyPostureReceiver);
        }

        if (dataSyncOverReceiver == null) {
            dataSyncOverReceiver = new LKBroadcastReceiver(LKBroadcastEvent.LKNotificationType.DATA_SYNC_OVER) {
                @Override
                public void onReceive(Context ctx, LKBroadcastEvent event) {
                    // The database has changed, so today's data is read again.
                    queryTodaysData();
                }
            };
            notificationMgr.registerReceiver(dataSyncOverReceiver);
        }

        if (dataRecoveryOverReceiver == null) {
            dataRecoveryOverReceiver = new LKBroadcastReceiver(LKBroadcastEvent.LKNotificationType.DATA_RECOVERY_OVER) {
                @Override
                public void onReceive(Context ctx, LKBroadcastEvent event) {
                    queryTodaysData();
                }
            };
            notificationMgr.registerReceiver(dataRecoveryOverReceiver);
        }
    }

    /**
     * Receivers are nulled after unregistering, so the next resume registers fresh ones.
     */
    private void unregisterDataReceivers() {
        // Without a manager nothing was registered.
        if (notificationMgr == null) {
            return;
        }

        if (stepsReceiver != null) {
            notificationMgr.unregisterReceiver(stepsReceiver);
            stepsReceiver = null;
        }

        if (dailyPostureReceiver != null) {
            notificationMgr.unregisterReceiver(dailyPostureReceiver);
            dailyPostureReceiver = null;
        }

        if (hourlyPostureReceiver != null) {
            notificationMgr.unregisterReceiver(hourlyPostureReceiver);
            hourlyPostureReceiver = null;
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
}
