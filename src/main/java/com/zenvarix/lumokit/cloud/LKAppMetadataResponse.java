package com.zenvarix.lumokit.cloud;

import java.math.BigDecimal;

/**
 * POJO reflecting the expected JSON structure
 * represented by a cloud response to a global-metadata request
 */
public class LKAppMetadataResponse
{
    /** link used to rate the app on android */
    String rating_link_android;
    /** destination used to rate the app on android */
    String rating_destination_android;
    /** the operation status, perhaps the most important field of this response alongside the json payload */
    Status status;
    /** maximum upper bound of posture records to consider as bad in this app */
    BigDecimal orb_posture_bad_max_v2;
    /** maximum upper bound of posture records to consider as mod in this app */
    BigDecimal orb_posture_med_max_v2;
    /** maximum upper bound of steps records to consider as bad in this app */
    int orb_steps_bad_max;
    /** maximum upper bound of steps records to consider as mod in this app */
    int orb_steps_med_max;

    /**
     * Status is the only field with a setter. The thresholds have none.
     */
    public void setStatus(Status status) {
        this.status = status;
    }

    /**
     * Null when the field is absent from the response, for example when status is OK but the
     * metadata is not yet set in the cloud.
     */
    public BigDecimal getOrb_posture_bad_max_v2() {
        return orb_posture_bad_max_v2;
    }

    public BigDecimal getOrb_posture_med_max_v2() {
        return orb_posture_med_max_v2;
    }

    /**
     * 0 when the field is absent, which cannot be told apart from a real bound of 0.
     */
    public int getOrb_steps_bad_max() {
        return orb_steps_bad_max;
    }

    public int getOrb_steps_med_max() {
        return orb_steps_med_max;
    }

    /**
     * The getter names drop the _android suffix of the fields they return.
     */
    public String getRatingLink() {return rating_link_android;}

    public String getRatingDestination() {return rating_destination_android;}

    public Status getStatus() {
        return status;
    }

    /**
     * status indicating success  or failure of the metadata request
     */
    public enum  Status
    {
        /**
         * request executed successfully, there might/should be data in the response.
         * If there's no data and "status" = OK it means the metadata is not yet set in the cloud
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
     * Only constructor. The thresholds and rating fields stay null or 0 until filled from the
     * response body.
     */
    public LKAppMetadataResponse(
            Status status) {
        this.status = status;
    }

    @Override
    public String toString() {
        return "LKAppMetadataResponse{" +
                "orb_posture_bad_max_v2=" + orb_posture_bad_max_v2 +
                ", orb_posture_med_max_v2=" + orb_posture_med_max_v2 +
                ", orb_steps_bad_max=" + orb_steps_bad_max +
                ", orb_steps_med_max=" + orb_steps_med_max +
                ", rating_link ="+ rating_link_android +
                ", rating_destination_android =" + rating_destination_android +
                ", status=" + status +
                '}';
    }
}
