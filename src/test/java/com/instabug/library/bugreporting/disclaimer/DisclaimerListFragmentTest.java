/*
 * Checks that the disclaimer list fragment, hosted in its activity under Robolectric, shows the
 * current bug's state as key and value rows, and that tapping the log row replaces the list with a
 * details fragment for that key. Setup stores a user email, writes one log line and starts a new
 * bug, all before the host activity is built and set up. The tests then read the rows straight
 * from the list's adapter.
 */
package com.instabug.library.bugreporting.disclaimer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Build;
import android.os.Looper;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.instabug.library.InstabugActivity;
import com.instabug.library.R;
import com.instabug.library.bugreporting.BugReportingManager;
import com.instabug.library.settings.InstabugSettings;
import com.instabug.library.util.InstabugSDKLogger;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.HashMap;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class DisclaimerListFragmentTest {
    private InstabugActivity host;
    private ListView list;

    @Before
    public void openList() {
        InstabugSettings.getInstance().setUserEmail("ann@example.com");
        // The details test later expects this tag and message joined by a colon and a space.
        InstabugSDKLogger.d("Checkout", "payment sheet opened");
        BugReportingManager.getInstance().startNewBug(RuntimeEnvironment.getApplication());
        // setup() drives the activity through create, start and resume, so the fragment's views
        // exist when the list is looked up.
        host = Robolectric.buildActivity(InstabugActivity.class, InstabugActivity.intent(
            RuntimeEnvironment.getApplication(), DisclaimerListFragment.newInstance())).setup().get();
        list = (ListView) host.findViewById(R.id.instabug_disclaimer_list);
    }

    @Test
    public void listsTheBugStateAsRows() {
        Map<String, String> rows = new HashMap<>();
        ListAdapter adapter = list.getAdapter();
        // Each row is built through the adapter's getView with no recycled view, so rows off
        // screen are read as well.
        for (int i = 0; i < adapter.getCount(); i++) {
            View row = adapter.getView(i, null, list);
            rows.put(((TextView) row.findViewById(R.id.tvKey)).getText().toString(),
                ((TextView) row.findViewById(R.id.tvValue)).getText().toString());
        }
        assertEquals("ann@example.com", rows.get("EMAIL"));
        assertEquals(Build.MANUFACTURER + " " + Build.MODEL, rows.get("DEVICE"));
        // The log row's value is expected to be empty; the log text itself is checked on the
        // details screen in the next test.
        assertEquals("", rows.get("INSTABUG LOG"));
        // Setup sets no user attributes, and the test expects no row for them at all, not an empty
        // one.
        assertFalse(rows.containsKey("USER ATTRIBUTES"));
    }

    @Test
    public void aClickableRowOpensItsDetails() {
        int row = 0;
        while (!"INSTABUG LOG".equals(((Disclaimer) list.getAdapter().getItem(row)).getKey())) row++;
        list.performItemClick(list.getAdapter().getView(row, null, list), row, row);
        // Idling the main looper runs work posted by the click, such as the fragment change,
        // before the checks.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(host.getSupportFragmentManager().findFragmentById(R.id.instabug_fragment_container)
            instanceof DisclaimerDetailsFragment);
        assertEquals("INSTABUG LOG", ((TextView) host.findViewById(R.id.instabug_fragment_title)).getText().toString());
        String details = ((TextView) host.findViewById(R.id.instabug_disclaimer_details)).getText().toString();
        assertTrue(details, details.contains("Checkout: payment sheet opened"));
    }
}
