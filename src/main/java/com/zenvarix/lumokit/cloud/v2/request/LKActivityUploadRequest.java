/*
 * Collects a user's identity, sensor hardware and firmware details and a list of activity records,
 * then turns them into an org.json object for upload. Callers fill the fields through the setters
 * and add Record instances to the list from getRecords, or replace it with setRecords. Then they
 * call toJSONObject, which reads that state without changing it. The app id and client OS go on
 * the top level, while the user, sensor and shared sensorInformation values are repeated inside
 * every record entry.
 */
package com.zenvarix.lumokit.cloud.v2.request;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LKActivityUploadRequest {

  /**
   * Fixed and never null, so the null checks in toJSONObject always write appId and clientos.
   */
  private final String appId = "LB0100-4";
  private final String clientos = "Android";

  private String userId;
  private String sensorId;
  /**
   * The two firmware revisions are written under the keys "baseFirmware" and "pluginFirmware".
   */
  private Integer sensorBaseRevisionNumber;
  private Integer sensorPluginRevisionNumber;
  private String sensorHardwareId;
  private String sensorSerialNumber;

  /**
   * Starts empty, so toJSONObject emits an empty "records" array when no records are added;
   * passing null to setRecords makes the for-each loop in toJSONObject throw NullPointerException.
   */
  private List<Record> records = new ArrayList<Record>();

  public LKActivityUploadRequest() { }

  public String getAppId() { return appId; }

  public String getClientos() { return clientos; }

  public List<Record> getRecords() { return records; }

  public void setRecords(List<Record> records) {
    this.records = records;
  }

  public Integer getSensorBaseRevisionNumber() {
    return sensorBaseRevisionNumber;
  }

  public void setSensorBaseRevisionNumber(Integer sensorBaseRevisionNumber) {
    this.sensorBaseRevisionNumber = sensorBaseRevisionNumber;
  }

  public Integer getSensorPluginRevisionNumber() { return sensorPluginRevisionNumber; }

  public void setSensorPluginRevisionNumber(Integer sensorPluginRevisionNumber) {
    this.sensorPluginRevisionNumber = sensorPluginRevisionNumber;
  }

  public String getSensorHardwareId() { return sensorHardwareId; }

  public void setSensorHardwareId(String sensorHardwareId) {
    this.sensorHardwareId = sensorHardwareId;
  }

  public String getSensorSerialNumber() { return sensorSerialNumber; }

  public void setSensorSerialNumber(String sensorSerialNumber) {
    this.sensorSerialNumber = sensorSerialNumber;
  }

  public String getUserId() {
    return userId;
  }

  public void setUserId(String userId) {
    this.userId = userId;
  }

  public String getSensorId() {
    return sensorId;
  }

  public void setSensorId(String sensorId) {
    this.sensorId = sensorId;
  }

  /**
   * Each optional value is written only when non-null, so a missing value is left out of the JSON
   * rather than sent as JSON null; any JSONException from a put is passed on to the caller.
   */
  public JSONObject toJSONObject() throws JSONException {
    // Built once, and the same instance is put into every record entry; when no sensor field is
    // set it stays an empty object.
    JSONObject sensorInformation = new JSONObject();

    if (sensorSerialNumber != null) {
      sensorInformation.put("serialNumber", sensorSerialNumber);
    }
    if (sensorHardwareId != null) {
      sensorInformation.put("hardwareId", sensorHardwareId);
    }
    if (sensorBaseRevisionNumber != null) {
      sensorInformation.put("baseFirmware", sensorBaseRevisionNumber);
    }
    if (sensorPluginRevisionNumber != null) {
      sensorInformation.put("pluginFirmware", sensorPluginRevisionNumber);
    }

    JSONObject params = new JSONObject();

    if (appId != null) {
      params.put("appId", appId);
    }
    if (clientos != null) {
      params.put("clientos", clientos);
    }

    ArrayList<JSONObject> recordsJson = new ArrayList<JSONObject>();
    // For example, two records with userId "u1" and only act set give two entries, each holding
    // sensorInformation, isUploaded false, userId and act.
    for (Record record : records) {
      JSONObject recordJson = new JSONObject();
      recordJson.put("sensorInformation", sensorInformation);
      // Every entry is marked as not yet uploaded, whatever its data.
      recordJson.put("isUploaded", false);
      if (userId != null) {
        recordJson.put("userId", userId);
      }
      if (sensorId != null) {
        // This key uses an underscore, while the other keys in the entry are camelCase.
        recordJson.put("sensor_id", sensorId);
      }
      if (record.getAct() != null) {
        recordJson.put("act", record.getAct());
      }
      if (record.getType() != null) {
        recordJson.put("type", record.getType());
      }
      if (record.getPct() != null) {
        recordJson.put("pct", record.getPct());
      }
      if (record.getDelta() != null) {
        recordJson.put("delta", record.getDelta());
      }
      if (record.getT() != null) {
        recordJson.put("t", record.getT());
      }
      if (record.getTlocal() != null) {
        recordJson.put("tlocal", record.getTlocal());
      }

      recordsJson.add(recordJson);
    }

    JSONArray jsArray = new JSONArray(recordsJson);
    params.put("records", jsArray);

    return params;
  }

  /**
   * One activity sample; all fields are boxed so that null means "omit from the JSON".
   */
  public static class Record {

    private String act;
    private String type;
    private Integer pct;
    /**
     * t and tlocal are Long here and are written under the keys "t" and "tlocal".
     */
    private Long t;
    private Long tlocal;
    private Integer delta;

    public Record() { }

    public String getAct() { return act; }

    public void setAct(String act) { this.act = act; }

    public String getType() { return type; }

    public void setType(String type) { this.type = type;  }

    public Integer getPct() {
      return pct;
    }

    public void setPct(Integer pct) {
      this.pct = pct;
    }

    public Long getT() { return t; }

    public void setT(Long t) { this.t = t; }

    public Long getTlocal() { return tlocal; }

    public void setTlocal(Long tlocal) { this.tlocal = tlocal; }

    public Integer getDelta() { return delta; }

    public void setDelta(Integer delta) { this.delta = delta; }
  }
}
