package com.zenvarix.lumokit.cloud;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.zenvarix.lumokit.util.LKUtil;

import java.lang.reflect.Type;
import java.math.BigDecimal;
import java.text.ParseException;
import java.util.Date;
import java.util.List;

/**
 * POJO reflecting the expected JSON structure represented by a server response to a "login" or "password change" request
 */
public class LKLoginResponse
{
    /** operation status, perhaps the most important field of this response alongside the json payload */
    Status status = Status.OK;
    /** actual user data matching the given credentials */
    List<Record> records;

    public void setRecords(List<Record> records) {
        this.records = records;
    }

    public List<Record> getRecords() {
        return records;
    }

    public Status getStatus() {
        return status;
    }

    /**
     * Returns this for chaining. Status already defaults to OK, so failures must be set
     * explicitly.
     */
    public LKLoginResponse setStatus(Status status) {
        this.status = status;
        return this;
    }

    /**
     * possible status of the server response
     */
    public enum Status
    {
        /**
         * login succeeded with an HTTP-200 code;  there might (shouls have) data in the response
         */
        OK,
        /**
         * login failed not because of a network problem
         */
        BAD_LOGIN,
        /**
         * login failed due to network failure;
         */
        NETWORK_ERROR,
        /**
         * unexpected errors
         */
        GENERIC_ERROR
    }

    @Override
    public String toString() {
        return "LKLoginResponse{" +
                "status=" + status +
                ", records=" + records +
                '}';
    }

    /**
     * POJO reflecting the expected JSON structure represented by a user record that matches our credentials
     */
    public static class Record
    {
        /** user first name */
        String fname;
        /** user last name */
        String lname;
        /** user birth date in format "yyyy-MM-dd" */
        String bdate;
        /** user gender ('M','F'), only matters to compute heuristics */
        String gender;
        /** user height in inches */
        BigDecimal height;
        /** user weight in lbs */
        BigDecimal weight;

        /**
         * Returns the stored JsonObject itself, so changes to it affect this record.
         */
        public JsonObject getJson_data() {
            return json_data;
        }

        /**
         * additional user data
         */
        JsonObject json_data;

        public String getFname() {
            return fname;
        }

        public String getLname() {
            return lname;
        }

        public String getBdate() {
            return bdate;
        }

        /**
         * @return the age of the user based on the birth day or '35',  of bdate is null
         */
        public int calculateAge() {
            // 35 is returned when bdate is null or cannot be parsed.
            int age = 35;
            if (this.bdate != null) {
                try {
                    Date bDate = LKUtil.dateFromLocalDateStr("yyyy-MM-dd", bdate);
                    // 3.15576e10 ms is 365.25 days × 86,400,000 ms. The cast truncates, so 35.9
                    // years gives 35. A birth date in the future gives 0 or a negative age.
                    age = (int)((new Date().getTime() - bDate.getTime()) / (3.15576e10));
                } catch (ParseException e) {
                    // Only logs the error. The age stays at the default 35.
                    LKUtil.loge(this, "couldn't format date string =  " + bdate + " while computing age", e);
                }
            }
            return  age;
        }

        public String getGender() {
            return gender;
        }

        public BigDecimal getWeight() {
            return weight;
        }

        public BigDecimal getHeight() {
            return height;
        }

        public void setFname(String fname) {
            this.fname = fname;
        }

        public void setLname(String lname) {
            this.lname = lname;
        }

        public void setBdate(String bdate) {
            this.bdate = bdate;
        }

        public void setGender(String gender) {
            this.gender = gender;
        }

        public void setHeight(BigDecimal height) {
            this.height = height;
        }

        public void setWeight(BigDecimal weight) {
            this.weight = weight;
        }

        @Override
        public String toString() {
            return "Record{" +
                    "fname='" + fname + '\'' +
                    ", lname='" + lname + '\'' +
                    ", bdate='" + bdate + '\'' +
                    ", gender='" + gender + '\'' +
                    ", height=" + height +
                    ", weight=" + weight +
                    ", json_data=" + json_data +
                    '}';
        }
    }

    /**
     * Parses a user record JSON payload into our POJO representation, skipping null or absent fields
     */
    public static class RecordDeserializer implements JsonDeserializer<Record>
    {
        @Override
        public Record deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException
        {
            // Throws IllegalStateException if the element is not a JSON object.
            JsonObject jsonObject = json.getAsJsonObject();
            Record record = new Record();
            // An absent key and an explicit JSON null both leave the field null. A non-primitive
            // value makes getAsString throw.
            if(jsonObject.has("fname") && !jsonObject.get("fname").isJsonNull()) {
                record.fname = jsonObject.get("fname").getAsString();
            }
            if(jsonObject.has("lname") && !jsonObject.get("lname").isJsonNull()) {
                record.lname = jsonObject.get("lname").getAsString();
            }
            if(jsonObject.has("bdate") && !jsonObject.get("bdate").isJsonNull()) {
                record.bdate = jsonObject.get("bdate").getAsString();
            }
            if(jsonObject.has("gender") && !jsonObject.get("gender").isJsonNull()) {
                record.gender  = jsonObject.get("gender").getAsString();
            }
            if(jsonObject.has("height") && !jsonObject.get("height").isJsonNull()) {
                // A non-numeric value makes getAsBigDecimal throw NumberFormatException.
                record.height = jsonObject.get("height").getAsBigDecimal();
            }
            if(jsonObject.has("weight") && !jsonObject.get("weight").isJsonNull()) {
                record.weight = jsonObject.get("weight").getAsBigDecimal();
            }
            if(jsonObject.has("json_data") && !jsonObject.get("json_data").isJsonNull()) {
                // Throws IllegalStateException if json_data is present but not an object.
                record.json_data = jsonObject.get("json_data").getAsJsonObject();
            }

            // Keys not listed above are ignored. Fields with no value keep Java defaults, all null
            // here.
            return record;
        }
    }
}
