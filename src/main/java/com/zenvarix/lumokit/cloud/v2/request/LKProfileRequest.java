/*
 * Carries one set of profile values, fixed at construction and only read back through getters.
 */
package com.zenvarix.lumokit.cloud.v2.request;

import org.json.JSONObject;

/**
 * The profile fields to upload; a null field is left out of the request.
 */
public class LKProfileRequest {

    String fname;
    String lname;
    /** birth date as yyyy-MM-dd */
    String bdate;
    String gender;
    /**
     * Boxed Double rather than double, so height and weight can be null like the string fields
     * instead of defaulting to 0.
     */
    Double height;
    Double weight;
    JSONObject json_data;

    public LKProfileRequest(String fname, String lname, String bdate, String gender, Double height, Double weight, JSONObject json_data) {
        this.fname = fname;
        this.lname = lname;
        this.bdate = bdate;
        this.gender = gender;
        this.height = height;
        this.weight = weight;
        // The JSONObject is kept as passed, not copied, so changes the caller makes to it
        // afterwards show through getJson_data.
        this.json_data = json_data;
    }

    public String getFname() {
        return fname;
    }

    public String getLname() {
        return lname;
    }

    public String getBdate() {
        return bdate;
    }

    public String getGender() {
        return gender;
    }

    public Double getHeight() {
        return height;
    }

    public Double getWeight() {
        return weight;
    }

    public JSONObject getJson_data() {
        return json_data;
    }
}
