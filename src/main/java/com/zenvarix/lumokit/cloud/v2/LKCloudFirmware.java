/*
 * Asks the cloud for base or plugin firmware for a given revision and hands the result back
 * asynchronously. Each public method starts an AsyncTask that runs the matching private worker in
 * the background and passes its LKFirmwareResponse to the handler in onPostExecute. Both workers
 * build the same query shape and both parse with processResponseForFirmware; they differ only in
 * the endpoint path.
 */
package com.zenvarix.lumokit.cloud.v2;

import android.os.AsyncTask;

import com.zenvarix.lumokit.cloud.v2.response.LKFirmwareResponse;
import com.zenvarix.lumokit.util.LKCloudUtil;

import java.net.HttpURLConnection;
import java.util.UUID;

public class LKCloudFirmware {

    /**
     * Receives the firmware result on the main thread once the background request finishes.
     */
    public interface LKFirmwareResponseHandler {
        void handle(LKFirmwareResponse resp);
    }


    /**
     * Returns immediately; the outcome arrives only through handler.
     */
    public void checkAndDownloadBaseFirmware(
            final String uuid,
            final String token,
            final String baseFirmwareRevisionNumber,
            final LKFirmwareResponseHandler handler
    ) {
        AsyncTask<Void, Void, LKFirmwareResponse> firmwareTask = new AsyncTask<Void, Void, LKFirmwareResponse>() {
            @Override
            protected LKFirmwareResponse doInBackground(Void... params) {
                return checkAndDownloadBaseFirmwareResponse(uuid, token, baseFirmwareRevisionNumber);
            }

            @Override
            protected void onPostExecute(LKFirmwareResponse resp) {
                handler.handle(resp);
            }
        };

        firmwareTask.execute();
    }

    private LKFirmwareResponse checkAndDownloadBaseFirmwareResponse (
            final String uuid,
            final String token,
            final String baseFirmwareRevisionNumber
    ) {
        LKFirmwareResponse resp = new LKFirmwareResponse();

        // sensorid is a new random UUID on every call, so no two requests share one. With revision
        // "1.2" the query becomes
        // "sensorid=<random>&platform=lumolift&revision=1.2&clientos=Android".
        String query = String.format("sensorid=%s&platform=lumolift&revision=%s&clientos=Android", UUID.randomUUID().toString(), baseFirmwareRevisionNumber);

        HttpURLConnection con = LKCloudUtil.getRequest(uuid, token, "/api/v1/basefirmware", query, resp);
        // A null connection skips parsing and returns the response object as getRequest left it.
        if (con == null) {
            return resp;
        } else {
            // Firmware replies go through their own parser rather than the generic
            // processResponse.
            return LKCloudUtil.processResponseForFirmware(resp, con);
        }
    }


    /**
     * Same flow as the base check; only the path /api/v1/pluginfirmware differs.
     */
    public void checkAndDownloadPluginFirmware(
            final String uuid,
            final String token,
            final String pluginFirmwareRevisionNumber,
            final LKFirmwareResponseHandler handler
    ) {
        AsyncTask<Void, Void, LKFirmwareResponse> firmwareTask = new AsyncTask<Void, Void, LKFirmwareResponse>() {
            @Override
            protected LKFirmwareResponse doInBackground(Void... params) {
                return checkAndDownloadPluginFirmwareResponse(uuid, token, pluginFirmwareRevisionNumber);
            }

            @Override
            protected void onPostExecute(LKFirmwareResponse resp) {
                handler.handle(resp);
            }
        };

        firmwareTask.execute();
    }

    private LKFirmwareResponse checkAndDownloadPluginFirmwareResponse (
            final String uuid,
            final String token,
            final String pluginFirmwareRevisionNumber
    ) {
        LKFirmwareResponse resp = new LKFirmwareResponse();

        // The query uses the same fixed fields as the base request, again with a fresh random
        // sensorid.
        String query = String.format("sensorid=%s&platform=lumolift&revision=%s&clientos=Android", UUID.randomUUID().toString(), pluginFirmwareRevisionNumber);

        HttpURLConnection con = LKCloudUtil.getRequest(uuid, token, "/api/v1/pluginfirmware", query, resp);
        if (con == null) {
            return resp;
        } else {
            return LKCloudUtil.processResponseForFirmware(resp, con);
        }
    }

}
