// Bug-reporting SDK stand-in: holds the bug being reported (the live object the screens edit) and
// the bugs submitted so far. There is no server: submitBug puts the bug into the submitted list
// and ends the current report.
package com.instabug.library.bugreporting;

import android.content.Context;

import com.instabug.library.bugreporting.model.Bug;
import com.instabug.library.model.State;
import com.instabug.library.util.InstabugSDKLogger;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class BugReportingManager {
    private static final BugReportingManager INSTANCE = new BugReportingManager();
    private final List<Bug> submitted = new ArrayList<>();
    private Bug bug;

    public static BugReportingManager getInstance() {
        return INSTANCE;
    }

    /** The bug being reported, or null when no report is open. */
    public synchronized Bug getBug() {
        return bug;
    }

    /** Opens a new report with the state of the app and device taken now. */
    public synchronized Bug startNewBug(Context context) {
        bug = new Bug(State.collect(context));
        return bug;
    }

    /** Sends the current bug as it is now; the next report starts with startNewBug. */
    public synchronized void submitBug(Context context) {
        if (bug == null) return;
        submitted.add(bug);
        InstabugSDKLogger.d(this, "bug submitted from " + context.getPackageName());
        bug = null;
    }

    public synchronized List<Bug> getSubmittedBugs() {
        return Collections.unmodifiableList(new ArrayList<>(submitted));
    }
}
