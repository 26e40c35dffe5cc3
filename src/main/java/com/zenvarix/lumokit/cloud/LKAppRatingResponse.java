package com.zenvarix.lumokit.cloud;

/**
 * Outcome of a request to rate the app. The status is fixed at construction, and a message may be
 * added afterwards.
 */
public class LKAppRatingResponse
{
    /** status indicating success or failure of the request to rate the app */
    private final Status statusCode;
    /** the error message to be passed to the user in case an error happened */
    private String errMsg;

    public LKAppRatingResponse(Status statusCode) {
        this.statusCode = statusCode;
    }

    /** status indicating success  or failure of the request to rate the app */
    public enum Status
    {
        /** app rated successfully */
        OK,
        /** the request couldn't be successfully executed */
        NETWORK_ERROR,
        /** unexpected errors */
        GENERIC_ERROR
    }

    public Status getStatusCode() {
        return statusCode;
    }

    public String getErrMsg() {
        return errMsg;
    }

    /**
     * Returns this so the message can be chained onto the constructor.
     */
    public LKAppRatingResponse setErrMsg(String errMsg) {
        this.errMsg = errMsg;
        return this;
    }

    @Override
    public String toString() {
        return "LKAppRatingResponse{" +
                "statusCode=" + statusCode +
                ", errMsg='" + errMsg + '\'' +
                '}';
    }
}
