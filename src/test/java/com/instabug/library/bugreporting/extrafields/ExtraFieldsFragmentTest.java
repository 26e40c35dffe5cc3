/*
 * Checks the form that shows one text input per configured extra field of a bug report, refuses to
 * send while a required field is empty, and otherwise appends the filled fields to the bug's
 * description and submits the bug. Setup configures three fields, only the first of them required,
 * starts a new bug with a description, and only then builds the host activity. The helpers read
 * inputs by position and press the toolbar's right button, then idle the main looper so the work
 * that follows runs before the checks.
 */
package com.instabug.library.bugreporting.extrafields;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.instabug.library.InstabugActivity;
import com.instabug.library.R;
import com.instabug.library.bugreporting.BugReportingManager;
import com.instabug.library.bugreporting.model.Bug;
import com.instabug.library.bugreporting.model.ExtraField;
import com.instabug.library.bugreporting.ui.PostSubmitFragment;
import com.instabug.library.settings.InstabugSettings;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ExtraFieldsFragmentTest {
    private Bug bug;
    private InstabugActivity host;

    @Before
    public void openForm() {
        // Steps is the only field created with true, and the empty-field test expects the "Steps
        // is required" toast for it.
        InstabugSettings.getInstance().setBugReportingCategories(Arrays.asList(
            new ExtraField("Steps", true), new ExtraField("Actual", false), new ExtraField("Expected", false)));
        // With crash logs off and the success screen on, a send should lead to the post-submit
        // screen; the last test changes both before it sends.
        InstabugSettings.getInstance().setCrashLogEnabled(false);
        InstabugSettings.getInstance().setSuccessScreenEnabled(true);
        bug = BugReportingManager.getInstance().startNewBug(RuntimeEnvironment.getApplication());
        bug.setDescription("App froze");
        host = Robolectric.buildActivity(InstabugActivity.class, InstabugActivity.intent(
            RuntimeEnvironment.getApplication(), ExtraFieldsFragment.newInstance("Details"))).setup().get();
    }

    private EditText field(int i) {
        // Inputs are taken to be the layout's direct children, in the order the fields were
        // configured.
        return (EditText) ((LinearLayout) host.findViewById(R.id.linearLayout)).getChildAt(i);
    }

    private void send() {
        host.findViewById(R.id.instabug_btn_toolbar_right).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void showsOneInputPerExtraField() {
        assertEquals("Details", ((TextView) host.findViewById(R.id.instabug_fragment_title)).getText().toString());
        assertEquals(3, ((LinearLayout) host.findViewById(R.id.linearLayout)).getChildCount());
        assertEquals("Steps", field(0).getHint().toString());
        assertEquals("Expected", field(2).getHint().toString());
    }

    @Test
    public void emptyRequiredFieldShowsItsErrorAndSendsNothing() {
        // The check is against the count taken before sending, not a fixed number, because the
        // manager is a shared singleton that earlier tests may have submitted to.
        int sent = BugReportingManager.getInstance().getSubmittedBugs().size();
        field(1).setText("crash");
        send();
        assertEquals("Steps is required", ShadowToast.getTextOfLatestToast());
        assertEquals(sent, BugReportingManager.getInstance().getSubmittedBugs().size());
        // A refused send is expected to leave the description exactly as it was.
        assertEquals("App froze", bug.getDescription());
    }

    @Test
    public void filledFieldsGoIntoTheDescriptionOfTheSubmittedBug() {
        field(0).setText("tap save");
        field(1).setText("crash");
        send();
        List<Bug> sent = BugReportingManager.getInstance().getSubmittedBugs();
        assertEquals(bug, sent.get(sent.size() - 1));
        // Expected result: the original description, then each filled field's name with a colon
        // and its text, each on its own line; the empty Expected field adds nothing.
        assertEquals("App froze\nSteps:\ntap save\nActual:\ncrash", bug.getDescription());
        assertTrue(host.getSupportFragmentManager().findFragmentById(R.id.instabug_fragment_container)
            instanceof PostSubmitFragment);
    }

    @Test
    public void withTheSuccessScreenOffSendingClosesTheForm() {
        // These are changed after the form is built; the test expects this send to use the new
        // values and close the form without a success screen.
        InstabugSettings.getInstance().setCrashLogEnabled(true);
        InstabugSettings.getInstance().setSuccessScreenEnabled(false);
        field(0).setText("tap save");
        send();
        assertTrue(host.isFinishing());
    }
}
