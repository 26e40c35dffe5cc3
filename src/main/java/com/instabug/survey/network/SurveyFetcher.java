/*
 * Requests surveys through a network service and reports the outcome to the Listener given at
 * construction. fetch returns without a request unless features were fetched before, a check
 * passes and more than 10000 ms have passed. On success the JSONArray is parsed into a list for
 * onSurveysFetched, and both parse errors and request failures go to onFetchFailed.
 */
package com.instabug.survey.network;

import android.content.Context;

import com.instabug.library.core.InstabugCore;
import com.instabug.library.network.Request;
import com.instabug.survey.b.c;

import java.io.IOException;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

public class SurveyFetcher {

    private Listener listener;

    public SurveyFetcher(final Listener listener) {
        this.listener = listener;
    }

    public void fetch(final Context context) throws
            IOException, JSONException {

        // None of the early returns calls the listener, so a skipped fetch is silent to the
        // caller.
        if (!isFeaturesFetched()) {
            return;
        }

        // skip unless enabled and the last fetch is more than 10 seconds old
        if (!com.instabug.survey.c.a.a() || System.currentTimeMillis() - c.d() <= 10000L) {
            return;
        }

        com.instabug.survey.network.service.a.a().a(context, new Request.Callbacks() {
            @Override
            public void onSucceeded(Object response) {
                handleResponse((JSONArray) response);
            }

            @Override
            public void onFailed(Object error) {
                handleError((Throwable) error);
            }

            public void handleResponse(JSONArray response) {
                try {
                    // The current time is passed on before parsing, so this step happens even for
                    // a response that then fails to parse.
                    c.a(System.currentTimeMillis());
                    List<com.instabug.survey.a.c> surveys = com.instabug.survey.a.c.a(response);
                    listener.onSurveysFetched(surveys);
                } catch (JSONException e) {
                    listener.onFetchFailed(e);
                }
            }

            public void handleError(Throwable error) {
                listener.onFetchFailed(error);
            }
        });
    }

    private boolean isFeaturesFetched() {
        return InstabugCore.isFeaturesFetchedBefore();
    }

    /**
     * Each callback from the request leads to exactly one of these two methods being called.
     */
    public interface Listener {
        void onSurveysFetched(List<com.instabug.survey.a.c> surveyList);
        void onFetchFailed(Throwable error);
    }
}
