/*
 * Builds HTTPS connections to one fixed cloud host and turns their HTTP results into response
 * objects. A caller first gets a connection from getRequest or postRequest, which record setup
 * failures as a status on the LKResponse passed in, then hands that connection and response to
 * processResponse or its firmware or activity variant. Those map the status code to an
 * LKNetworkResponseStatus and then parse the body as JSON, keep it as bytes, or store the error
 * body as the message.
 */
package com.zenvarix.lumokit.util;

import android.util.Base64;

import com.google.gson.FieldNamingPolicy;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.zenvarix.lumokit.cloud.v2.response.LKActivityResponse;
import com.zenvarix.lumokit.cloud.v2.response.LKFirmwareResponse;
import com.zenvarix.lumokit.cloud.v2.response.LKNetworkResponseStatus;
import com.zenvarix.lumokit.cloud.v2.response.LKResponse;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.Arrays;

import org.json.JSONObject;

import timber.log.Timber;

public class LKCloudUtil {
    private static final String LOG_TAG = "LUMOKit";

    /**
     * Host part of every request URI; the scheme is always https, and the route and query string
     * come from each call.
     */
    private static final String CLOUD_FLAMINGO_ENDPOINT = "cloud-api.example";

    /**
     * Sets the Authorization header to "Basic " plus the Base64 of "username:password", taking the
     * bytes in the platform default charset; request headers can only be set before the connection
     * is connected.
     */
    public static void addBasicAuth(String username, String password, HttpURLConnection con) {
        String userpass = String.format("%1$s:%2$s", username, password);
        // NO_WRAP keeps the encoded value on one line, because a line break inside a header value
        // would break the request.
        String basicAuth = "Basic " + Base64.encodeToString(userpass.getBytes(), Base64.NO_WRAP);
        con.setRequestProperty ("Authorization", basicAuth);
    }

    /**
     * Reads the whole success body as UTF-8; a read failure is logged and gives an empty string
     * instead of an exception, so callers see an empty body either way.
     */
    public static String getStringFromInputStream(HttpURLConnection conn) {
        String res = "";
        try {
            BufferedReader br = new BufferedReader(new InputStreamReader(conn.getInputStream(), "UTF-8"));
            res = LKUtil.stringFromBufferedReader(br);
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            LKUtil.logd(LOG_TAG, "getStringFromStream: unable to extract String from InputStream");
        } catch (IOException e) {
            e.printStackTrace();
            LKUtil.logd(LOG_TAG, "getStringFromStream: unable to extract String from InputStream");
        }

        return res;
    }

    /**
     * Same as getStringFromInputStream but reads the body sent with an HTTP error status; an error
     * with no body gives an empty string.
     */
    public static String getStringFromErrorStream(HttpURLConnection conn) {
        String res = "";
        if (conn.getErrorStream() == null) {
            return res;
        }
        try {
            BufferedReader br = new BufferedReader(new InputStreamReader(conn.getErrorStream(), "UTF-8"));
            res = LKUtil.stringFromBufferedReader(br);
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            LKUtil.logd(LOG_TAG, "getStringFromStream: unable to extract String from ErrorStream");
        } catch (IOException e) {
            e.printStackTrace();
            LKUtil.logd(LOG_TAG, "getStringFromStream: unable to extract String from ErrorStream");
        }

        return res;
    }

    /**
     * Prepares a connection with basic auth but sets no method, so the HttpURLConnection default
     * of GET applies and nothing is sent until the response is read. On failure it sets
     * NETWORK_ERROR or GENERIC_ERROR on resp and may return null.
     */
    public static HttpURLConnection getRequest(String username, String password, String route, String queryString, LKResponse resp) {
        HttpURLConnection con = null;

        try {
            // The multi-argument URI constructor percent-quotes illegal characters in route and
            // query; route must start with a slash, since a relative path with a scheme throws
            // URISyntaxException and ends as GENERIC_ERROR.
            URI uri = new URI("https", CLOUD_FLAMINGO_ENDPOINT, route, queryString, null);
            con = (HttpURLConnection) uri.toURL().openConnection();
            addBasicAuth(username, password, con);
        } catch (IOException e) {
            Timber.e(e, "Exception making login call");
            resp.setStatus(LKNetworkResponseStatus.NETWORK_ERROR);
        } catch (URISyntaxException e) {
            LKUtil.loge(LOG_TAG, "Exception parsing URL", e);
            resp.setStatus(LKNetworkResponseStatus.GENERIC_ERROR);
        }
        return con;
    }

    /**
     * Sends params as a JSON body with POST, adding basic auth only when both credentials are
     * non-null. Unlike getRequest, the body is already written on return; a failure marks resp and
     * may leave the returned connection null.
     */
    public static HttpURLConnection postRequest(String username, String password, String route, String queryString, JSONObject params, LKResponse resp) {
        HttpURLConnection con = null;

        try {
            URI uri = new URI("https", CLOUD_FLAMINGO_ENDPOINT, route, queryString, null);
            con = (HttpURLConnection) uri.toURL().openConnection();
            con.setDoOutput(true);
            con.setDoInput(true);
            con.setRequestMethod("POST");
            if (username != null && password != null) addBasicAuth(username, password, con);
            con.setRequestProperty("Content-Type", "application/json");

            // Connecting before getOutputStream fixes the request headers, so auth and content
            // type must be set above this call.
            con.connect();

            OutputStreamWriter out = new OutputStreamWriter(con.getOutputStream());

            out.write(params.toString());
            out.close();
        } catch(IOException e) {
            Timber.e(e, "Exception making login call");
            resp.setStatus(LKNetworkResponseStatus.NETWORK_ERROR);
        } catch(URISyntaxException e) {
            LKUtil.loge(LOG_TAG, "Exception parsing URL", e);
            resp.setStatus(LKNetworkResponseStatus.GENERIC_ERROR);
        }
        return con;
    }

    /**
     * Classifies the HTTP result: 204 is OK with no body; any other 2xx body must be JSON and is
     * deserialized with snake_case field names into a new object of resp's runtime class; other
     * codes store the error body as the message and pick an error status. Callers must use the
     * returned object, because the 2xx path replaces resp.
     */
    public static LKResponse processResponse(LKResponse resp, HttpURLConnection con) {
        try {
            int respCode;
            try {
                // Reading the response code is what sends a request prepared by getRequest; an
                // IOException here becomes NETWORK_ERROR, while a null connection throws past this
                // inner catch and ends as GENERIC_ERROR through the outer one.
                respCode = con.getResponseCode();
            } catch (IOException e) {
                Timber.e(e, "Exception making login call");
                resp.setStatus(LKNetworkResponseStatus.NETWORK_ERROR);
                return resp;
            }

            if (respCode == 204) {
                resp.setStatus(LKNetworkResponseStatus.OK);
            } else if (respCode >= 200 && respCode < 300) {
                String respStr = getStringFromInputStream(con);
                LKUtil.logd(LOG_TAG, LKUtil.format("respStr=%s", respStr));
                if (!LKUtil.isJson(respStr)) {
                    resp.setStatus(LKNetworkResponseStatus.GENERIC_ERROR);
                } else {
                    GsonBuilder builder = new GsonBuilder();
                    Gson gson = builder.setFieldNamingPolicy(FieldNamingPolicy.LOWER_CASE_WITH_UNDERSCORES).create();
                    resp = gson.fromJson(respStr, resp.getClass());
                    LKUtil.logd(LOG_TAG, LKUtil.format("session response=%s", resp.toString()));
                }
            } else {
                resp.setErrorMessage(getStringFromErrorStream(con));

                // Worked examples: 401 and 403 give UNAUTHORIZED_ERROR, 404 gives CLIENT_ERROR,
                // 503 gives SERVER_ERROR, and 302 falls through to GENERIC_ERROR.
                if (respCode == 401 || respCode == 403) {
                    resp.setStatus(LKNetworkResponseStatus.UNAUTHORIZED_ERROR);
                }
                else if (respCode >= 400 && respCode < 500) {
                    resp.setStatus(LKNetworkResponseStatus.CLIENT_ERROR);
                }
                else if (respCode < 500 || respCode >= 600) {
                    resp.setStatus(LKNetworkResponseStatus.GENERIC_ERROR);
                }
                else resp.setStatus(LKNetworkResponseStatus.SERVER_ERROR);
            }
        } catch (Exception e) {
            LKUtil.loge(LOG_TAG, LKUtil.format("Cloud processResponse error=%s", e.getMessage()));
            resp.setStatus(LKNetworkResponseStatus.GENERIC_ERROR);
        }

        return resp;
    }

    /**
     * Firmware variant of processResponse: 204 means no new image, any other 2xx body is kept as
     * bytes and flagged as new firmware, and error codes are classified the same way. The passed
     * object is updated in place and returned.
     */
    public static LKFirmwareResponse processResponseForFirmware(LKFirmwareResponse resp, HttpURLConnection con) {
        try {
            int respCode;
            try {
                respCode = con.getResponseCode();
            } catch (IOException e) {
                Timber.e(e, "Exception making login call");
                resp.setStatus(LKNetworkResponseStatus.NETWORK_ERROR);
                return resp;
            }

            if (respCode == 204) {
                resp.setStatus(LKNetworkResponseStatus.OK);
                resp.setNewFirmwareAvailable(false);
            } else if (respCode >= 200 && respCode < 300) {
                String respStr = getStringFromInputStream(con);
                resp.setNewFirmwareAvailable(true);
                resp.setFirmwareData(respStr.getBytes());
            } else {
                resp.setErrorMessage(getStringFromErrorStream(con));

                if (respCode == 401 || respCode == 403) {
                    resp.setStatus(LKNetworkResponseStatus.UNAUTHORIZED_ERROR);
                }
                else if (respCode >= 400 && respCode < 500) {
                    resp.setStatus(LKNetworkResponseStatus.CLIENT_ERROR);
                }
                else if (respCode < 500 || respCode >= 600) {
                    resp.setStatus(LKNetworkResponseStatus.GENERIC_ERROR);
                }
                else resp.setStatus(LKNetworkResponseStatus.SERVER_ERROR);
            }
        } catch (Exception e) {
            LKUtil.loge(LOG_TAG, LKUtil.format("Cloud processResponse error=%s", e.getMessage()));
            resp.setStatus(LKNetworkResponseStatus.GENERIC_ERROR);
        }

        return resp;
    }

    /**
     * Activity variant of processResponse: a 2xx body must be a JSON array of Act objects, which
     * is stored on the passed object as a list with status OK, without replacing the object; error
     * codes are classified the same way.
     */
    public static LKActivityResponse processResponseForActs(LKActivityResponse resp, HttpURLConnection con) {
        try {
            int respCode;
            try {
                respCode = con.getResponseCode();
            } catch (IOException e) {
                Timber.e(e, "Exception making login call");
                resp.setStatus(LKNetworkResponseStatus.NETWORK_ERROR);
                return resp;
            }

            if (respCode == 204) {
                resp.setStatus(LKNetworkResponseStatus.OK);
            } else if (respCode >= 200 && respCode < 300) {
                String respStr = getStringFromInputStream(con);
                LKUtil.logd(LOG_TAG, LKUtil.format("respStr=%s", respStr));
                if (!LKUtil.isJson(respStr)) {
                    resp.setStatus(LKNetworkResponseStatus.GENERIC_ERROR);
                } else {
                    GsonBuilder builder = new GsonBuilder();
                    Gson gson = builder.setFieldNamingPolicy(FieldNamingPolicy.LOWER_CASE_WITH_UNDERSCORES).create();
                    // Gson parses the top-level array straight into Act[] with snake_case keys;
                    // Arrays.asList wraps that array as a fixed-size list, so the stored list
                    // cannot grow or shrink.
                    LKActivityResponse.Act[] acts = gson.fromJson(respStr, LKActivityResponse.Act[].class);
                    resp.setActs(Arrays.asList(acts));
                    resp.setStatus(LKNetworkResponseStatus.OK);
                    LKUtil.logd(LOG_TAG, LKUtil.format("session response=%s", resp.toString()));
                }
            } else {
                resp.setErrorMessage(getStringFromErrorStream(con));

                if (respCode == 401 || respCode == 403) {
                    resp.setStatus(LKNetworkResponseStatus.UNAUTHORIZED_ERROR);
                }
                else if (respCode >= 400 && respCode < 500) {
                    resp.setStatus(LKNetworkResponseStatus.CLIENT_ERROR);
                }
                else if (respCode < 500 || respCode >= 600) {
                    resp.setStatus(LKNetworkResponseStatus.GENERIC_ERROR);
                }
                else resp.setStatus(LKNetworkResponseStatus.SERVER_ERROR);
            }
        } catch (Exception e) {
            LKUtil.loge(LOG_TAG, LKUtil.format("Cloud processResponse error=%s", e.getMessage()));
            resp.setStatus(LKNetworkResponseStatus.GENERIC_ERROR);
        }

        return resp;
    }
}
