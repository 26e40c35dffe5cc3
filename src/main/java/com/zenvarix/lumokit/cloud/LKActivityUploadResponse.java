package com.zenvarix.lumokit.cloud;

/**
 * Instances of this class represent the responses to a "upload Activity Data" request
 */
public class LKActivityUploadResponse
{
    /**
     * status indicating success  or failure of the request
     */
    private final Status statusCode;
    /**
     * the error message to be passed to the user in case an error happened
     */
    private String errMsg;

    /**
     * statusCode is fixed here. errMsg stays null unless setErrMsg is called.
     */
    public LKActivityUploadResponse(Status statusCode)
    {
        this.statusCode = statusCode;
    }

    public String getErrMsg() {
        return errMsg;
    }

    /**
     * Returns this so the message can be chained onto the constructor.
     */
    public LKActivityUploadResponse setErrMsg(String errMsg) {
        this.errMsg = errMsg;
        return this;
    }

    public Status getStatusCode() {
        return statusCode;
    }

    /**
     * status indicating success of failure of the request
     */
    public enum Status
    {
        /**
         * activity data uploaded successfully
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

    @Override
    public String toString() {
        // A missing message prints as 'null' inside the quotes.
        return "LKActivityUploadResponse{" +
                "statusCode=" + statusCode +
                ", errMsg='" + errMsg + '\'' +
                '}';
    }

}
