/*
 * Holds a list of activity entries from a response, on top of the status and error message
 * inherited from LKResponse. The outer toString sums up the list by its size and first entry, and
 * Act.toString prints each entry's fields.
 */
package com.zenvarix.lumokit.cloud.v2.response;

import java.util.List;

public class LKActivityResponse extends LKResponse {

  /**
   * Package-private and null until setActs is called; the list passed in is stored as given.
   */
  List<Act> acts;

  public LKActivityResponse() {}

  public void setActs(List<Act> records) {
    this.acts = records;
  }

  public List<Act> getActs() {
    return acts;
  }

  @Override
  public String toString() {
    // Null and empty are treated alike, so size() and get(0) are only called on a non-empty list;
    // three acts print length 3 and the first act.
    boolean actsNullOrEmpty = (acts == null || acts.isEmpty());
    return "LKLoginResponse{" +
            "status=" + status +
            ", acts.length=" + (actsNullOrEmpty ? "0" : acts.size()) +
            ", acts[0]=" + (actsNullOrEmpty ? "null" : acts.get(0)) +
            ", errorMessage=" + errorMessage +
            '}';
  }

  /**
   * One activity entry whose fields are boxed Integers, so absent values stay null; its time
   * fields are Integer, while the upload Record uses Long.
   */
  public static class Act {
    private String act;
    private Integer t_upload;
    private Integer ddelta;
    private Integer pct;
    private Integer tlocal;
    private Integer t;

    public Act() {}

    public String getAct() {
      return act;
    }

    public void setAct(String act) {
      this.act = act;
    }

    public Integer getT_upload() {
      return t_upload;
    }

    public void setT_upload(Integer t_upload) {
      this.t_upload = t_upload;
    }

    public Integer getDdelta() {
      return ddelta;
    }

    public void setDdelta(Integer ddelta) {
      this.ddelta = ddelta;
    }

    public Integer getPct() {
      return pct;
    }

    public void setPct(Integer pct) {
      this.pct = pct;
    }

    public Integer getTlocal() {
      return tlocal;
    }

    public void setTlocal(Integer tlocal) {
      this.tlocal = tlocal;
    }

    public Integer getT() {
      return t;
    }

    public void setT(Integer t) {
      this.t = t;
    }

    @Override
    public String toString() {
      return "Record{" +
              "act='" + act + '\'' +
              ", t_upload='" + t_upload + '\'' +
              ", ddelta='" + ddelta + '\'' +
              ", pct='" + pct + '\'' +
              ", tlocal=" + tlocal +
              ", t=" + t +
              '}';
    }
  }
}
