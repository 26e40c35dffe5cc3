/*
 * Runs the two activity-data cloud calls, a filtered download and an upload, without blocking the
 * caller's thread. Each public method wraps a private worker in an AsyncTask. The task's
 * doInBackground makes the blocking HTTP call through LKCloudUtil, and its onPostExecute passes
 * the finished response to the caller's handler on the main thread. Each worker creates its
 * response object before connecting, so that object is what comes back even when no connection is
 * obtained.
 */
package com.zenvarix.lumokit.cloud.v2;

import android.os.AsyncTask;

import com.zenvarix.lumokit.cloud.v2.request.LKActivityUploadRequest;
import com.zenvarix.lumokit.cloud.v2.response.LKActivityResponse;
import com.zenvarix.lumokit.cloud.v2.response.LKNetworkResponseStatus;
import com.zenvarix.lumokit.cloud.v2.response.LKResponse;
import com.zenvarix.lumokit.util.LKCloudUtil;

import java.net.HttpURLConnection;

import org.json.JSONException;
import org.json.JSONObject;

public class LKCloudActivity {

    /**
     * Returns at once and delivers the result later through handler, so handler must be non-null
     * because onPostExecute calls it without a check.
     */
    public void dataRecovery(
            final String uuid,
            final String token,
            final String email,
            final Integer start_time_local,
            final Integer end_time_local,
            final Integer limit,
            final Integer start,
            final LKActivityResponseHandler handler
    ) {
        AsyncTask<Void, Void, LKActivityResponse> activityTask = new AsyncTask<Void, Void, LKActivityResponse>() {
            @Override
            protected LKActivityResponse doInBackground(Void... params) {
                return dataRecoveryResponse(uuid, token, email, start_time_local, end_time_local, limit, start);
            }

            @Override
            protected void onPostExecute(LKActivityResponse resp) {
                handler.handle(resp);
            }
        };

        activityTask.execute();
    }


    /**
     * Blocking worker, run only from doInBackground. start_time_local and end_time_local are
     * dereferenced with toString, so either being null throws. limit and start go through %s, so a
     * null one is formatted as the text "null".
     */
    private LKActivityResponse dataRecoveryResponse(
            final String uuid,
            final String token,
            final String email,
            final Integer start_time_local,
            final Integer end_time_local,
            final Integer limit,
            final Integer start
    ) {
        LKActivityResponse resp = new LKActivityResponse();

        String query = String.format("start_time_local=%s&end_time_local=%s&email=%s&limit=%s&&start=%s", start_time_local.toString(), end_time_local.toString(), email, limit, start);

        HttpURLConnection con = LKCloudUtil.getRequest(uuid, token, "/api/v1/download-act", query, resp);
        // With no connection there is no body to read, so resp is returned in whatever state
        // getRequest left it.
        if (con == null) {
            return resp;
        } else {
            // Activity downloads use their own parser, processResponseForActs, instead of the
            // generic processResponse.
            return LKCloudUtil.processResponseForActs(resp, con);
        }
    }


    public void dataUpload(
            final String uuid,
            final String token,
            final LKActivityUploadRequest activityUploadRequest,
            final LKResponse.LKResponseHandler handler
    ) {
        AsyncTask<Void, Void, LKResponse> activityTask = new AsyncTask<Void, Void, LKResponse>() {
            @Override
            protected LKResponse doInBackground(Void... params) {
                return dataUploadResponse(uuid, token, activityUploadRequest);
            }

            @Override
            protected void onPostExecute(LKResponse resp) {
                handler.handle(resp);
            }
        };

        activityTask.execute();
    }

    /**
     * The request is serialized before any network work, so a serialization failure costs no round
     * trip.
     */
    private LKResponse dataUploadResponse(
            final String uuid,
            final String token,
            final LKActivityUploadRequest activityUploadRequest
    ) {
        LKResponse resp = new LKResponse();

        JSONObject params = null;
        try {
            params = activityUploadRequest.toJSONObject();
        } catch (JSONException e) {
            // A JSONException is reported as CLIENT_ERROR and the method returns without
            // contacting the server.
            resp.setStatus(LKNetworkResponseStatus.CLIENT_ERROR);
            return resp;
        }

        // The POST has no query string; the serialized request is the whole body.
        HttpURLConnection con = LKCloudUtil.postRequest(uuid, token, "/api/v1/upload-activity", null, params, resp);
        if (con == null) {
            return resp;
        } else {
            return LKCloudUtil.processResponse(resp, con);
        }
    }


    /**
     * Called once per dataRecovery call, on the main thread, with the filled LKActivityResponse.
     */
    public interface LKActivityResponseHandler {
        void handle(LKActivityResponse resp);
    }

}
