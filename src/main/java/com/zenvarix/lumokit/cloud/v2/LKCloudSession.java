/*
 * Logs a user in and creates accounts, each through a blocking call run in an AsyncTask whose
 * result reaches the handler on the main thread. Both workers pass the email and password to
 * LKCloudUtil in the positions other cloud classes use for uuid and token. Login sends a GET with
 * app_id and device_id in the query; account creation sends a POST carrying the same values plus
 * clientos in a JSON body.
 */
package com.zenvarix.lumokit.cloud.v2;

import android.os.AsyncTask;

import com.zenvarix.lumokit.cloud.v2.response.LKSessionResponse;
import com.zenvarix.lumokit.util.LKCloudUtil;

import java.net.HttpURLConnection;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public class LKCloudSession {

    public interface LKSessionResponseHandler {
        void handle(LKSessionResponse resp);
    }

    public void loginSession(final String email, final String password, final LKSessionResponseHandler handler) {
        AsyncTask<Void, Void, LKSessionResponse> sessionTask = new AsyncTask<Void, Void, LKSessionResponse>() {
            @Override
            protected LKSessionResponse doInBackground(Void... params) {
                return getSessionResponse(email, password);
            }

            @Override
            protected void onPostExecute(LKSessionResponse resp) {
                handler.handle(resp);
            }
        };

        sessionTask.execute();
    }

    private LKSessionResponse getSessionResponse(String email, String password) {
        LKSessionResponse resp = new LKSessionResponse();

        // device_id is a fresh random UUID on every login, so repeated logins never send the same
        // one.
        String query = String.format("app_id=YOUR_APP_ID&device_id=%s", UUID.randomUUID().toString());

        HttpURLConnection con = LKCloudUtil.getRequest(email, password, "/api/v1/session", query, resp);
        if (con == null) {
            return resp;
        } else {
            // The cast depends on processResponse returning the LKSessionResponse it was given.
            return (LKSessionResponse) LKCloudUtil.processResponse(resp, con);
        }
    }


    public void createAccount(final String email, final String password, final LKSessionResponseHandler handler) {
        AsyncTask<Void, Void, LKSessionResponse> sessionTask = new AsyncTask<Void, Void, LKSessionResponse>() {
            @Override
            protected LKSessionResponse doInBackground(Void... params) {
                return createAccountResponse(email, password);
            }

            @Override
            protected void onPostExecute(LKSessionResponse resp) {
                handler.handle(resp);
            }
        };

        sessionTask.execute();
    }

    private LKSessionResponse createAccountResponse(String email, String password) {
        LKSessionResponse resp = new LKSessionResponse();

        // Email and password are not put in the body; they reach the server only through
        // postRequest's first two arguments.
        JSONObject params = new JSONObject();
        try {
            params.put("app_id", "YOUR_APP_ID");
            params.put("clientos", "Android");
            // As with login, each account creation sends a newly generated device_id.
            params.put("device_id", UUID.randomUUID().toString());

        } catch (JSONException ex) {
            ex.printStackTrace();
        }

        HttpURLConnection con = LKCloudUtil.postRequest(email, password, "/api/v1/lumoaccount", null, params, resp);
        // With no connection, the response is returned without parsing, in the state postRequest
        // left it.
        if (con == null) {
            return resp;
        } else {
            return (LKSessionResponse) LKCloudUtil.processResponse(resp, con);
        }
    }
}
