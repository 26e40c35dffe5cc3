/*
 * Reads and writes the user's profile on the cloud, both asynchronously. getProfile sends a GET
 * and uploadProfile sends a POST to the same path and app_id query. Each runs its blocking worker
 * in an AsyncTask and gives the result to the handler on the main thread. The upload worker turns
 * the request's non-null fields into a JSON body before sending.
 */
package com.zenvarix.lumokit.cloud.v2;

import android.os.AsyncTask;

import com.zenvarix.lumokit.cloud.v2.request.LKProfileRequest;
import com.zenvarix.lumokit.cloud.v2.response.LKProfileResponse;
import com.zenvarix.lumokit.cloud.v2.response.LKResponse;
import com.zenvarix.lumokit.cloud.v2.response.LKSessionResponse;
import com.zenvarix.lumokit.util.LKCloudUtil;

import java.net.HttpURLConnection;

import org.json.JSONException;
import org.json.JSONObject;

public class LKCloudProfile {

    public interface LKProfileResponseHandler {
        void handle(LKProfileResponse resp);
    }

    /**
     * uuid and token are not declared final but are never reassigned, which lets the anonymous
     * task capture them.
     */
    public void getProfile(String uuid, String token, final LKProfileResponseHandler handler) {
        AsyncTask<Void, Void, LKProfileResponse> profileTask = new AsyncTask<Void, Void, LKProfileResponse>() {
            @Override
            protected LKProfileResponse doInBackground(Void... params) {
                return getProfileResponse(uuid, token);
            }

            @Override
            protected void onPostExecute(LKProfileResponse resp) {
                handler.handle(resp);
            }
        };

        profileTask.execute();
    }

    private LKProfileResponse getProfileResponse(String uuid, String token) {
        LKProfileResponse resp = new LKProfileResponse();

        HttpURLConnection con = LKCloudUtil.getRequest(uuid, token, "/api/v1/lumoprofile", "app_id=YOUR_APP_ID", resp);
        if (con == null) {
            return resp;
        } else {
            // The cast succeeds only if processResponse returns the LKProfileResponse passed to
            // it; any other type would throw ClassCastException.
            return (LKProfileResponse) LKCloudUtil.processResponse(resp, con);
        }
    }

    public void uploadProfile(String uuid, String token, LKProfileRequest profile, final LKResponse.LKResponseHandler handler) {
        AsyncTask<Void, Void, LKResponse> profileTask = new AsyncTask<Void, Void, LKResponse>() {
            @Override
            protected LKResponse doInBackground(Void... params) {
                return uploadProfileResponse(uuid, token, profile);
            }

            @Override
            protected void onPostExecute(LKResponse resp) {
                handler.handle(resp);
            }
        };

        profileTask.execute();
    }

    /**
     * Builds its result in an LKSessionResponse, which uploadProfile's task delivers as the plain
     * LKResponse its handler expects.
     */
    private LKSessionResponse uploadProfileResponse(String uuid, String token, LKProfileRequest profile) {
        LKSessionResponse resp = new LKSessionResponse();

        // Only fields that are non-null are added, so unset values are left out of the body rather
        // than sent as nulls. Example: a profile with only height and weight set yields a body
        // with just those two keys.
        JSONObject params = new JSONObject();
        try {
            if (profile.getBdate() != null)
                params.put("bdate", profile.getBdate());
            if (profile.getGender() != null)
                params.put("gender", profile.getGender());
            if (profile.getHeight() != null)
                params.put("height", profile.getHeight());
            if (profile.getWeight() != null)
                params.put("weight", profile.getWeight());
            if (profile.getFname() != null)
                params.put("fname", profile.getFname());
            if (profile.getLname() != null)
                params.put("lname", profile.getLname());
            if (profile.getJson_data() != null)
                params.put("json_data", profile.getJson_data());
        } catch (JSONException ex) {
            ex.printStackTrace();
        }

        // Same path and query as getProfile; the POST method and JSON body distinguish the upload.
        HttpURLConnection con = LKCloudUtil.postRequest(uuid, token, "/api/v1/lumoprofile", "app_id=YOUR_APP_ID", params, resp);
        if (con == null) {
            return resp;
        } else {
            return (LKSessionResponse) LKCloudUtil.processResponse(resp, con);
        }
    }

}
