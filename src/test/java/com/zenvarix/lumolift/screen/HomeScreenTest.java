/*
 * Robolectric tests for the home screen's Dashboard and History tabs, its drawer header and the
 * staff console, driven by the simulated sensor that the base class keeps in sensor. Small helpers
 * read the screen. text reads a TextView by id. drawerHeader opens the drawer. row and expectedRow
 * render a History row as one pipe-joined string, so a whole row is compared at once.
 * currentHourCell finds the timeline circle for the present hour. Sensor data reaches the screens
 * only once the sensor's log is taken or a live command is sent, so the tests poll with await
 * before asserting. Switching tabs away and back makes a tab read its data again.
 */
package com.zenvarix.lumolift.screen;

import static com.zenvarix.lumokit.LKTestSupport.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.design.widget.NavigationView;
import android.support.design.widget.TabLayout;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.mikhaellopez.circularprogressbar.CircularProgressBar;
import com.zenvarix.lumokit.LKTestSupport;
import com.zenvarix.lumokit.core.LKLumoKitMgr;
import com.zenvarix.lumolift.HomeTestBase;
import com.zenvarix.lumolift.R;
import com.zenvarix.lumolift.screen.dashboard.GoodPostureMinutes;
import com.zenvarix.lumolift.screen.dashboard.TimelineCustomAdapter;
import com.zenvarix.lumolift.screen.dashboard.Util;
import com.zenvarix.lumolift.screen.history.HistoryFragment;
import com.zenvarix.lumolift.screen.history.HistoryItem;
import com.zenvarix.lumolift.screen.home.LiftActivity;
import com.zenvarix.lumolift.screen.settings.navigationDrawerMenu.ConsoleActivity;

import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;
import org.lucasr.twowayview.TwoWayView;

/** The home screen: its Dashboard and History tabs and its drawer. */
public class HomeScreenTest extends HomeTestBase {

    private static String text(LiftActivity home, int id) {
        View view = home.findViewById(id);
        // Gives null when the view is absent; the disconnect test relies on this to see that the
        // snackbar is gone.
        return view == null ? null : ((TextView) view).getText().toString();
    }

    private static View drawerHeader(LiftActivity home) {
        ((DrawerLayout) home.findViewById(R.id.drawer)).openDrawer(GravityCompat.START, false);
        idle();
        // Index 0 is the navigation view's first header view.
        return ((NavigationView) home.findViewById(R.id.navigation_view_header)).getHeaderView(0);
    }

    /** A History row as "week label|date|hours|minutes|steps". */
    private static String row(RecyclerView list, int position) {
        // Scrolling first makes the list bind a holder for the position;
        // findViewHolderForAdapterPosition returns null for rows that are not laid out.
        list.scrollToPosition(position);
        idle();
        View row = list.findViewHolderForAdapterPosition(position).itemView;
        StringBuilder texts = new StringBuilder();
        for (int id : new int[] {R.id.weekOfTV, R.id.dateTV, R.id.goodPostureHrs, R.id.goodPostureMin, R.id.totalSteps}) {
            // The week label comes first with no separator, so a row without a label starts with a
            // pipe, e.g. "|14|0|0|0".
            texts.append(id == R.id.weekOfTV ? "" : "|").append(((TextView) row.findViewById(id)).getText());
        }
        return texts.toString();
    }

    /** The row of {@code daysAgo}: the newest day of each week carries the week's label. */
    private static String expectedRow(int daysAgo, int hrs, int min, int steps) {
        Calendar day = Calendar.getInstance();
        day.add(Calendar.DATE, -daysAgo);
        // Only the two-digit day of the month is compared, e.g. the 5th gives "05".
        String date = String.format(Locale.US, "%02d", day.get(Calendar.DATE));
        // Weeks run Sunday to Saturday here. Today is the newest day of the current week, and
        // Saturday is the newest day of each earlier week, so only those rows carry a label.
        boolean newestOfWeek = daysAgo == 0 || day.get(Calendar.DAY_OF_WEEK) == Calendar.SATURDAY;
        // Moving to the Sunday of the same week gives the label's date. With a Sunday-first
        // default week, a Wednesday the 10th becomes Sunday the 7th.
        day.set(Calendar.DAY_OF_WEEK, Calendar.SUNDAY);
        // Rows that are not the newest in their week expect an empty label.
        String week = newestOfWeek ? "Week of " + new SimpleDateFormat("MM/dd/yy", Locale.US).format(day.getTime()) : "";
        return week + "|" + date + "|" + hrs + "|" + min + "|" + steps;
    }

    /** The timeline cell of the current hour (hour h sits at position h + 1, after the left padding). */
    private static CircularProgressBar currentHourCell(LiftActivity home) {
        TwoWayView timeline = (TwoWayView) home.findViewById(R.id.timelineView);
        // Only visible cells are children, so the adapter position is shifted by the first visible
        // position, and the +1 skips the leading padding cell. For example, at hour 14 with
        // position 3 first visible, the cell is child 14 + 1 - 3 = 12.
        return (CircularProgressBar) timeline.getChildAt(Util.getCurrentHour() + 1 - timeline.getFirstVisiblePosition())
                .findViewById(R.id.circularProgressBar);
    }

    @Test
    public void dashboardShowsTodaysPostureAndStepsAsTheSensorCountsThem() throws Exception {
        LiftActivity home = startHome(newEmail("lumo.test"));
        // Before any sensor data arrives, the Dashboard shows no good posture.
        assertEquals("0 hrs 0 min", text(home, R.id.tvGoodPosture));

        LKTestSupport.awaitDataSync();
        // The two numbers are 300 steps and 1200 seconds, which is 20 minutes; the later asserts
        // expect exactly these.
        sensor.recordActivity(300, 1200);       // worn for a while: its log goes to the phone's database
        // The wait ends once the sensor has no unacknowledged activity slots left.
        await(() -> sensor.unackedActivitySlots() == 0 ? true : null);
        TabLayout tabs = (TabLayout) home.findViewById(R.id.tabs);
        tabs.getTabAt(0).select();
        tabs.getTabAt(1).select();              // back on the Dashboard, today's hours are read again
        // The arc is filled asynchronously, so the test waits for nonzero progress before
        // comparing the exact value.
        await(() -> currentHourCell(home).getProgress() > 0 ? true : null);
        assertEquals(66.7, currentHourCell(home).getProgress(), 0.1);    // 20 of 30 minutes
        // The filled arc must use the dashboard colour resource.
        assertEquals(ContextCompat.getColor(home, R.color.colorCPBDashboard), currentHourCell(home).getColor());

        LKLumoKitMgr.getInstance().getSensorMgr().getConnectedSensor().sendGetLiveCmd();   // LumoKit's once-a-minute request
        // The live reply updates the totals: the 1200 recorded seconds read as 0 hrs 20 min, next
        // to the 300 steps.
        await(() -> text(home, R.id.tvGoodPosture).equals("0 hrs 20 min") ? true : null);
        assertEquals("300 steps", text(home, R.id.tvSteps));

        // The feedback button toggles between its off and on labels, and starts or ends a feedback
        // session on the sensor.
        Button feedback = (Button) home.findViewById(R.id.btnPostureFeedback);
        assertEquals(home.getString(R.string.str_posture_feedback_off), feedback.getText().toString());
        feedback.performClick();
        idle();
        assertEquals(home.getString(R.string.str_posture_feedback_on), feedback.getText().toString());
        // A running session leaves time remaining on the sensor; the second click must bring that
        // time back to zero.
        assertTrue(sensor.feedbackSessionLeft() > 0);
        feedback.performClick();
        idle();
        assertEquals(0, sensor.feedbackSessionLeft());
    }

    @Test
    public void aTimelineCellReusedForAComingHourShowsNoArc() {
        // The adapter is built directly with two items: hour 0 with 15 good minutes, and the hour
        // after the current one with none.
        TimelineCustomAdapter timeline = new TimelineCustomAdapter(app, Arrays.asList(
                new GoodPostureMinutes(0, 15, TimelineCustomAdapter.TYPE_NORMAL),
                new GoodPostureMinutes(Util.getCurrentHour() + 1, 0, TimelineCustomAdapter.TYPE_NORMAL)), 1080);
        timeline.setNumOfCellsToFillScreenWidth(7);
        // A null convertView inflates a fresh cell. The later call passes this cell back, as a
        // scrolling list would when it reuses the cell.
        View cell = timeline.getView(0, null, null);
        CircularProgressBar arc = (CircularProgressBar) cell.findViewById(R.id.circularProgressBar);
        // Idling lets any posted progress update finish before the arc is read.
        idle();
        assertEquals(50, arc.getProgress(), 0.1);           // 15 of 30 minutes at midnight
        timeline.getView(1, cell, null);                    // scrolled on, the cell shows the next hour
        idle();
        // The reused cell must drop the arc of the hour it showed before, because a coming hour
        // has no progress.
        assertEquals(0, arc.getProgress(), 0);
    }

    @Test
    public void historyListsThePastDaysByWeekWithTodayFollowingTheSensor() throws Exception {
        LiftActivity home = startHome(newEmail("lumo.test"));
        LKTestSupport.awaitDataSync();
        sensor.recordActivity(7, 900, 4500);    // worn a week ago, away from the phone
        // For today the sensor logs 120 steps and 600 seconds, expected as 0 h 10 min. The day a
        // week ago has 900 steps and 4500 seconds, expected as 1 h 15 min.
        sensor.recordActivity(120, 600);
        await(() -> sensor.unackedActivitySlots() == 0 ? true : null);

        ((TabLayout) home.findViewById(R.id.tabs)).getTabAt(0).select();
        RecyclerView list = (RecyclerView) home.findViewById(R.id.historyView);
        // There are eight rows: today plus the seven days back to the day logged a week ago.
        await(() -> list.getAdapter().getItemCount() == 8 ? true : null);
        // A row's position equals its number of days ago, newest first.
        assertEquals(expectedRow(7, 1, 15, 900), row(list, 7));
        // The days in between carry no data and show zeros; any Saturday among them still carries
        // its week's label.
        for (int daysAgo = 6; daysAgo > 0; daysAgo--) assertEquals(expectedRow(daysAgo, 0, 0, 0), row(list, daysAgo));

        LKLumoKitMgr.getInstance().getSensorMgr().getConnectedSensor().sendGetLiveCmd();   // LumoKit's once-a-minute request
        // Today's row changes only after the live reply, so the whole row is polled until it
        // matches.
        await(() -> row(list, 0).equals(expectedRow(0, 0, 10, 120)) ? true : null);
    }

    @Test
    public void historyShownIsRefilledOnTheUiThread() throws Exception {
        LiftActivity home = startHome(newEmail("lumo.test"));
        LKTestSupport.awaitDataSync();
        TabLayout tabs = (TabLayout) home.findViewById(R.id.tabs);
        tabs.getTabAt(0).select();
        RecyclerView list = (RecyclerView) home.findViewById(R.id.historyView);
        // With no days logged, the list holds only today's row.
        await(() -> list.getAdapter().getItemCount() == 1 ? true : null);
        List<Thread> clearedOn = new CopyOnWriteArrayList<>();             // the shown rows, watched
        // historyItemList is static, so it is set on null. The replacement list records the thread
        // of every clear call, and its synchronized wrapper lets the list be used from any thread.
        Field rows = HistoryFragment.class.getDeclaredField("historyItemList");
        rows.setAccessible(true);
        rows.set(null, Collections.synchronizedList(new ArrayList<HistoryItem>() {
            @Override public void clear() { clearedOn.add(Thread.currentThread()); super.clear(); }
        }));

        tabs.getTabAt(1).select();
        tabs.getTabAt(0).select();              // back on History, the rows are read again
        // The test first waits for at least one clear, then for the refill to bring the list back
        // to one row.
        await(() -> clearedOn.isEmpty() ? null : true);
        await(() -> list.getAdapter().getItemCount() == 1 ? true : null);
        // Collecting the threads in a set collapses repeats. A single clear made on any thread
        // other than the main looper's makes the set differ from the singleton.
        assertEquals(Collections.singleton(Looper.getMainLooper().getThread()), new HashSet<>(clearedOn));
    }

    @Test
    public void drawerHeaderShowsTheSensorAndADisconnectUntilItIsBack() throws Exception {
        LiftActivity home = startHome(newEmail("lumo.test"));
        View header = drawerHeader(home);
        assertEquals(home.getString(R.string.str_connected), ((TextView) header.findViewById(R.id.tvConnected)).getText());
        assertEquals(" 50%", ((TextView) header.findViewById(R.id.tvBattery)).getText());
        // Even so, the console link is laid out, only invisible.
        assertEquals(View.INVISIBLE, home.findViewById(R.id.tvConsole).getVisibility());   // not a staff address

        // Once the sensor is out of range and the looper has idled, the snackbar, the hidden
        // feedback button and the connecting label must all appear together.
        sensor.leaveRange();
        idle();
        assertEquals(home.getString(R.string.str_lumo_lift_disconnected), text(home, R.id.snackbar_text));
        assertEquals(View.INVISIBLE, home.findViewById(R.id.btnPostureFeedback).getVisibility());
        assertEquals(home.getString(R.string.str_connecting_sensor), ((TextView) header.findViewById(R.id.tvConnected)).getText());

        sensor.returnToRange();
        // text gives null once the snackbar view is gone, which ends the wait.
        await(() -> text(home, R.id.snackbar_text) == null ? true : null);
        assertEquals(home.getString(R.string.str_connected), ((TextView) header.findViewById(R.id.tvConnected)).getText());
        // The feedback button shows again once the sensor is connected.
        assertEquals(View.VISIBLE, home.findViewById(R.id.btnPostureFeedback).getVisibility());
    }

    @Test
    public void consoleIsForStaffAndShowsTheSensorsMessagesAndSendsRawCommands() throws Exception {
        // An address at the staff domain makes the console link visible, unlike the address used
        // in the other tests.
        LiftActivity home = startHome(newEmail("zenvarix.com"));
        assertEquals("1.0(1)", text(home, R.id.tvAppVersion));
        home.findViewById(R.id.tvConsole).performClick();
        ConsoleActivity console = next(home, ConsoleActivity.class);
        TextView log = (TextView) console.findViewById(R.id.console_label);
        await(() -> log.getText().toString().contains("rx") ? true : null);     // refreshed every second

        EditText command = (EditText) console.findViewById(R.id.cmd_field);
        command.setText("ECHO hello");
        // The send button is found as the second child of the command field's parent, not by id.
        View send = ((ViewGroup) command.getParent()).getChildAt(1);
        send.performClick();
        // The ECHO reply is logged as JSON with the echoed text under the str key.
        await(() -> log.getText().toString().contains("\"str\":\"hello\"") ? true : null);
        // APP_LOG sends the app log by mail. The started activity carries the mail intent in
        // EXTRA_INTENT, and its first recipient is checked.
        command.setText("APP_LOG");
        send.performClick();
        Intent mail = shadowOf(console).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("devteam@mail.example", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
    }
}
