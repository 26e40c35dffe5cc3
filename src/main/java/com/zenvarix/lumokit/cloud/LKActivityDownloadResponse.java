package com.zenvarix.lumokit.cloud;

import java.util.List;

/**
 * Instances of this class represent the responses to a "get Activity Data" request
 */
public class LKActivityDownloadResponse
{
    /** the interval between consecutive ActivityRecord instances bound to this response */
    String granularity;
    /** the location's time stamp of the oldest ActivityRecord bound to this response */
    long smallest_tlocal;
    /** the location's time stamp of the newest ActivityRecord bound to this response */
    long largest_tlocal;
    /** the sensor that originated all the items in this response */
    String sensor_id;
    /** if 0x01, there might be more records to be returned */
    long over = 0;
    /** status indicating success  or failure of the request */
    Status status;
    /** actual sample records */
    List<ActivityRecord> acts;

    @Override
    public String toString() {
        // Prints every record through ActivityRecord.toString(), so the text grows with the number
        // of records.
        return "LKActivityDownloadResponse{" +
                "granularity='" + granularity + '\'' +
                ", smallest_tlocal=" + smallest_tlocal +
                ", largest_tlocal=" + largest_tlocal +
                ", over=" + over +
                ", acts=" + acts +
                ", status=" + status +
                ", sensor_id='" + sensor_id + '\'' +
                '}';
    }

    /**
     * @return the location's time stamp of the newest ActivityRecord bound to this response
     */
    public long getLargest_tlocal() {
        return largest_tlocal;
    }

    /**
     * @return the sensor that originated all the items in this response
     */
    public String getSensor_id() {
        return sensor_id;
    }

    /**
     * Returned as the raw string received, with no parsing or check.
     */
    public String getGranularity() {
        return granularity;
    }

    /**
     * @return the location's time stamp of the oldest ActivityRecord bound to this response
     */
    public long getSmallest_tlocal() {
        return smallest_tlocal;
    }

    /**
     * Raw flag as received. Use isOver() for the yes/no check.
     */
    public long getOver() {
        return over;
    }

    /**
     * @return true if there might be more samples to download
     */
    public boolean isOver() {
        // Only the exact value 1 counts as "more to come". Any other non-zero value, such as 2,
        // returns false here, though getOver() still exposes it.
        return over == 0x01;
    }

    /**
     * @return actual sample records
     */
    public List<ActivityRecord> getActs() {
        // Returns the stored list itself, not a copy. It is null when only the constructor ran,
        // and can be null even with status OK.
        return acts;
    }

    public Status getStatus() {
        return status;
    }

    public enum Status
    {
        /**
         * request executed successfully, there might/should be data in the response
         */
        OK,
        /**
         * the request couldn't be successfully executed
         */
        NETWORK_ERROR,
        /**
         * unexpected errors
         */
        GENERIC_ERROR
    }

    /**
     * Only constructor. Every field but status stays null or 0 until filled from the response
     * body, so a failed request leaves acts null.
     */
    public LKActivityDownloadResponse(Status status)
    {
        this.status = status;
    }

    /**
     * POJO reflecting the expected JSON structure represented by a server activity response
     */
    public static class ActivityRecord
    {
        /** a key representing the position of the owner */
        String act;
        /** UTC time stamp defining the beginning of the interval analyzed for this sample */
        long t;
        /** location time stamp defining the beginning of the interval analyzed for this sample */
        long tlocal;
        /** interval in seconds represented by this sample */
        long delta;
        String type;
        /** the values of the naive key preferentially reflecting each category */
        long pct;
        long over = 0;
        /** this variable is  set after the response is saved in order to match it to the sensor that originated it */
        String sensor_id;

        public String getAct() {return act;}
        public long getPct() {
            return pct;
        }
        /**
         * @return the location UTC time stamp representing the beginning of the sample interval
         */
        public long getT() {
            return t;
        }
        /**
         * @return the location time stamp representing the beginning of the sample interval
         */
        public long getTlocal() {return tlocal;}

        /**
         * @return the size of the sample interval in seconds
         */
        public long getDelta() {
            return delta;
        }

        public String getType() {
            return type;
        }
        public String getSensor_id() {
            return sensor_id;
        }
        public void setSensor_id(String sensor_id) {
            this.sensor_id = sensor_id;
        }
        public long getOver() {
            return over;
        }
        @Override
        public String toString() {
            return "ActivityRecord{" +
                    "act='" + act + '\'' +
                    ", type='" + type + '\'' +
                    ", sensor_id='" + sensor_id + '\'' +
                    ", over=" + over +
                    ", pct=" + pct +
                    ", t=" + t +
                    ", tlocal=" + tlocal +
                    ", delta=" + delta +
                    '}';
        }
    }
}
