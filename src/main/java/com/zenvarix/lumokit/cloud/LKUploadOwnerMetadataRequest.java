package com.zenvarix.lumokit.cloud;

import android.util.Log;

import com.google.gson.JsonObject;
import com.zenvarix.lumokit.util.LKUtil;

import java.io.UnsupportedEncodingException;
import java.math.BigDecimal;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

/**
 * ADT to abstract data required for any change on the owner's profile.
 * CAVEATS
 * 1) the request contains an array with a single entry for the owner.
 * 2) this object can store data regarding  more than one user, so we just stored in a single entry array
 */
public class LKUploadOwnerMetadataRequest
{
    /**
     * Container for the user's data
     */
    List<Record> records;

    /**
     * Always exactly one entry, holding rec as given, even if it is null.
     */
    public LKUploadOwnerMetadataRequest(Record rec) {
        this.records = new ArrayList<>();
        records.add(rec);
    }

    public List<Record> getRecords() {
        return records;
    }

    /**
     * Contains actual data of the user
     */
    public static class Record
    {
        /* user data in string format */
        String fname, lname, gender, owner, passwd, bdate;
        /* user data in numeric format */
        BigDecimal weight, height;
        /* app flags */
        boolean app_rated = false, set_standing_desk = false;
        /* locale of the aplication */
        JsonObject json_data;

        /**
         * @param passwd plain text password, it will be stored as a md5 string
         * @return a self reference to the user object itself
         */
        public Record setPasswd(String passwd) {
            this.passwd = passwd;
            // The hash replaces the stored text, so pass plain text. Passing an already hashed
            // value hashes it again.
            try {
                //so passwd is handle as a md5 sum everywhere but when setting it or change it to the backend
                this.passwd = LKUtil.md5sum(passwd);
            } catch (NoSuchAlgorithmException | UnsupportedEncodingException e) {
                Log.e(this  .getClass().getSimpleName(), "couldn't compute md5sum", e);
            }
            return this;
        }

        /**
         * @param date birthday date
         * @return a self reference to the user object itself
         */
        public Record setBirthdate(Date date) {
            // A fresh formatter per call avoids sharing SimpleDateFormat, which is not
            // thread-safe. Locale.US keeps the digits ASCII.
            final SimpleDateFormat dateFormatter = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
            // Formatting in UTC can shift the day: local midnight at UTC+2 is 22:00 UTC, giving
            // the previous day.
            dateFormatter.setTimeZone(TimeZone.getTimeZone("UTC"));
            this.bdate = dateFormatter.format(date);
            return this;
        }
        /**
         * @param fname first name
         * @return a self reference to the user object itself
         */
        public Record setFname(String fname) {
            this.fname = fname;
            return this;
        }
        /**
         * @param gender gender, accepted values are M or F
         * @return a self reference to the user object itself
         */
        public Record setGender(String gender) {
            // The value is stored as given. It is not checked against M or F.
            this.gender = gender;
            return this;
        }
        /**
         * @param height user's height in inches
         * @return a self reference to the user object itself
         */
        public Record setHeight(BigDecimal height) {
            this.height = height;
            return this;
        }
        /**
         * @param lname last name
         * @return a self reference to the user object itself
         */
        public Record setLname(String lname) {
            this.lname = lname;
            return this;
        }
        /**
         * @param owner the login to the cloud
         * @return a self reference to the user object itself
         */
        public Record setOwner(String owner) {
            // The cloud login that identifies which user record is changed.
            this.owner = owner;
            return this;
        }
        /**
         * @param weight user's weight in pounds
         * @return a self reference to the user object itself
         */
        public Record setWeight(BigDecimal weight) {
            this.weight = weight;
            return this;
        }

        //"getters"

        public String getBdate() {
            return bdate;
        }
        public String getFname() {
            return fname;
        }
        public String getGender() {
            return gender;
        }
        public BigDecimal getHeight() {
            return height;
        }
        public String getLname() {
            return lname;
        }
        public String getOwner() {
            return owner;
        }
        public String getPasswd() {
            return passwd;
        }
        public BigDecimal getWeight() {
            return weight;
        }

        public JsonObject getJson_data() {
            return json_data;
        }

        /**
         * json_data must already be a JsonObject. JsonData is not converted here.
         */
        public Record setJson_data(JsonObject json_data) {
            this.json_data = json_data;
            return this;
        }

        /**
         * POJO we use to build the "json_data" object
         */
        public static class JsonData
        {
            /** locale of the logged user in ISO format "xx_YY" */
            String locale;
            /** languages that the user speaks */
            List<String> preferred_languages;

            public String getLocale() {
                return locale;
            }

            /**
             * Sets the locale of the logged user, defaulting to "en" and "US" when parts are missing
             * @param locale device locale
             * @return this object
             */
            public JsonData setLocale(final Locale locale) {
                // Empty parts fall back: Locale("fr") gives "fr_US", and Locale("", "DE") gives
                // "en_DE".
                final String lang = !locale.getLanguage().isEmpty() ? locale.getLanguage() : "en";
                this.locale = LKUtil.format("%s_%s", lang, !locale.getCountry().isEmpty() ? locale.getCountry() : "US");
                return this;
            }
        }
    }
}
