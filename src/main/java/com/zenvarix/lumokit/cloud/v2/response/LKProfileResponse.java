/*
 * Holds a user's profile values from the cloud, alongside LKResponse's status and error message.
 * There are no setters, so the package-private fields are filled by code in this package or by
 * Gson deserialisation, which the @SerializedName annotation serves.
 */
package com.zenvarix.lumokit.cloud.v2.response;

import com.google.gson.JsonObject;
import com.google.gson.annotations.SerializedName;

public class LKProfileResponse extends LKResponse {

    String fname;
    String lname;
    String bdate;
    String age;
    String gender;
    /**
     * Mapped from the JSON key "birthdateUTC"; it is a primitive int, so a missing value reads as
     * 0 rather than null.
     */
    @SerializedName("birthdateUTC")
    int birthdateUTC;
    /**
     * Height and weight are Double, so an absent value stays null.
     */
    Double height;
    Double weight;
    /**
     * Kept as an unparsed Gson JsonObject and returned as-is by getJsonData.
     */
    JsonObject json_data;

    public LKProfileResponse() {  }

    public String getFname() {
        return fname;
    }

    public String getLname() {
        return lname;
    }

    public String getBdate() {
        return bdate;
    }

    public int getBirthdateUTC() {
        return birthdateUTC;
    }

    public String getAge() {
        return age;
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

    public JsonObject getJsonData() {
        return json_data;
    }

    @Override
    public String toString() {
        return "LKSessionResponse{" +
                "status=" + status +
                ", fname=" + fname +
                ", lname=" + lname +
                ", bdate=" + bdate +
                ", age=" + age +
                ", birthdateUTC=" + birthdateUTC +
                ", gender=" + gender +
                ", height=" + height +
                ", weight=" + weight +
                ", json_data=" + json_data +
                ", errorMessage=" + errorMessage +
                '}';
    }

}
