/*
 * Asks the cloud to reset the password for an email address. resetPassword runs the blocking POST
 * in an AsyncTask and passes the resulting LKResponse to the handler on the main thread.
 */
package com.zenvarix.lumokit.cloud.v2;

import android.os.AsyncTask;

import com.zenvarix.lumokit.cloud.v2.response.LKResponse;
import com.zenvarix.lumokit.util.LKCloudUtil;

import java.net.HttpURLConnection;

import org.json.JSONException;
import org.json.JSONObject;

public class LKCloudResetPassword {

    public void resetPassword(final String email, final LKResponse.LKResponseHandler handler) {
        AsyncTask<Void, Void, LKResponse> resetPasswordTask = new AsyncTask<Void, Void, LKResponse>() {
            @Override
            protected LKResponse doInBackground(Void... params) {
                return resetPasswordResponse(email);
            }

            @Override
            protected void onPostExecute(LKResponse resp) {
                handler.handle(resp);
            }
        };

        resetPasswordTask.execute();
    }

    private LKResponse resetPasswordResponse(String email) {
        LKResponse resp = new LKResponse();

        // The email is the only body field; put throwing is logged and the request is sent anyway.
        JSONObject params = new JSONObject();
        try {
            params.put("email", email);
        } catch (JSONException ex) {
            ex.printStackTrace();
        }

        // uuid, token and query are all null, so the email in the body is the only thing
        // identifying the account.
        HttpURLConnection con = LKCloudUtil.postRequest(null, null, "/api/v1/reset-passwd", null, params, resp);
        if (con == null) {
            return resp;
        } else {
            return LKCloudUtil.processResponse(resp, con);
        }
    }


}
