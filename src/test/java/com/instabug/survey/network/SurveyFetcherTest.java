/*
 * Checks that SurveyFetcher reads surveys from the file a.source gives, passes them to its
 * listener, reports failures to the same listener, and does not fetch while the time the test
 * passes to c.a is recent. Listener results go into a blocking queue, so the tests can wait for
 * asynchronous delivery with a timeout. Before each test, features are marked as fetched, surveys
 * are enabled and the source file is deleted.
 */
package com.instabug.survey.network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.instabug.library.Feature;
import com.instabug.library.FeatureManager;
import com.instabug.library.core.InstabugCore;
import com.instabug.survey.b.c;
import com.instabug.survey.network.service.a;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class SurveyFetcherTest {
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Holds whatever the listener received, either the survey list or the Throwable, in arrival
     * order.
     */
    private final LinkedBlockingQueue<Object> results = new LinkedBlockingQueue<>();
    private final SurveyFetcher fetcher = new SurveyFetcher(new SurveyFetcher.Listener() {
        @Override
        public void onSurveysFetched(List<com.instabug.survey.a.c> surveys) {
            results.add(surveys);
        }

        @Override
        public void onFetchFailed(Throwable error) {
            results.add(error);
        }
    });

    @Before
    public void enableSurveys() {
        InstabugCore.setFeaturesFetched(true);
        FeatureManager.getInstance().setFeatureState(Feature.SURVEYS, Feature.State.ENABLED);
        a.source(context).delete();
    }

    @Test
    public void fetchesOnlyAfterTheIntervalAndHandsOnTheSurveys() throws Exception {
        try (FileOutputStream out = new FileOutputStream(a.source(context))) {
            out.write(("[{\"id\":7,\"title\":\"Your visit\",\"questions\":"
                + "[{\"title\":\"Rate us\",\"type\":1,\"options\":[\"good\",\"bad\"]}]}]").getBytes("UTF-8"));
        }
        // Five seconds back is expected to fall inside the interval, so no result should arrive
        // within half a second and c.d should still return the same value.
        long recent = System.currentTimeMillis() - 5000;
        c.a(recent);
        fetcher.fetch(context);
        assertNull(results.poll(500, TimeUnit.MILLISECONDS));
        assertEquals(recent, c.d());

        // Just over ten seconds back is expected to fall outside the interval, so this fetch
        // should run and deliver the file's one survey.
        c.a(System.currentTimeMillis() - 10001);
        fetcher.fetch(context);
        @SuppressWarnings("unchecked")
        List<com.instabug.survey.a.c> surveys = (List<com.instabug.survey.a.c>) results.poll(5, TimeUnit.SECONDS);
        assertEquals(7, surveys.get(0).getId());
        assertEquals("Your visit", surveys.get(0).getTitle());
        assertEquals("bad", surveys.get(0).getQuestions().get(0).getOptions().get(1));
        // After a successful fetch, c.d is expected to return a time within five seconds of now.
        assertTrue(System.currentTimeMillis() - c.d() < 5000);
    }

    @Test
    public void aFailedFetchReachesTheListener() throws Exception {
        // Passing zero is expected to let the fetch run; because setup deleted the file, the
        // listener should get a FileNotFoundException.
        c.a(0);
        fetcher.fetch(context);
        assertTrue(results.poll(5, TimeUnit.SECONDS) instanceof FileNotFoundException);
    }
}
