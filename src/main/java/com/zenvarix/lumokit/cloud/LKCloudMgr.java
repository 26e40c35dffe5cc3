/*
 * Wraps the backend's HTTP endpoints on one host. It covers the firmware check and download,
 * activity upload and download, login, registration, password changes, images, goals, app metadata
 * and feedback. Each call opens its own HttpURLConnection, sends a form body or query string, and
 * treats only 2xx codes as success. It then sorts the body text into a status value on a response
 * object, and turns exceptions into NETWORK_ERROR or GENERIC_ERROR. AsyncTask-based methods report
 * through a handler, while the others block the caller. Credentials, app id and version are read
 * from the LKLumoKitMgr singleton, and login, metadata upload and password change write back into
 * it.
 */
package com.zenvarix.lumokit.cloud;

import android.os.AsyncTask;

import com.google.gson.FieldNamingPolicy;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.zenvarix.devicelibrary.LBFirmware;
import com.zenvarix.devicelibrary.LBFirmwareLoader;
import com.zenvarix.lumokit.core.LKCommonConstants;
import com.zenvarix.lumokit.core.LKLumoKitMgr;
import com.zenvarix.lumokit.util.LKUtil;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.zip.GZIPInputStream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import timber.log.Timber;

import static com.zenvarix.lumokit.util.LKUtil.format;
import static com.zenvarix.lumokit.util.LKUtil.getTextFromFile;
import static com.zenvarix.lumokit.util.LKUtil.isImage;
import static com.zenvarix.lumokit.util.LKUtil.isJson;
import static com.zenvarix.lumokit.util.LKUtil.logd;
import static com.zenvarix.lumokit.util.LKUtil.stringFromBufferedReader;

/**
 * Integrates with the cloud backend.
 */
public class LKCloudMgr {
  /**
   * Host for every request. It is always paired with the "https" scheme, either through the
   * multi-argument URI constructor or by string formatting into a URL.
   */
  private static final String CLOUD_ENDPOINT = "api.cloud.example";
  /**
   * JSON key in the check_firmware response. Its presence alone means new firmware exists, and its
   * object must hold numeric "plugin" and "base" entries.
   */
  private static final String NEW_FIRMWARE_REVISION = "NEW_FIRMWARE_REVISION";
  /**
   * Template for the feedback form field user_events. The placeholders are, in order: app version,
   * comment, rating, time in seconds, login, password and app id. The comment slot has no
   * surrounding quotes because JSONObject.quote supplies them along with escaping.
   */
  private static final String FEEDBACK_BODY_FORMAT =
    "" +
    "user_events={" +
    "     \"clientos\": \"android\"," +
    "     \"records\": [" +
    "         {" +
    "             \"type\": \"in_app_rating\"," +
    "             \"app_version\": \"%s\"," +
    "             \"label\": \"android\"," +
    "             \"comment\": %s," +
    "             \"rating\": \"%d\"," +
    "             \"t\": \"%d\"" +
    "         }" +
    "     ]," +
    "     \"login\": \"%s\"," +
    "     \"passwd\": \"%s\"," +
    "     \"app_id\": \"%s\"" +
    " }";

  /**
   * The class holds no per-instance fields, so this object carries no state. All shared state is
   * read from or written to LKLumoKitMgr.
   */
  private static LKCloudMgr instance;

  static {
    // Created eagerly when the class is initialised, so getInstance never returns null and needs
    // no locking.
    instance = new LKCloudMgr();
  }

  /**
   * Get the singleton instance of LKCloudMgr.
   *
   * @return LKCloudMgr instance.
   */
  public static LKCloudMgr getInstance() {
    // Every caller gets the same object created in the static block.
    return instance;
  }

  /**
   * Checks if there is new firmware in the cloud and calls a user supplied callback method if so,
   * passing in new firmware files as LBFirmware instances.
   *
   * @param currBaseRev               current base revision
   * @param currPluginRev             current plugin revision
   * @param sensorId                  BLE MAC address of the currently connected fitness device
   * @param runIfNewFirmwareAvailable callback method to call if there is new firmware available
   */
  public void checkForNewFirmwareAndExecute(String currBaseRev, String currPluginRev, String sensorId, LKNewFirmwareHandler runIfNewFirmwareAvailable) {
    // Declared outside the try so the outer finally can disconnect on every exit. It stays null
    // when the failure happens before openConnection, hence the null check there.
    HttpURLConnection con = null;
    try {
      LKLumoKitMgr lkMgr = LKLumoKitMgr.getInstance();

      // The four-argument URI form takes no query, so all parameters travel in the POST body
      // below.
      URI uri = new URI("https", CLOUD_ENDPOINT, "/check_firmware", null);
      URL url = uri.toURL();
      // The same owner, password, platform, version and app id are reused for both
      // downloadFirmware calls, so the check and the downloads use one set of credentials.
      String owner = lkMgr.getOwner();
      String password = lkMgr.getPassword();
      String platform = lkMgr.getPlatform().getIdStr();
      String appVersion = lkMgr.getAppVersion();
      String appId = lkMgr.getApplicationId().getLongIdStr();

      // Only owner and password are URL-encoded. For example, a password "a&b" becomes "a%26b" and
      // stays one field instead of splitting into two. The revisions, platform, version, app id
      // and sensor id are inserted exactly as passed.
      String bodyStr = format("login=%s&passwd=%s&revision=%s&base_revision=%s&platform=%s&app_version=%s&app_id=%s&sensor_id=%s",
        URLEncoder.encode(owner, "UTF-8"), URLEncoder.encode(password, "UTF-8"), currPluginRev, currBaseRev, platform, appVersion, appId, sensorId);

      con = (HttpURLConnection) url.openConnection();
      con.setRequestMethod("POST");
      con.setDoOutput(true);
      // The fixed length must count UTF-8 bytes, not chars. A password containing "é" adds two
      // bytes for one char, and after URL-encoding it adds six ("%C3%A9"). The mode has to be set
      // before getOutputStream connects, or HttpURLConnection throws IllegalStateException.
      con.setFixedLengthStreamingMode(bodyStr.getBytes("UTF-8").length);
      BufferedWriter bw = new BufferedWriter(new OutputStreamWriter(con.getOutputStream(), "UTF-8"));
      try {
        bw.write(bodyStr);
        bw.flush();
        // getResponseCode completes the request and blocks for the reply, so the flush above must
        // come first to hand every body byte to the connection.
        int respCode = con.getResponseCode();
        // Only 200 to 299 counts as a reply worth parsing; any other code reports
        // firmwareCheckFailed.
        if (respCode >= 200 && respCode < 300) {
          BufferedReader br = new BufferedReader(new InputStreamReader(con.getInputStream(), "UTF-8"));
          try {
            String strResp = stringFromBufferedReader(br);
            Timber.d(format("checkForNewFirmwareAndExecute():check_firmware response: code=%d body=%s", respCode, strResp));

            // A 2xx body that isJson rejects is treated as "up to date", not as a failure.
            if (isJson(strResp)) {
              // if the response has key = NEW_FIRMWARE_REVISION then we have new firmware
              JSONObject jo = new JSONObject(strResp);
              // The key's presence is the only test; the revision numbers inside are logged but
              // never compared with currBaseRev or currPluginRev.
              if (jo.has(NEW_FIRMWARE_REVISION)) {
                // download the two firm files to temp locations on the device contained in cache
                JSONObject fwRevInfo = jo.getJSONObject(NEW_FIRMWARE_REVISION);
                // getLong throws JSONException when "plugin" or "base" is missing or not numeric.
                // The catch below turns that into firmwareCheckFailed before anything is
                // downloaded.
                long newPluginRev = fwRevInfo.getLong("plugin");
                long newBaseRev = fwRevInfo.getLong("base");

                logd(this, format("checkForNewFirmwareAndExecute():new firmware in cloud, old base=%s old plugin=%s new base=%d new plugin=%d", currBaseRev, currPluginRev, newBaseRev, newPluginRev));

                // Fixed file names in the app cache dir, so each check overwrites the files from
                // the previous one.
                File cacheDir = lkMgr.getContext().getCacheDir();
                File cacheBaseFile = new File(cacheDir, "base.firm");
                String baseDownloadFilePath = cacheBaseFile.getAbsolutePath();
                // The base file is downloaded first. Any IOException or URISyntaxException from
                // either download leaves through the outer catches as firmwareCheckFailed, and a
                // failed plugin download leaves the new base file on disk.
                downloadFirmware("base", owner, password, appVersion, appId, platform, baseDownloadFilePath);
                // File.length returns 0 if the file does not exist, so a 0 here is not by itself
                // proof of an empty download.
                logd(this, format("base size=%d", cacheBaseFile.length()));

                File cachePluginFile = new File(cacheDir, "plugin.firm");
                String pluginDownloadFilePath = cachePluginFile.getAbsolutePath();
                downloadFirmware("plugin", owner, password, appVersion, appId, platform, pluginDownloadFilePath);
                logd(this, format("plugin size=%d", cachePluginFile.length()));

                LBFirmwareLoader fwLoader = new LBFirmwareLoader();
                // Loader entry 0 is paired with the base file and entry 1 with the plugin file,
                // and each is loaded from the path set on it.
                LBFirmware baseFw = fwLoader.firmwareInfoFor(0);
                baseFw.setPath(cacheBaseFile.getAbsolutePath());
                fwLoader.load(baseFw);
                // A RuntimeException is not caught by any catch in this method. It leaves after
                // the finally blocks close the reader and writer and disconnect, and no handler
                // method is called.
                if (baseFw.getData() == null) {
                  String msg = "base firmware has no data! revision = " + baseFw.getRevision() + ", path = " + baseFw.getPath();
                  Timber.e(msg);
                  throw new RuntimeException(msg);
                }

                LBFirmware pluginFw = fwLoader.firmwareInfoFor(1);
                pluginFw.setPath(cachePluginFile.getAbsolutePath());
                fwLoader.load(pluginFw);
                if (pluginFw.getData() == null) {
                  String msg = "plugin firmware has no data! revision = " + pluginFw.getRevision() + ", path = " + pluginFw.getPath();
                  Timber.e(msg);
                  throw new RuntimeException(msg);
                }

                // The only path that reports new firmware. The callback runs on the calling thread
                // before the reader, writer and connection are closed.
                runIfNewFirmwareAvailable.firmwareUpdateAvailable(sensorId, baseFw, pluginFw);
              }
              else {
                // Reached when the body is JSON but has no NEW_FIRMWARE_REVISION key.
                logd(this, format("checkForNewFirmwareAndExecute():No new firmware available, server resp=%s", strResp));
                runIfNewFirmwareAvailable.firmwareIsUpToDate(sensorId);
              }
            }
            else {
              logd(this, format("checkForNewFirmwareAndExecute():No new firmware available, server resp=%s", strResp));
              runIfNewFirmwareAvailable.firmwareIsUpToDate(sensorId);
            }
          }
          catch (JSONException ex) {
            // Covers JSONException from the JSONObject constructor, getJSONObject and getLong; all
            // of them report a failed check.
            Timber.e(ex, "json exception");
            runIfNewFirmwareAvailable.firmwareCheckFailed(sensorId);
          }
          finally {
            try {
              // Closed on every exit from the parse block; a close failure is only logged and
              // changes no outcome.
              br.close();
            }
            catch (IOException ex) {
              Timber.e(ex, "IOException");
            }
          }
        }
        else {
          // Any non-2xx code, including redirects that were not followed, ends in
          // firmwareCheckFailed.
          Timber.e(format("got non 2xx response coe to in check_firmware;resp code=%d", respCode));
          runIfNewFirmwareAvailable.firmwareCheckFailed(sensorId);
        }
      }
      finally {
        try {
          // Closing the writer also closes the request stream; an IOException here is logged and
          // does not replace the callback already made.
          bw.close();
        }
        catch (IOException ex) {
          Timber.e(ex, "IOException");
        }
      }
    }
    catch (URISyntaxException | MalformedURLException | UnsupportedEncodingException ex) {
      // UnsupportedEncodingException is an IOException subclass, so it must be listed here, ahead
      // of the IOException catch, to be logged as "bad url".
      Timber.e(ex, "bad url");
      runIfNewFirmwareAvailable.firmwareCheckFailed(sensorId);
    }
    catch (IOException ex) {
      // Covers connect and write failures, errors thrown by downloadFirmware (including its
      // non-2xx IOException) and non-gzip download bodies.
      Timber.e(ex, "io error");
      runIfNewFirmwareAvailable.firmwareCheckFailed(sensorId);
    }
    finally {
      // con is null only when the failure happened before openConnection returned.
      if (con != null) {
        con.disconnect();
      }
    }
  }

  /**
   * Downloads one firmware image, selected by type, into downloadFilePath. It returns normally
   * only after the whole gzip-decoded body is written and flushed. Every failure leaves as an
   * exception for the caller to map, including a non-2xx reply, which is turned into an
   * IOException.
   */
  private void downloadFirmware(
      String type, String owner, String password, String appVersion, String appId,
      String platform, String downloadFilePath)
      throws URISyntaxException, IOException {
    URI uri = new URI("https", CLOUD_ENDPOINT, "/download_firmware", null);
    URL url = uri.toURL();
    // The request names only the image type; no revision is sent, so the server picks which build
    // to return. Owner and password are URL-encoded as in the check request.
    String bodyStr = format("login=%s&passwd=%s&baseorplugin=%s&app_version=%s&app_id=%s&platform=%s",
        URLEncoder.encode(owner, "UTF-8"),
        URLEncoder.encode(password, "UTF-8"),
        type,
        appVersion,
        appId,
        platform);
    HttpURLConnection con = (HttpURLConnection) url.openConnection();
    try {
      con.setRequestMethod("POST");
      con.setDoOutput(true);
      // Byte length in UTF-8 for the same reason as in the check request.
      con.setFixedLengthStreamingMode(bodyStr.getBytes("UTF-8").length);
      BufferedWriter bw = new BufferedWriter(new OutputStreamWriter(con.getOutputStream(), "UTF-8"));
      try {
        bw.write(bodyStr);
        bw.flush();
        int respCode = con.getResponseCode();
        if (respCode >= 200 && respCode < 300) {
          // The body must be gzip. The GZIPInputStream constructor reads the header at once and
          // throws ZipException, an IOException, for any other data, so a plain body fails before
          // the file is opened.
          BufferedInputStream bis = new BufferedInputStream(new GZIPInputStream(con.getInputStream()));
          try {
            byte[] buffer = new byte[4096];
            // FileOutputStream creates the file or truncates an existing one, so a stale image
            // from an earlier run never survives a new download.
            BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(downloadFilePath));
            try {
              int len;
              // read returns -1 only at end of stream, so every chunk, including short ones, is
              // written using its actual length.
              while ((len = bis.read(buffer, 0, buffer.length)) > -1) {
                bos.write(buffer, 0, len);
              }
              // Flushed before the method returns so the caller's File.length and LBFirmwareLoader
              // see every byte.
              bos.flush();
              logd(this, format("successfully downloaded %s firmware", type));
            }
            finally {
              try {
                bos.close();
              }
              catch (IOException ex) {
                Timber.e(ex, "IOException");
              }
            }
          }
          finally {
            try {
              bis.close();
            }
            catch (IOException ex) {
              Timber.e(ex, "IOException");
            }
          }
        }
        else {
          Timber.e(format("got non 2xx response coe to in download_firmware;resp code=%d", respCode));
          // Thrown as IOException so checkForNewFirmwareAndExecute's IOException catch reports
          // firmwareCheckFailed.
          throw new IOException(format("download_firmware failed;resp code=%d", respCode));
        }
      }
      finally {
        try {
          bw.close();
        }
        catch (IOException ex) {
          Timber.e(ex, "IOException");
        }
      }
    }
    finally {
      // Runs on every exit, including the thrown IOException, so the connection is released before
      // the caller continues.
      con.disconnect();
    }
  }

  /**
   * <p>Retrieves all recent activities (i.e. same as downloadActBefore() method), but with an addition
   * second timestamp. The second timestamp is based on upload of the file to the cloud, as opposed
   * to the first timestamp which is measured locally on the fitness device in seconds since the UNIX epoch.
   * Because of this, data connectivity is a must.</p>
   *
   * <p>This call is asynchronous, i.e. it will return immediately and execute the responceHandler when complete.</p>
   *
   * @param usrName    username
   * @param pwd        password
   * @param tlocalSecs timestamp of earliest recorded activity in seconds since UNIX epoch.
   * @param tUpload    upload timestamp in seconds since UNIX epoch.
   * @param appId      application id
   * @param handler    Response handler that will get called when call is complete.
   */
  public void downloadActUplSince(final String usrName, final String pwd, final long tlocalSecs, final long tUpload, final String appId, final downloadActUplSinceResponseHandler handler) {
    // No onPostExecute is overridden. The handler is called from doInBackground on the AsyncTask
    // worker thread, so it must hand off to the main thread before touching views.
    new AsyncTask<Void, Void, Void>() {
      @Override
      protected Void doInBackground(Void... params) {
        try {
          // The five-argument URI constructor quotes characters that are illegal in a query but
          // keeps "&" and "=" as separators. attach=0 and max_rows=1000 are fixed for every call,
          // and tUpload and tlocalSecs are sent as whole seconds.
          URI uri = new URI("https", CLOUD_ENDPOINT, "/download_act_upl_since", format("login=%s&passwd=%s&t_upload=%d&min_tlocal=%d&attach=0&app_id=%s&max_rows=1000", usrName, pwd, tUpload, tlocalSecs, appId), null);
          URL url = uri.toURL();
          HttpURLConnection conn = (HttpURLConnection) url.openConnection();
          try {
            // No request method is set, so this is a GET. getResponseCode connects and waits for
            // the reply.
            int respCode = conn.getResponseCode();
            if (respCode >= 200 && respCode < 300) {
              BufferedReader br = new BufferedReader(new InputStreamReader(conn.getInputStream(), "UTF-8"));
              try {
                String s = stringFromBufferedReader(br).trim();
                logd(this, format("uri=%s response=%s", url.getPath(), s));
                if (isJson(s)) {
                  Gson gson = new Gson();
                  // Plain Gson with default naming, so JSON keys must match the Java field names
                  // exactly, unlike the underscore policy used for login.
                  LKActivityDownloadResponse resp = gson.fromJson(s, LKActivityDownloadResponse.class);
                  // Set after parsing, so the status is always OK on this path, whatever the JSON
                  // held.
                  resp.status = LKActivityDownloadResponse.Status.OK;
                  handler.handleResponse(resp);
                }
                else {
                  Timber.e("Got unexpected response=" + s);
                  // A 2xx reply whose trimmed body is not JSON is reported as GENERIC_ERROR.
                  handler.handleResponse(new LKActivityDownloadResponse(LKActivityDownloadResponse.Status.GENERIC_ERROR));
                }
              }
              finally {
                try {
                  br.close();
                }
                catch (IOException ex) {
                  Timber.e(ex, "io exception");
                }
              }
            }
            else {
              // Non-2xx codes count as a generic error, not a network error.
              Timber.e("got error HTTP status code=" + respCode);
              handler.handleResponse(new LKActivityDownloadResponse(LKActivityDownloadResponse.Status.GENERIC_ERROR));
            }
          }
          finally {
            conn.disconnect();
          }
        }
        catch (URISyntaxException | MalformedURLException ex) {
          // A bad URI is treated as a request problem (GENERIC_ERROR), while any I/O failure below
          // is NETWORK_ERROR.
          Timber.e(ex, "bad uri");
          handler.handleResponse(new LKActivityDownloadResponse(LKActivityDownloadResponse.Status.GENERIC_ERROR));
        }
        catch (IOException ex) {
          Timber.e(ex, "io error");
          handler.handleResponse(new LKActivityDownloadResponse(LKActivityDownloadResponse.Status.NETWORK_ERROR));
        }
        // The task result is unused because the handler has already been called inside
        // doInBackground.
        return null;
      }
    }.execute();
  }

  /**
   * Download all activities recorded on a fitness device for username "usrName" and password
   * "pwd" in JSON format. This call is asynchronous, i.e. it will return immediately and
   * execute the responseHandler when complete.
   *
   * @param usrName    username
   * @param pwd        password
   * @param tlocalSecs timestamp of latest recorded activity in seconds since UNIX epoch.
   * @param appId      application id
   * @param handler    Response handler. Will be invoked when call is complete.
   */
  public void downloadActBefore(final String usrName, final String pwd, final long tlocalSecs, final String appId, final downloadActBeforeResponseHandler handler) {
    // Same flow and threading as downloadActUplSince. The handler is called on the worker thread,
    // and parsing and status mapping are identical.
    new AsyncTask<Void, Void, Void>() {
      @Override
      protected Void doInBackground(Void... params) {
        try {
          // Sends a single tlocal bound and no t_upload or max_rows, so the server's own limits
          // decide how many rows return.
          URI uri = new URI("https", CLOUD_ENDPOINT, "/download_act_before", format("login=%s&passwd=%s&tlocal=%d&attach=0&app_id=%s", usrName, pwd, tlocalSecs, appId), null);
          URL url = uri.toURL();
          HttpURLConnection conn = (HttpURLConnection) url.openConnection();
          try {
            int respCode = conn.getResponseCode();
            if (respCode >= 200 && respCode < 300) {
              BufferedReader br = new BufferedReader(new InputStreamReader(conn.getInputStream(), "UTF-8"));
              try {
                String s = stringFromBufferedReader(br).trim();
                logd(this, format("uri=%s response=%s", url.getPath(), s));
                if (isJson(s)) {
                  Gson gson = new Gson();
                  LKActivityDownloadResponse resp = gson.fromJson(s, LKActivityDownloadResponse.class);
                  // Overwrites any status from the JSON with OK, as in downloadActUplSince.
                  resp.status = LKActivityDownloadResponse.Status.OK;
                  handler.handleResponse(resp);
                }
                else {
                  Timber.e("Got unexpected response=" + s);
                  handler.handleResponse(new LKActivityDownloadResponse(LKActivityDownloadResponse.Status.GENERIC_ERROR));
                }
              }
              finally {
                try {
                  br.close();
                }
                catch (IOException ex) {
                  // Only the exception message is logged here, without the stack trace.
                  Timber.e(ex.getMessage());
                }
              }
            }
            else {
              Timber.e("got error HTTP status code=" + respCode);
              handler.handleResponse(new LKActivityDownloadResponse(LKActivityDownloadResponse.Status.GENERIC_ERROR));
            }
          }
          finally {
            conn.disconnect();
          }
        }
        catch (URISyntaxException | MalformedURLException ex) {
          Timber.e(ex, "bad uri");
          handler.handleResponse(new LKActivityDownloadResponse(LKActivityDownloadResponse.Status.GENERIC_ERROR));
        }
        catch (IOException ex) {
          // I/O failures map to NETWORK_ERROR, matching downloadActUplSince.
          Timber.e(ex, "io error");
          handler.handleResponse(new LKActivityDownloadResponse(LKActivityDownloadResponse.Status.NETWORK_ERROR));
        }
        return null;
      }
    }.execute();
  }

  /**
   * Send in app feedback.
   *
   * @param comment         message.
   * @param responseHandler Response handler. Will be invoked when call is complete.
   */
  public void giveFeedback(final String comment, final LKAppFeedbackResponseHandler responseHandler) {
    // The result is returned from doInBackground and delivered by onPostExecute, so
    // responseHandler runs on the main thread.
    final AsyncTask<Void, Void, LKAppRatingResponse> task = new AsyncTask<Void, Void, LKAppRatingResponse>() {
      @Override
      protected LKAppRatingResponse doInBackground(Void... params) {
        HttpURLConnection con = null;
        try {
          LKLumoKitMgr lkMgr = LKLumoKitMgr.getInstance();

          // Arguments follow the template order. The rating is always 0, and the time is whole
          // seconds, for example 12345678 ms giving 12345. A comment He said "hi" becomes "He said
          // \"hi\"", quotes included. The app id uses toString, not getLongIdStr as in the
          // firmware check.
          String body = format(FEEDBACK_BODY_FORMAT,
              lkMgr.getAppVersion(), JSONObject.quote(comment), 0, System.currentTimeMillis() / 1000, lkMgr.getOwner(),
              lkMgr.getPassword(), lkMgr.getApplicationId().toString());

          logd(LKCloudMgr.this, format("in app feedback comment=%s", comment));

          // Same /upload endpoint as uploadActs and uploadOwnerMetadata; the field name before "="
          // (user_events here) tells the requests apart.
          URI uri = new URI("https", CLOUD_ENDPOINT, "/upload", null);
          URL url = uri.toURL();
          con = (HttpURLConnection) url.openConnection();
          con.setRequestMethod("POST");
          con.setDoOutput(true);
          // The fixed length counts UTF-8 bytes, so a comment with multi-byte characters still
          // matches the bytes written.
          con.setFixedLengthStreamingMode(body.getBytes("UTF-8").length);
          BufferedWriter bw = new BufferedWriter(new OutputStreamWriter(con.getOutputStream(), "UTF-8"));
          try {
            bw.write(body);
            bw.flush();
            int respCode = con.getResponseCode();
            if (respCode >= 200 && respCode < 300) {
              BufferedReader br = new BufferedReader(new InputStreamReader(con.getInputStream(), "UTF-8"));
              try {
                String strResp = stringFromBufferedReader(br);
                Timber.d(format("in app feedback response: code=%d body=%s", respCode, strResp));

                // Success only when the trimmed body ends with exactly "status_code":0. For
                // example, a body ending ,"status_code":0 gives OK, while one ending
                // ,"status_code":3 gives GENERIC_ERROR.
                if (strResp.trim().endsWith("\"status_code\":0")) {
                  return new LKAppRatingResponse(LKAppRatingResponse.Status.OK);
                }
                Timber.e(format("got error response to in app feedback call, resp=%s", strResp));
                return new LKAppRatingResponse(LKAppRatingResponse.Status.GENERIC_ERROR);
              }
              finally {
                try {
                  br.close();
                }
                catch (IOException ex) {
                  Timber.e(ex.getMessage());
                }
              }
            }
            // Reached only for non-2xx codes, because the 2xx branch always returns; those codes
            // map to NETWORK_ERROR.
            Timber.e(format("got non 2xx response coe to in app feedback;resp code=%d", respCode));
            return new LKAppRatingResponse(LKAppRatingResponse.Status.NETWORK_ERROR);
          }
          finally {
            try {
              bw.close();
            }
            catch (IOException ex) {
              Timber.e(ex, "io exception");
            }
          }
        }
        catch (URISyntaxException ex) {
          Timber.e(ex, "bad uri");
          // Endpoint construction failures are GENERIC_ERROR with an error message attached.
          return new LKAppRatingResponse(LKAppRatingResponse.Status.GENERIC_ERROR).setErrMsg("bad endpoint uri");
        }
        catch (MalformedURLException ex) {
          Timber.e(ex, "bad uri");
          return new LKAppRatingResponse(LKAppRatingResponse.Status.GENERIC_ERROR).setErrMsg("bad endpoint uri");
        }
        catch (IOException ex) {
          Timber.e(ex, "io error");
          // Any connect, write or read failure becomes NETWORK_ERROR.
          return new LKAppRatingResponse(LKAppRatingResponse.Status.NETWORK_ERROR).setErrMsg("bad endpoint uri");
        }
        finally {
          // con is null only if the failure came before openConnection; otherwise the connection
          // is released on every return path.
          if (con != null) {
            con.disconnect();
          }
        }
      }

      @Override
      protected void onPostExecute(LKAppRatingResponse resp) {
        // Runs on the main thread with whatever doInBackground returned; it is never null, because
        // every path returns a response object.
        responseHandler.handleResponse(resp);
      }
    };
    task.execute();
  }

  /**
   * Retrieve application metadata - currently only supported for LKCommonConstants.ApplicationId.LUMO_LIFT.
   *
   * @param appId LKCommonConstants.ApplicationId that identifies which application is the owner of metadata.
   * @return LKAppMetadataResponse that wraps the metadata
   */
  public LKAppMetadataResponse getAppMetadata(LKCommonConstants.ApplicationId appId) {
    // Synchronous, and only LUMO_LIFT is accepted. Any other value, null included, throws
    // IllegalArgumentException before any network work.
    if (LKCommonConstants.ApplicationId.LUMO_LIFT != appId) {
      throw new IllegalArgumentException("unsupported appId=" + appId);
    }

    HttpURLConnection con = null;
    try {
      // A fixed account name is used, so the metadata does not depend on the current owner or
      // their credentials.
      String username = "_defaults_lift";

      // Every query value is fixed; only the username comes from a variable, and it is always the
      // constant above.
      URI uri = new URI("https", CLOUD_ENDPOINT, "/retrieve_owner_json", format("login=%s&label=startup_parms&passwd=dummy&t_upload=0", username), null);
      URL url = uri.toURL();
      con = (HttpURLConnection) url.openConnection();

      int respCode = con.getResponseCode();
      if (respCode >= 200 && respCode < 300) {
        // No charset is given, so the body is decoded with the platform default.
        BufferedReader in = new BufferedReader(new InputStreamReader(con.getInputStream()));
        try {
          String strResp = stringFromBufferedReader(in).trim();

          if (isJson(strResp)) {
            Gson gson = new Gson();
            // Default Gson naming; the status is set afterwards, so the JSON cannot decide it.
            LKAppMetadataResponse resp = gson.fromJson(strResp, LKAppMetadataResponse.class);

            resp.setStatus(LKAppMetadataResponse.Status.OK);

            return resp;
          }
          Timber.e("non JSON resp from server=" + strResp);
          return new LKAppMetadataResponse(LKAppMetadataResponse.Status.GENERIC_ERROR);
        }
        finally {
          try {
            in.close();
          }
          catch (IOException ex) {
            Timber.e(ex, "io exception");
          }
        }
      }
      // Non-2xx codes return NETWORK_ERROR here, while some other methods report them as
      // GENERIC_ERROR.
      Timber.e("got bad response code when trying to retrieve url=" + url);
      return new LKAppMetadataResponse(LKAppMetadataResponse.Status.NETWORK_ERROR);
    }
    catch (URISyntaxException ex) {
      Timber.e(ex, "bad uri");
      return new LKAppMetadataResponse(LKAppMetadataResponse.Status.GENERIC_ERROR);
    }
    catch (MalformedURLException ex) {
      Timber.e(ex, "bad uri");
      return new LKAppMetadataResponse(LKAppMetadataResponse.Status.GENERIC_ERROR);
    }
    catch (IOException ex) {
      Timber.e(ex, "io error");
      // Any I/O failure, including connect and read errors, becomes NETWORK_ERROR.
      return new LKAppMetadataResponse(LKAppMetadataResponse.Status.NETWORK_ERROR);
    }
    finally {
      // Released on every return path once the connection exists.
      if (con != null) {
        con.disconnect();
      }
    }
  }


  /**
   * Reset backend cloud password for a user.
   *
   * @param usrName username.
   * @param handler Response handler. Will be invoked when call is complete.
   */
  public void resetPassword(final String usrName, final LKResetPasswordResponseHandler handler) {
    // The result is passed through onPostExecute, so handler.handle runs on the main thread.
    AsyncTask<Void, Void, LKResetPasswordResponse> task = new AsyncTask<Void, Void, LKResetPasswordResponse>() {
      @Override
      protected LKResetPasswordResponse doInBackground(Void... params) {
        try {
          // Built by string formatting, with the login encoded by URLEncoder. For example, "a b@c"
          // becomes "a+b%40c", since URLEncoder writes a space as "+".
          URL url = new URL(format("https://%s/reset_passwd?login=%s", CLOUD_ENDPOINT, URLEncoder.encode(usrName, "UTF-8")));
          HttpURLConnection con = (HttpURLConnection) url.openConnection();
          try {
            int respCode = con.getResponseCode();
            if (respCode >= 200 && respCode < 300) {
              // Decoded with the platform default charset, as no charset is passed.
              BufferedReader in = new BufferedReader(new InputStreamReader(con.getInputStream()));
              try {
                String strResponse = stringFromBufferedReader(in).trim();
                Timber.d(format("rest_passwd response body=%s", strResponse));
                // Prefix match on the trimmed body, so "OK" followed by any text still counts as
                // success.
                if (strResponse.startsWith("OK")) {
                  // no problem
                  return new LKResetPasswordResponse(LKResetPasswordResponse.Status.OK);
                }
                // An unknown login gets its own status so callers can tell it apart from other
                // errors.
                if (strResponse.startsWith("ERROR:unknown_login")) {
                  return new LKResetPasswordResponse(LKResetPasswordResponse.Status.UNKNOWN_LOGIN_ERROR);
                }
                // Any other 2xx body, including an empty one, is a generic error.
                return new LKResetPasswordResponse(LKResetPasswordResponse.Status.GENERIC_ERROR);
              }
              finally {
                try {
                  in.close();
                }
                catch (IOException ex) {
                  Timber.e(ex, "io exception");
                }
              }
            }
            // Non-2xx codes map to GENERIC_ERROR, not NETWORK_ERROR.
            Timber.e("got bd http resp code=" + respCode);
            return new LKResetPasswordResponse(LKResetPasswordResponse.Status.GENERIC_ERROR);
          }
          finally {
            con.disconnect();
          }
        }
        catch (MalformedURLException ex) {
          // Must precede the IOException catch because MalformedURLException is a subclass of it.
          Timber.e(ex, "bad url");
          return new LKResetPasswordResponse(LKResetPasswordResponse.Status.GENERIC_ERROR);
        }
        catch (IOException ex) {
          // Also catches UnsupportedEncodingException from URLEncoder, so that would surface as
          // NETWORK_ERROR.
          Timber.e(ex, "network error");
          return new LKResetPasswordResponse(LKResetPasswordResponse.Status.NETWORK_ERROR);
        }
      }

      @Override
      protected void onPostExecute(LKResetPasswordResponse resp) {
        handler.handle(resp);
      }
    };
    task.execute();
  }

  /**
   * Download image associated with a username and password to a file represented by path.
   *
   * @param usrName          username
   * @param pwd              password
   * @param label            label
   * @param downloadFilePath path where the image will be put
   * @param handler          Response handler. Will be invoked when call is complete.
   */
  public void downloadImage(final String usrName, final String pwd, final String label, final String downloadFilePath, final LKDownloadImageResponseHandler handler) {
    // The result reaches the handler through onPostExecute, on the main thread.
    AsyncTask<Void, Void, LKDownloadImageResponse> task = new AsyncTask<Void, Void, LKDownloadImageResponse>() {
      @Override
      protected LKDownloadImageResponse doInBackground(Void... params) {
        // Values are placed as given; the URI constructor below only quotes characters that are
        // illegal in a query.
        String query = format("login=%s&passwd=%s&label=%s", usrName, pwd, label);
        try {
          URI uri = new URI("https", CLOUD_ENDPOINT, "/download_image", query, null);
          URL url = uri.toURL();
          HttpURLConnection con = (HttpURLConnection) url.openConnection();
          try {
            int respCode = con.getResponseCode();
            if (respCode >= 200 && respCode < 300) {
              // Raw bytes with no gzip layer, unlike the firmware download.
              BufferedInputStream in = new BufferedInputStream(con.getInputStream());
              try {
                byte[] buff = new byte[4096];
                // Whatever the server returned, image or error text, is written to
                // downloadFilePath. FileOutputStream truncates any earlier file there, and on
                // error replies the file keeps the error text.
                BufferedOutputStream os = new BufferedOutputStream(new FileOutputStream(downloadFilePath));
                try {
                  int len;
                  while ((len = in.read(buff, 0, buff.length)) > -1) {
                    os.write(buff, 0, len);
                  }
                  // Flushed before the isImage check so the file on disk holds every byte; the
                  // stream itself is closed later in the finally block.
                  os.flush();

                  // do some minimal check to see if we have an actual image at the end of this
                  if (isImage(downloadFilePath)) {
                    return new LKDownloadImageResponse(LKDownloadImageResponse.Status.OK);
                  }
                  // When the file is not an image, it is read back as text. The exact body
                  // "nodata", or any body starting "err_img_not_found", means the user has no
                  // image.
                  String body = getTextFromFile(downloadFilePath).trim();
                  if (body.equals("nodata") || body.startsWith("err_img_not_found")) {
                    return new LKDownloadImageResponse(LKDownloadImageResponse.Status.NO_IMAGE);
                  }
                  // Any other text means the server sent something that is neither an image nor a
                  // known no-image reply.
                  Timber.e("server returned an error instead of a file;err body=" + body);
                  return new LKDownloadImageResponse(LKDownloadImageResponse.Status.GENERIC_ERROR);
                }
                finally {
                  try {
                    os.close();
                  }
                  catch (IOException ex) {
                    Timber.e(ex, "io exception");
                  }
                }
              }
              finally {
                try {
                  in.close();
                }
                catch (IOException ex) {
                  Timber.e(ex, "io exception");
                }
              }
            }
          }
          finally {
            // Non-2xx codes skip the branch above without returning, and fall through to the final
            // GENERIC_ERROR.
            con.disconnect();
          }
        }
        catch (URISyntaxException ex) {
          // URI errors are only logged and then fall through to the GENERIC_ERROR return at the
          // end.
          Timber.e(ex, "uri syntax error");
        }
        catch (MalformedURLException ex) {
          Timber.e(ex, "uri syntax error");
        }
        catch (IOException ex) {
          Timber.e(ex, "io error");
          // Only I/O failures (connect, read, file write) return NETWORK_ERROR.
          return new LKDownloadImageResponse(LKDownloadImageResponse.Status.NETWORK_ERROR);
        }
        // Reached for non-2xx replies and URI errors.
        return new LKDownloadImageResponse(LKDownloadImageResponse.Status.GENERIC_ERROR);
      }

      @Override
      protected void onPostExecute(LKDownloadImageResponse resp) {
        // Runs on the main thread with a non-null response.
        handler.handle(resp);
      }
    };
    task.execute();
  }

  /**
   * Upload an image to the backend cloud.
   *
   * @param usrName   username
   * @param pwd       password
   * @param label     label
   * @param imagePath path to the file that will be uploaded
   * @param handler   Response handler. Will be invoked when call is complete.
   */
  public void uploadImage(final String usrName, final String pwd, final String label, final String imagePath, final LKUploadImageResponseHandler handler) {
    // Sends a multipart/form-data POST with three text fields and the image file. The result is
    // delivered to handler on the main thread.
    AsyncTask<Void, Void, LKUploadImageResponse> task = new AsyncTask<Void, Void, LKUploadImageResponse>() {
      @Override
      protected LKUploadImageResponse doInBackground(Void... params) {
        // Declared outside the inner try so its finally can close it; it stays null if
        // getOutputStream is never reached.
        BufferedOutputStream wr = null;
        HttpURLConnection con = null;
        try {
          URL url = new URL(format("https://%s/upload_image", CLOUD_ENDPOINT));
          con = (HttpURLConnection) url.openConnection();
          try {
            con.setRequestMethod("POST");
            // The only request in this class with explicit timeouts: 10 s to connect and 30 s to
            // read.
            con.setReadTimeout(30000);
            con.setConnectTimeout(10000);
            con.setDoOutput(true);

            // The whole multipart body is built in memory before sending, so its exact length is
            // known for the header. The buffer starts at 20480 bytes and grows with the image.
            ByteArrayOutputStream baos = new ByteArrayOutputStream(2048 * 10);
            // Every delimiter line and the closing line below use this same value, which must
            // match the one declared in the Content-Type header.
            String boundary = "V2ymHFg03ehbqgZCaKO6jy";
            con.addRequestProperty("Content-Type", format("multipart/form-data; boundary=%s", boundary));
            StringBuffer body = new StringBuffer();
            // A HashMap, so the three text parts may be written in any order.
            Map<String, String> fields = new HashMap<>();
            fields.put("login", usrName);
            fields.put("passwd", pwd);
            fields.put("label", label);

            for (String key : fields.keySet()) {
              // Each text part is "--", the boundary and CRLF, then the disposition line, a blank
              // line, and the value followed by CRLF.
              body.append(format("--%s\r\n", boundary));
              body.append(format("Content-Disposition: form-data; name=\"%s\"\r\n\r\n", key));
              body.append(format("%s\r\n", fields.get(key)));
            }
            // The file part always claims filename image.jpg and type image/jpeg, whatever the
            // actual file holds.
            body.append(format("--%s\r\n", boundary))
                .append("Content-Disposition: form-data; name=\"file\"; filename=\"image.jpg\"\r\n")
                .append("Content-Type: image/jpeg\r\n\r\n");

            try {
              int countOfBytes = 0;
              // The header text is counted in UTF-8 bytes so the running total matches what baos
              // holds.
              byte[] data = body.toString().getBytes("UTF-8");
              countOfBytes += data.length;
              baos.write(data, 0, data.length);

              // A missing file throws FileNotFoundException, an IOException, which ends in
              // NETWORK_ERROR.
              BufferedInputStream fi = new BufferedInputStream(new FileInputStream(new File(imagePath)));
              try {
                byte[] buf = new byte[4096];
                int n;
                // Each chunk adds its real length n to the count, so countOfBytes always equals
                // baos.size().
                while ((n = fi.read(buf, 0, buf.length)) > -1) {
                  countOfBytes += n;
                  baos.write(buf, 0, n);
                }
              }
              finally {
                try {
                  fi.close();
                }
                catch (IOException ex) {
                  Timber.e(ex, "io exception");
                }
              }

              // CRLF ends the file data, then "--", the boundary and "--" mark the last part. The
              // suffix is the boundary length plus 8 bytes.
              StringBuffer suffix = new StringBuffer();
              suffix.append("\r\n")
                  .append(format("--%s--\r\n", boundary));
              data = suffix.toString().getBytes("UTF-8");
              countOfBytes += data.length;
              baos.write(data, 0, data.length);

              // The header must be added before getOutputStream connects; the value is the exact
              // body size computed above.
              con.addRequestProperty("Content-Length", format("%d", countOfBytes));
              wr = new BufferedOutputStream(con.getOutputStream());
              baos.flush();
              Timber.d(format("raw body size=%d", baos.size()));
              // Sends the buffered body in one pass; closing wr in the finally ends the request
              // body before the response is read.
              baos.writeTo(wr);
              wr.flush();
            }
            finally {
              if (wr != null) {
                try {
                  wr.close();
                }
                catch (IOException ex) {
                  Timber.e(ex, "io exception");
                }
              }
            }

            int respCode = con.getResponseCode();
            if (respCode >= 200 && respCode < 300) {
              BufferedReader in = new BufferedReader(new InputStreamReader(con.getInputStream(), "UTF-8"));
              try {
                String respStr = stringFromBufferedReader(in);
                Timber.d(format("upload image response=%s", respStr));
                // Success only when the trimmed body starts with ok_image_stored; any other 2xx
                // text is GENERIC_ERROR.
                if (respStr.trim().startsWith("ok_image_stored")) {
                  return new LKUploadImageResponse(LKUploadImageResponse.Status.OK);
                }
                return new LKUploadImageResponse(LKUploadImageResponse.Status.GENERIC_ERROR);
              }
              finally {
                try {
                  in.close();
                }
                catch (IOException ex) {
                  Timber.e(ex, "io exception");
                }
              }
            }
            // For non-2xx codes, the error stream is read only for the log. It is null when the
            // error has no body, which gives an empty string.
            String errBody = con.getErrorStream() == null ? "" : stringFromBufferedReader(new BufferedReader(new InputStreamReader(con.getErrorStream())));
            Timber.e(format("got bad resp code to upload image=%d body=%s", respCode, errBody));
            return new LKUploadImageResponse(LKUploadImageResponse.Status.GENERIC_ERROR);
          }
          finally {
            con.disconnect();
          }
        }
        catch (MalformedURLException ex) {
          Timber.e(ex, "bad url");
          return new LKUploadImageResponse(LKUploadImageResponse.Status.GENERIC_ERROR);
        }
        catch (IOException ex) {
          Timber.e(ex, "network error");
          // Any I/O failure, including a missing image file, becomes NETWORK_ERROR.
          return new LKUploadImageResponse(LKUploadImageResponse.Status.NETWORK_ERROR);
        }
      }

      @Override
      protected void onPostExecute(LKUploadImageResponse resp) {
        handler.handle(resp);
      }
    };
    task.execute();
  }

  /**
   * Claim a fitness device. A fitness device can be owned by just one user.
   *
   * @param usrName       username
   * @param pwd           password
   * @param platform      platform
   * @param sensorId      sensor id of the fitness device
   * @param handler       Response handler. Will be invoked when call is complete.
   * @param applicationId LKCommonConstants.ApplicationId
   */
  public void ownSensor(final String usrName, final String pwd, final String platform, final String sensorId, final LKOwnSensorResponseHandler handler, LKCommonConstants.ApplicationId applicationId) {
    // The claim result is delivered through onPostExecute, so handler runs on the main thread.
    AsyncTask<Void, Void, LKOwnSensorResponse> ownTask = new AsyncTask<Void, Void, LKOwnSensorResponse>() {
      @Override
      protected LKOwnSensorResponse doInBackground(Void... params) {
        // clientos is always "android" and app_id uses applicationId.toString(); the other values
        // are inserted as passed.
        String query = format("login=%s&passwd=%s&platform=%s&clientos=%s&sensor_id=%s&app_id=%s", usrName, pwd, platform, "android", sensorId, applicationId.toString());
        try {
          // Created outside the inner try so the inner IOException handler can name the path in
          // its log.
          URI uri = new URI("https", CLOUD_ENDPOINT, "/own", query, null);
          try {
            URL url = uri.toURL();
            HttpURLConnection con = (HttpURLConnection) url.openConnection();
            try {
              int respCode = con.getResponseCode();
              if (respCode >= 200 && respCode < 300) {
                BufferedReader in = new BufferedReader(new InputStreamReader(con.getInputStream(), "UTF-8"));
                try {
                  String strResponse = stringFromBufferedReader(in);
                  logd(getClass().getSimpleName(), format("ownSensor response=%s", strResponse));
                  // Each check uses the trimmed body's prefix. For example, "ERROR:wrong_password"
                  // followed by more text still maps to WRONG_PASSWORD_ERROR.
                  if (strResponse.trim().startsWith("OK")) {
                    return new LKOwnSensorResponse(LKOwnSensorResponse.StatusCode.OK);
                  }
                  if (strResponse.trim().startsWith("ERROR:wrong_password")) {
                    return new LKOwnSensorResponse(LKOwnSensorResponse.StatusCode.WRONG_PASSWORD_ERROR);
                  }
                  if (strResponse.trim().startsWith("ERROR:sensor_owned_by_other")) {
                    return new LKOwnSensorResponse(LKOwnSensorResponse.StatusCode.SENSOR_ONWED_BY_OTHER_ERROR);
                  }
                  // Any other 2xx text, including an empty body, is GENERIC_ERROR.
                  return new LKOwnSensorResponse(LKOwnSensorResponse.StatusCode.GENERIC_ERROR);
                }
                finally {
                  try {
                    in.close();
                  }
                  catch (IOException ex) {
                    Timber.e(ex, "io exception");
                  }
                }
              }
              // Non-2xx codes map to NETWORK_ERROR.
              Timber.e(format("got bad resp code=%d", respCode));
              return new LKOwnSensorResponse(LKOwnSensorResponse.StatusCode.NETWORK_ERROR);
            }
            finally {
              con.disconnect();
            }
          }
          catch (IOException ex) {
            // Also catches MalformedURLException from toURL, an IOException subclass, so a bad URL
            // reports NETWORK_ERROR too.
            Timber.e(ex, "couldn't open connection to " + uri.getPath());
            return new LKOwnSensorResponse(LKOwnSensorResponse.StatusCode.NETWORK_ERROR);
          }
        }
        catch (URISyntaxException ex) {
          // A URI syntax failure is reported as NETWORK_ERROR as well.
          Timber.e(ex, "bad uri");
          return new LKOwnSensorResponse(LKOwnSensorResponse.StatusCode.NETWORK_ERROR);
        }
      }

      @Override
      protected void onPostExecute(LKOwnSensorResponse resp) {
        handler.handle(resp);
      }
    };
    ownTask.execute();
  }

  /**
   * Register a user with some platform information
   *
   * @param usrName  username
   * @param pwd      password
   * @param platform platform
   * @param handler  Response handler. Will be invoked when call is complete.
   */
  public void registerUser(final String usrName, final String pwd, final String platform, final LKRegisterUserResponseHandler handler, LKCommonConstants.ApplicationId applicationId) {
    // Registration runs through ownSensor with a random UUID string plus "_fake" as the sensor id,
    // so every call sends an id never used before.
    String fakeSensorId = format("%s_fake", UUID.randomUUID().toString());
    ownSensor(usrName, pwd, platform, fakeSensorId, new LKOwnSensorResponseHandler() {
      @Override
      public void handle(LKOwnSensorResponse resp) {
        // Only the status code is carried over. This runs in ownSensor's onPostExecute, so the
        // registration handler is also called on the main thread.
        LKRegistrationResponse regResp = new LKRegistrationResponse(resp.statusCode);
        handler.handle(regResp);
      }
    }, applicationId);
  }

  /**
   * Synchronous call to upload userActivities to the backend server for LKLumoKitMgr.owner.
   * Must be called from a non-main thread context!
   *
   * @param jsonBatch A List of JSON strings that will be "batch uploaded".
   * @return LKActivityUploadResponse
   */
  public LKActivityUploadResponse uploadActs(List<String> jsonBatch) {
    // Blocks on network I/O on the calling thread. con stays null if setup fails before
    // openConnection.
    HttpURLConnection con = null;
    try {
      LKCommonConstants.ApplicationId appId = LKLumoKitMgr.getInstance().getApplicationId();
      String appVersion = LKLumoKitMgr.getInstance().getAppVersion();

      // Posts to the same /upload path as feedback and metadata, marked by the activities field
      // name.
      URI uri = new URI("https", CLOUD_ENDPOINT, "/upload", null);
      URL url = uri.toURL();
      con = (HttpURLConnection) url.openConnection();
      con.setRequestMethod("POST");
      con.setDoOutput(true);

      // jsonBatch must hold at least one element; get(0) on an empty list throws
      // IndexOutOfBoundsException, which this method does not catch. Elements are joined with
      // commas, so {"a":1} and {"b":2} become {"a":1},{"b":2}.
      StringBuilder sb = new StringBuilder();
      sb.append(jsonBatch.get(0));
      for (int i = 1; i < jsonBatch.size(); i++) {
        sb.append(",").append(jsonBatch.get(i));
      }

      // Builds activities={"records":[...],"clientos":"android","app_id":...,"app_version":...},
      // with the batch text inserted as given.
      String strBody = format("activities={\"records\":[%s],\"clientos\":\"android\",\"app_id\":\"%s\",\"app_version\":\"%s\"}", sb.toString(), appId.toString(), appVersion);

      // No streaming mode is set, so HttpURLConnection buffers the whole body before sending. The
      // writer uses the platform default charset.
      BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(con.getOutputStream()));
      try {
        writer.write(strBody);
        writer.flush();
        int respCode = con.getResponseCode();
        if (respCode >= 200 && respCode < 300) {
          BufferedReader in = new BufferedReader(new InputStreamReader(con.getInputStream(), "UTF-8"));
          try {
            String strResp = stringFromBufferedReader(in);
            // Same success rule as feedback: the trimmed body must end with exactly
            // "status_code":0.
            if (strResp.trim().endsWith("\"status_code\":0")) {
              return new LKActivityUploadResponse(LKActivityUploadResponse.Status.OK);
            }
            // The server's body is kept in the error message so callers can log it.
            return new LKActivityUploadResponse(LKActivityUploadResponse.Status.GENERIC_ERROR).setErrMsg(
              format("server err resp=%s", strResp));
          }
          finally {
            try {
              in.close();
            }
            catch (IOException ex) {
              Timber.e(ex, "io exception");
            }
          }
        }
        // Non-2xx codes are GENERIC_ERROR here, with the code in the message.
        return new LKActivityUploadResponse(LKActivityUploadResponse.Status.GENERIC_ERROR).setErrMsg(
          "got unsuccessful status code=" + respCode);
      }
      finally {
        try {
          writer.close();
        }
        catch (IOException ex) {
          Timber.e(ex, "io exception");
        }
      }
    }
    catch (URISyntaxException | IOException ex) {
      Timber.e(ex, "couldn't upload act");
      // URISyntaxException and every IOException, including a bad URL, map to NETWORK_ERROR.
      return new LKActivityUploadResponse(LKActivityUploadResponse.Status.NETWORK_ERROR);
    }
    finally {
      if (con != null) {
        con.disconnect();
      }
    }
  }

  /**
   * Asynchronously upload owner information to the backend server. Those details are otherwise called "owner_metadata".
   *
   * @param request Instance of LKUploadOwnerMetadataRequest
   * @param handler Response handler. Will be invoked when call is complete.
   */
  public void uploadOwnerMetadata(final LKUploadOwnerMetadataRequest request, final LKUploadOwnerMetadataResponseHandler handler) {
    // The result reaches handler on the main thread through onPostExecute. On success, the owner
    // stored in LKLumoKitMgr is also updated.
    AsyncTask<Void, Void, LKUploadOwnerMetadataResponse> uploadTask = new AsyncTask<Void, Void, LKUploadOwnerMetadataResponse>() {
      @Override
      protected LKUploadOwnerMetadataResponse doInBackground(Void... params) {
        String postUrl = format("https://%s/upload", CLOUD_ENDPOINT);

        try {
          URL url = new URL(postUrl);
          HttpURLConnection con = (HttpURLConnection) url.openConnection();
          try {
            con.setRequestMethod("POST");
            con.setDoOutput(true);

            // The whole request object is serialised by Gson with default field naming.
            String jsonStr = new Gson().toJson(request);
            String body = format("owner_metadata=%s", jsonStr);
            // body.length() counts chars, while the streaming length below counts UTF-8 bytes;
            // they differ when names contain non-ASCII letters.
            logd(this, format("uploadOwnerMetadata(): request body length=%d", body.length()));
            con.setFixedLengthStreamingMode(body.getBytes("UTF-8").length);
            BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(con.getOutputStream(), "UTF-8"));
            try {
              writer.write(body);
              writer.flush();
              int respCode = con.getResponseCode();
              if (respCode >= 200 && respCode < 300) {
                BufferedReader in = new BufferedReader(new InputStreamReader(con.getInputStream(), "UTF-8"));
                try {
                  String strResp = stringFromBufferedReader(in);
                  logd(getClass().getSimpleName(), format("registration response: code=%d body=%s", respCode, strResp));

                  // matches needs the whole trimmed body to fit, and "." does not cross line
                  // breaks. The body must be exactly two lines, the second ending in
                  // "status_code":0. For example, "stored\n{"status_code":0" matches, while a
                  // single-line body does not.
                  if (strResp.trim().matches(".*?\\n.*?\"status_code\"\\:0")) {
                    // build the login response from the uploaded record
                    LKLoginResponse resp = new LKLoginResponse();
                    // The record is copied field by field from the first request record, so the
                    // request needs at least one record.
                    LKLoginResponse.Record respRec = new LKLoginResponse.Record();
                    respRec.setFname(request.getRecords().get(0).getFname());
                    respRec.setLname(request.getRecords().get(0).getLname());
                    respRec.setBdate(request.getRecords().get(0).getBdate());
                    respRec.setGender(request.getRecords().get(0).getGender());
                    respRec.setHeight(request.getRecords().get(0).getHeight());
                    respRec.setWeight(request.getRecords().get(0).getWeight());
                    ArrayList<LKLoginResponse.Record> recList = new ArrayList<LKLoginResponse.Record>();
                    recList.add(respRec);
                    resp.setRecords(recList);
                    // Looked up so the current sensor MAC address is kept when the stored owner is
                    // replaced; with no logged-in user, null is passed instead.
                    LKLumoKitMgr.LKLoggedInUserDetails loggedInUserDetails = LKLumoKitMgr.getInstance().fetchLoggedInUser();
                    // The stored owner changes only on this success path, using the owner and
                    // password from the first uploaded record.
                    LKLumoKitMgr.getInstance().setOwner(request.getRecords().get(0).getOwner(), request.getRecords().get(0).getPasswd(), resp, loggedInUserDetails != null ? loggedInUserDetails.getSensorMacAddr() : null);
                    return new LKUploadOwnerMetadataResponse(LKUploadOwnerMetadataResponse.Status.OK);
                  }
                  // A 2xx body that fails the two-line pattern is GENERIC_ERROR and leaves the
                  // stored owner unchanged.
                  Timber.e(format("got error response to upload_metadata call, resp=%s", strResp));
                  return new LKUploadOwnerMetadataResponse(LKUploadOwnerMetadataResponse.Status.GENERIC_ERROR);
                }
                finally {
                  try {
                    in.close();
                  }
                  catch (IOException ex) {
                    Timber.e(ex, "io exception");
                  }
                }
              }
              else {
                // Non-2xx codes map to NETWORK_ERROR.
                Timber.e(format("got non 2xx response coe to upload owner metadata;resp code=%d", respCode));
                return new LKUploadOwnerMetadataResponse(LKUploadOwnerMetadataResponse.Status.NETWORK_ERROR);
              }
            }
            finally {
              try {
                writer.close();
              }
              catch (IOException ex) {
                Timber.e(ex, "io exception");
              }
            }
          }
          finally {
            con.disconnect();
          }
        }
        catch (MalformedURLException ex) {
          // The log includes the URL text; MalformedURLException is caught before its IOException
          // superclass.
          Timber.e(ex, format("bad url=%s", postUrl));
          return new LKUploadOwnerMetadataResponse(LKUploadOwnerMetadataResponse.Status.GENERIC_ERROR);
        }
        catch (IOException ex) {
          Timber.e(ex, "network error");
          return new LKUploadOwnerMetadataResponse(LKUploadOwnerMetadataResponse.Status.NETWORK_ERROR);
        }
      }

      @Override
      protected void onPostExecute(LKUploadOwnerMetadataResponse resp) {
        handler.handle(resp);
      }
    };
    uploadTask.execute();
  }

  /**
   * Check if the backend cloud service is up.
   *
   * @return true if cloud service is up, false otherwise.
   */
  public boolean isBackendUp() {
    // Synchronous, and true only for a 2xx reply. The status is the only thing checked; the body
    // is never read.
    HttpURLConnection con = null;
    try {
      // The current time in milliseconds makes each probe URL different from the last.
      String query = format("time=%d", System.currentTimeMillis());
      URI uri = new URI("https", CLOUD_ENDPOINT, "/uptest", query, null);
      URL url = uri.toURL();
      con = (HttpURLConnection) url.openConnection();
      try {
        int respCode = con.getResponseCode();
        logd(this, format("uptest response code=%d", respCode));
        if (respCode >= 200 && respCode < 300) {
          return true;
        }
        return false;
      }
      finally {
        con.disconnect();
      }
    }
    catch (URISyntaxException | MalformedURLException ex) {
      Timber.e(ex, "bad uri");
    }
    catch (IOException ex) {
      Timber.e(ex, "io err");
    }
    // Any URI or I/O failure counts as the backend being down.
    return false;
  }

  /**
   * Change the password for an account.
   *
   * @param email   Email address associated with an account.
   * @param oldPwd  Old password.
   * @param newPwd  New password.
   * @param handler Callback to invoke when method concludes.
   */
  public void changePassword(String email, String oldPwd, String newPwd, final LKChangePasswordResponseHandler handler) {
    // The result is delivered through onPostExecute, so handler runs on the main thread.
    AsyncTask<Void, Void, LKChangePasswordResponse> changePasswordTask = new AsyncTask<Void, Void, LKChangePasswordResponse>() {
      @Override
      protected LKChangePasswordResponse doInBackground(Void... params) {
        // This endpoint names the account field "owner", where the other calls use "login".
        String query = format("owner=%s&passwd=%s&passwd_new=%s", email, oldPwd, newPwd);
        try {
          URI uri = new URI("https", CLOUD_ENDPOINT, "/cpwd_owner", query, null);
          HttpURLConnection con = (HttpURLConnection) uri.toURL().openConnection();
          try {
            int respCode = con.getResponseCode();
            if (respCode >= 200 && respCode < 300) {
              BufferedReader br = new BufferedReader(new InputStreamReader(con.getInputStream()));
              try {
                String s = stringFromBufferedReader(br).trim();
                // Exact match after trimming. The password in LKLumoKitMgr is updated only when
                // the server confirms the change.
                if ("OK:passwd_changed".equals(s)) {
                  LKLumoKitMgr.getInstance().changePassword(email, newPwd);
                  return new LKChangePasswordResponse(LKChangePasswordResponse.Status.OK);
                }
                // A wrong old password or an unknown account both arrive as this exact text.
                if ("err_bad_login".equals(s)) {
                  return new LKChangePasswordResponse(LKChangePasswordResponse.Status.BAD_LOGIN);
                }
                logd(this, format("unexpected response from server=%s", s));
                return new LKChangePasswordResponse(LKChangePasswordResponse.Status.GENERIC_ERROR);
              }
              finally {
                try {
                  br.close();
                }
                catch (IOException ex) {
                  Timber.e(ex, "io exception");
                }
              }
            }
            // Non-2xx codes map to GENERIC_ERROR.
            Timber.e(format("non 2xx response from server=%d", respCode));
            return new LKChangePasswordResponse(LKChangePasswordResponse.Status.GENERIC_ERROR);
          }
          finally {
            con.disconnect();
          }
        }
        catch (URISyntaxException | MalformedURLException ex) {
          Timber.e(ex, "bad uri");
          return new LKChangePasswordResponse(LKChangePasswordResponse.Status.GENERIC_ERROR);
        }
        catch (IOException ex) {
          Timber.e(ex, "io err");
          // Only I/O failures map to NETWORK_ERROR.
          return new LKChangePasswordResponse(LKChangePasswordResponse.Status.NETWORK_ERROR);
        }
      }

      @Override
      protected void onPostExecute(LKChangePasswordResponse result) {
        handler.handle(result);
      }
    };
    changePasswordTask.execute();
  }

  /**
   * Login user on a background thread.
   *
   * @param usrName username.
   * @param pwd     password
   * @param handler callback to invoke when done.
   */
  public void loginUser(final String usrName, final String pwd, final LKLoginResponseHandler handler) {
    AsyncTask<Void, Void, LKLoginResponse> loginTask = new AsyncTask<Void, Void, LKLoginResponse>() {
      @Override
      protected LKLoginResponse doInBackground(Void... params) {
        // Runs the blocking login on the worker thread; the result goes to onPostExecute, so
        // handler runs on the main thread.
        return getLoginResponse(usrName, pwd);
      }

      @Override
      protected void onPostExecute(LKLoginResponse resp) {
        handler.handle(resp);
      }
    };
    loginTask.execute();
  }

  /**
   * Blocking login shared by loginUser. It fetches the owner_metadata record and, on a JSON reply,
   * stores the owner in LKLumoKitMgr before returning the parsed response.
   */
  private LKLoginResponse getLoginResponse(String username, String password) {
    // construct uri
    // download login object from server synchronously
    String query = String.format(Locale.US, "type=owner_metadata&login=%s&passwd=%s", username, password);
    try {
      // The URI constructor quotes illegal query characters; the username and password are
      // otherwise sent as given.
      URI uri = new URI("https", CLOUD_ENDPOINT, "/download", query, null);
      HttpURLConnection con = (HttpURLConnection) uri.toURL().openConnection();
      try {
        int respCode = con.getResponseCode();
        logd(getClass().getSimpleName(), String.format(Locale.US, "respCode=%d", respCode));
        if (respCode >= 200 && respCode < 300) {
          // inputstream is fine
          BufferedReader is = new BufferedReader(new InputStreamReader(con.getInputStream(), "UTF-8"));
          try {
            String respStr = stringFromBufferedReader(is);
            logd(getClass().getSimpleName(), format("respStr=%s", respStr));
            if (isJson(respStr)) {
              GsonBuilder builder = new GsonBuilder();
              // Records use the custom RecordDeserializer. Other fields map from underscore names,
              // so a Java field someField is read from some_field.
              builder.registerTypeAdapter(LKLoginResponse.Record.class, new LKLoginResponse.RecordDeserializer());
              Gson gson = builder.setFieldNamingPolicy(FieldNamingPolicy.LOWER_CASE_WITH_UNDERSCORES).create();
              // After parsing, the owner is stored with a null sensor MAC address, unlike
              // uploadOwnerMetadata, which keeps the existing one.
              LKLoginResponse loginResp = gson.fromJson(respStr, LKLoginResponse.class);

              // store an internal record of the current owner (login) of this LumoKit
              LKLumoKitMgr.getInstance().setOwner(username, password, loginResp, null);

              logd(this, format("login response=%s", loginResp.toString()));

              // The status is not set on this path; the response carries whatever Gson and the
              // deserializer filled in.
              return loginResp;
            }
            // Prefix match on the trimmed body; a non-JSON reply starting err_bad_login is
            // reported as BAD_LOGIN.
            if (respStr.trim().startsWith("err_bad_login")) {
              return new LKLoginResponse().setStatus(LKLoginResponse.Status.BAD_LOGIN);
            }
            Timber.e(format("got login error response=%s", respStr));
            return new LKLoginResponse().setStatus(LKLoginResponse.Status.GENERIC_ERROR);
          }
          finally {
            try {
              is.close();
            }
            catch (IOException ex) {
              Timber.e(ex, "io exception");
            }
          }
        }
        else {
          // inputstream isn't ok get the errorstream, which is null when the error has no body
          if (con.getErrorStream() == null) {
            // getErrorStream returns null when the error reply has no body, so there is nothing to
            // log.
            return new LKLoginResponse().setStatus(LKLoginResponse.Status.GENERIC_ERROR);
          }
          BufferedReader is = new BufferedReader(new InputStreamReader(con.getErrorStream(), "UTF-8"));
          try {
            String errResp = stringFromBufferedReader(is);
            // The error body is read only for logging; every non-2xx reply becomes GENERIC_ERROR.
            Timber.e(format("got error, http resp code=%s error body=%s", respCode, errResp));
            return new LKLoginResponse().setStatus(LKLoginResponse.Status.GENERIC_ERROR);
          }
          finally {
            try {
              is.close();
            }
            catch (IOException ex) {
              Timber.e(ex, "io exception");
            }
          }
        }
      }
      finally {
        con.disconnect();
      }
    }
    catch (URISyntaxException ex) {
      Timber.e(ex, "Exception parsing URL");
      return new LKLoginResponse().setStatus(LKLoginResponse.Status.GENERIC_ERROR);
    }
    catch (IOException ex) {
      Timber.e(ex, "Exception making login call");
      // MalformedURLException is an IOException subclass with no catch of its own here, so a bad
      // URL is reported as NETWORK_ERROR.
      return new LKLoginResponse().setStatus(LKLoginResponse.Status.NETWORK_ERROR);
    }
  }

  /**
   * Store a user's goals on the server.
   *
   * @param email         Email address used during user registration.
   * @param pwd           Password used during user registration.
   * @param tUpload       Timestamp of the upload in seconds since unix epoch, on localtime.
   * @param applicationId LKCommonConstants.ApplicationId
   * @param goals         List of {@link LKGoal}s that are being stored.
   * @return LKStoreGoalsResponse
   */
  public LKStoreGoalsResponse storeGoalsForUser(String email, String pwd, long tUpload, LKCommonConstants.ApplicationId applicationId, List<LKGoal> goals) {
    // Blocking goal upload. conn stays null if setup fails before openConnection, hence the null
    // check in the finally.
    HttpURLConnection conn = null;
    try {
      // Query and fragment are null; all parameters go in the POST body.
      URI uri = new URI("https", CLOUD_ENDPOINT, "/store_owner_json", null, null);
      URL url = uri.toURL();
      conn = (HttpURLConnection) url.openConnection();

      JSONArray goalsJsonArray = new JSONArray();
      for (LKGoal goal : goals) {
        // Each goal is turned into JSON by Gson and parsed back into a JSONObject, so the array
        // holds objects rather than quoted strings.
        goalsJsonArray.put(new JSONObject(new Gson().toJson(goal)));
      }
      String strGoalsJson = goalsJsonArray.toString();
      String unescapedBody = format("t_upload=%d&login=%s&label=%s&passwd=%s&app_id=%s&json=%s",
          tUpload,
          URLEncoder.encode(email, "UTF-8"),
          URLEncoder.encode(format("%s#goals", email), "UTF-8"),
          URLEncoder.encode(pwd, "UTF-8"),
          applicationId,
          URLEncoder.encode(strGoalsJson, "UTF-8"));

      logd(this, format("storeGoalsForUser(): goals json=%s", strGoalsJson));

      conn.setRequestMethod("POST");
      conn.setDoOutput(true);
      BufferedWriter bw = new BufferedWriter(new OutputStreamWriter(conn.getOutputStream(), "UTF-8"));
      try {
        // No streaming mode is set, so the connection buffers the body before sending.
        bw.write(unescapedBody);
        bw.flush();
        int respCode = conn.getResponseCode();
        if (respCode >= 200 && respCode < 300) {
          BufferedReader br = new BufferedReader(new InputStreamReader(conn.getInputStream()));
          try {
            String respBody = stringFromBufferedReader(br).trim();
            logd(this, format("storeGoalsForUser():response body=%s", respBody));
            // Prefix match on the trimmed body; any other 2xx text returns GENERIC_ERROR with the
            // body attached.
            if (respBody.startsWith("OK: json inserted into owner_json")) {
              return new LKStoreGoalsResponse(LKStoreGoalsResponse.Status.OK);
            }
            return new LKStoreGoalsResponse(LKStoreGoalsResponse.Status.GENERIC_ERROR, format("bad response body=%s", respBody));
          }
          finally {
            try {
              br.close();
            }
            catch (IOException ex) {
              Timber.e(ex, "io exception");
            }
          }
        }
        Timber.e(format("storeGoalsForUser(): bad response code=%d", respCode));
        // Non-2xx codes are GENERIC_ERROR with the code in the message.
        return new LKStoreGoalsResponse(LKStoreGoalsResponse.Status.GENERIC_ERROR, format("error response code=%d", respCode));
      }
      finally {
        try {
          bw.close();
        }
        catch (IOException ex) {
          Timber.e(ex, "io exception");
        }
      }
    }
    catch (URISyntaxException | MalformedURLException | JSONException ex) {
      // A JSONException from rebuilding a goal is reported together with URI errors as
      // GENERIC_ERROR.
      Timber.e(ex, "parsing err");
      return new LKStoreGoalsResponse(LKStoreGoalsResponse.Status.GENERIC_ERROR, ex.getMessage());
    }
    catch (IOException ex) {
      Timber.e(ex, "io err");
      return new LKStoreGoalsResponse(LKStoreGoalsResponse.Status.NETWORK_ERROR, ex.getMessage());
    }
    finally {
      // Released on every return path once the connection exists.
      if (conn != null) {
        conn.disconnect();
      }
    }
  }

  /**
   * Retrieve stored goals for a username "email" identified by email and password, provided the supplied timestamp was before the upload timestamp attached with a gol.
   *
   * @param email   Email address used during user registration.
   * @param pwd     Password used during user registration.
   * @param tUpload Unix timestamp in seconds since epoch to indicate the cut off time for data retrieval. This is one of the params of the /retrieve_owner_json endpoint.
   * @return LKRetrieveGoalsResponse
   */
  public LKRetrieveGoalsResponse getGoalsForOwner(String email, String pwd, long tUpload) {
    // The label is the email followed by "#goals", the same label storeGoalsForUser writes. The
    // URI constructor below quotes the "#", so it stays part of the query.
    String queryParams = format("login=%s&passwd=%s&label=%s#goals&t_upload=%d", email, pwd, email, tUpload);
    try {
      URI uri = new URI("https", CLOUD_ENDPOINT, "/retrieve_owner_json", queryParams, null);
      HttpURLConnection conn = (HttpURLConnection) uri.toURL().openConnection();
      try {
        int status = conn.getResponseCode();
        LKUtil.logd(this, format("getGoalsForOwner():status_code=%d", status));
        if (status >= 200 && status < 300) {
          BufferedReader br = new BufferedReader(new InputStreamReader(conn.getInputStream(), "UTF-8"));
          try {
            String respBody = stringFromBufferedReader(br);
            LKUtil.logd(this, format("getGoalsForOwner():respBody body=%s", respBody));
            // A 2xx body that isJson rejects returns GENERIC_ERROR with the body text.
            if (isJson(respBody)) {
              // The body must be a JSON array. A JSON object throws JSONException, which the catch
              // below maps to GENERIC_ERROR.
              JSONArray goalJsonArray = new JSONArray(respBody);
              List<LKGoal> goals = new ArrayList<>();
              for (int i = 0; i < goalJsonArray.length(); i++) {
                JSONObject goalJson = goalJsonArray.getJSONObject(i);
                // Each element is turned back into text and parsed with default Gson naming,
                // matching how storeGoalsForUser serialised it.
                LKGoal goal = new Gson().fromJson(goalJson.toString(), LKGoal.class);
                goals.add(goal);
              }
              // An empty array still gives OK, with an empty goals list.
              LKRetrieveGoalsResponse resp = new LKRetrieveGoalsResponse(LKRetrieveGoalsResponse.Status.OK);
              resp.setGoals(goals);
              return resp;
            }
            return new LKRetrieveGoalsResponse(LKRetrieveGoalsResponse.Status.GENERIC_ERROR, format("err resp body=%s", respBody));
          }
          finally {
            try {
              br.close();
            }
            catch (IOException ex) {
              Timber.e(ex, "io exception");
            }
          }
        }
        // Non-2xx codes are GENERIC_ERROR with the code in the message.
        return new LKRetrieveGoalsResponse(LKRetrieveGoalsResponse.Status.GENERIC_ERROR, format("bad http resp code=%d", status));
      }
      finally {
        conn.disconnect();
      }
    }
    catch (URISyntaxException | MalformedURLException | JSONException ex) {
      Timber.e(ex, "parsing err");
      return new LKRetrieveGoalsResponse(LKRetrieveGoalsResponse.Status.GENERIC_ERROR, ex.getMessage());
    }
    catch (IOException ex) {
      Timber.e(ex, "io err");
      // Any I/O failure maps to NETWORK_ERROR with the exception message.
      return new LKRetrieveGoalsResponse(LKRetrieveGoalsResponse.Status.NETWORK_ERROR, ex.getMessage());
    }
  }

  /**
   * Called on the AsyncTask worker thread, not the main thread, because downloadActUplSince calls
   * it from doInBackground.
   */
  public interface downloadActUplSinceResponseHandler {
    public void handleResponse(LKActivityDownloadResponse resp);
  }

  /**
   * Also called on the worker thread, from downloadActBefore's doInBackground.
   */
  public interface downloadActBeforeResponseHandler {
    public void handleResponse(LKActivityDownloadResponse resp);
  }

  public interface LKAppFeedbackResponseHandler {
    public void handleResponse(LKAppRatingResponse resp);
  }

  public static interface LKResetPasswordResponseHandler {
    public void handle(LKResetPasswordResponse resp);
  }

  public static interface LKDownloadImageResponseHandler {
    public void handle(LKDownloadImageResponse resp);
  }

  public static interface LKUploadImageResponseHandler {
    public void handle(LKUploadImageResponse resp);
  }

  /**
   * Used directly by ownSensor, and by registerUser to translate the claim result into a
   * registration result.
   */
  public static interface LKOwnSensorResponseHandler {
    public void handle(LKOwnSensorResponse resp);
  }

  public static interface LKRegisterUserResponseHandler {
    public void handle(LKRegistrationResponse resp);
  }

  public static interface LKUploadOwnerMetadataResponseHandler {
    public void handle(LKUploadOwnerMetadataResponse registerUserResponse);
  }

  public static interface LKChangePasswordResponseHandler {
    public void handle(LKChangePasswordResponse result);
  }

  public static interface LKLoginResponseHandler {
    public void handle(LKLoginResponse resp);
  }

  /**
   * Each firmware check calls at most one of these methods, on the thread that called
   * checkForNewFirmwareAndExecute. None is called when a RuntimeException escapes the check.
   */
  public static interface LKNewFirmwareHandler {
    /**
     * Method to call if there is new firmware available.
     * @param sensorId Sensor Id (BD address) of the fitness device
     * @param newBaseFirmware instance of LBFirmware with new base firmware
     * @param newPluginFirmware instance of LBFirmware with new plugin firmware
     */
    public void firmwareUpdateAvailable(String sensorId, LBFirmware newBaseFirmware, LBFirmware newPluginFirmware);

    /**
     * Method to call if backend doesn't report that there is new firmware available
     * @param sensorId Sensor Id (BD address) of the fitness device
     */
    public void firmwareIsUpToDate(String sensorId);

    /**
     * Method to call if something went wrong attempting to check if there is a new firmware available to download
     * @param sensorId Sensor Id (BD address) of the fitness deivce
     */
    public void firmwareCheckFailed(String sensorId);
  }
}
