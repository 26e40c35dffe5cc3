package com.zenvarix.lumokit;

import android.os.AsyncTask;
import android.os.Looper;

import com.google.gson.Gson;
import com.zenvarix.lumokit.cloud.LKActivityDownloadResponse.ActivityRecord;
import com.zenvarix.lumokit.cloud.LKLoginResponse;
import com.zenvarix.lumokit.core.LKCommonConstants;
import com.zenvarix.lumokit.core.LKLumoKitMgr;
import com.zenvarix.lumokit.core.LKSensor;
import com.zenvarix.lumokit.core.SensorTestBase;
import com.zenvarix.lumokit.db.LKAggregateDBManager;
import com.zenvarix.lumokit.util.LKUtil;

import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Consumer;
import java.util.function.Supplier;

import static org.robolectric.Shadows.shadowOf;

/** Shared setup: the SDK is joined through LKLumoKitMgr as the app does. */
public final class LKTestSupport {

    /** Joins the SDK; the first join of a test first clears what earlier tests left (SensorTestBase.resetSingletons). */
    public static LKLumoKitMgr init() {
        // Each new test gets a new Application, so a context differing from it means the
        // singletons still hold the last test's state.
        if (LKLumoKitMgr.getInstance().getContext() != RuntimeEnvironment.getApplication()) {
            try {
                SensorTestBase.resetSingletons();
            } catch (Exception e) {
                // Rethrown unchecked so callers need no throws clause and the test fails at setup.
                throw new AssertionError(e);
            }
        }
        return LKLumoKitMgr.getInstance().init(RuntimeEnvironment.getApplication(),
                LKCommonConstants.ApplicationId.LUMO_LIFT, LKCommonConstants.LKPlatform.LUMO_LIFT, "test");
    }

    /** Sets a new owner as a login answered with {"records":[]} does; returns the email. */
    public static String login() {
        // nanoTime keeps each email unused by earlier tests against the same cloud.
        String email = "user" + System.nanoTime() + "@lumo.test";
        LKLoginResponse login = new LKLoginResponse();
        login.setRecords(new ArrayList<LKLoginResponse.Record>());
        init().setOwner(email, "pw", login, null);
        return email;
    }

    /** A local wall-clock time ("yyyy-MM-dd HH:mm") in the device time zone. */
    public static Date local(String ymdHm) {
        try {
            return LKUtil.dateFromLocalDateStr("yyyy-MM-dd HH:mm", ymdHm);
        } catch (ParseException e) {
            throw new IllegalArgumentException(e);
        }
    }

    public static long tlocal(String ymdHm) {
        // The local wall-clock time as seconds in the current time zone.
        return LKUtil.getTLocalSecsInCurrTimeZone(local(ymdHm));
    }

    /** A CACT record as LKSensor.handleCact builds it (parseCact's format, then Gson). */
    public static ActivityRecord act(long t, long tlocal, String act, int pct) {
        return new Gson().fromJson(LKUtil.format(LKSensor.SHORT_ACT_FORMAT, t, tlocal, 300, act, pct),
                ActivityRecord.class);
    }

    /**
     * Waits for the SDK's background work. Cloud calls run on AsyncTask threads and hand their
     * answer over in onPostExecute, which Robolectric's PAUSED main looper runs only when idled:
     * so this idles it until {@code result} gives a non-null value, for 20 s at most.
     */
    public static <T> T await(Supplier<T> result) {
        long deadline = System.currentTimeMillis() + 20_000;
        while (true) {
            // Idled before each check so answers already posted to the main looper are delivered.
            shadowOf(Looper.getMainLooper()).idle();
            T value = result.get();
            if (value != null) return value;
            // A missing answer fails the test here instead of hanging it.
            if (System.currentTimeMillis() > deadline) throw new AssertionError("no answer within 20 s");
            try {
                // The short sleep gives the AsyncTask threads time to post between idles.
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /**
     * Waits until the owner's data sync that a login starts has ended: the SDK drops the
     * activity pages a sensor sends meanwhile. Each step hands on to the next before it ends
     * (its queue, a cloud call, the answer on the main looper), so the sync is over when, with
     * its queue and the cloud calls idle, the answers handed over leave its flag down.
     */
    public static void awaitDataSync() throws Exception {
        LKAggregateDBManager sync = LKLumoKitMgr.getInstance().getAggregateDBManager();
        // Read by reflection: renaming the private field dataRecoveryQueue breaks this helper.
        Field field = LKAggregateDBManager.class.getDeclaredField("dataRecoveryQueue");
        field.setAccessible(true);
        ThreadPoolExecutor queue = (ThreadPoolExecutor) field.get(sync), cloud = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
        // The 50 rounds bound a sync that keeps handing on work; it then fails instead of looping.
        for (int step = 0; step < 50; step++) {
            // The order matters: drain both executors, then deliver their answers, then read the
            // flag. Reading it earlier could see it down while an answer is still queued.
            SensorTestBase.awaitIdle(queue, cloud);
            shadowOf(Looper.getMainLooper()).idle();
            if (!sync.isDataSyncInProgress()) return;
        }
        throw new AssertionError("the data sync did not end");
    }

    /** Makes a handler call, e.g. {@code r = answer(h -> cloud.loginUser(e, p, h::accept))}, and waits for its answer. */
    public static <T> T answer(Consumer<Consumer<T>> call) {
        AtomicReference<T> answer = new AtomicReference<>();
        // The handler only stores the answer; a call that answers with null is never seen and
        // times out after 20 s.
        call.accept(answer::set);
        return await(answer::get);
    }

    private LKTestSupport() {
    }
}
