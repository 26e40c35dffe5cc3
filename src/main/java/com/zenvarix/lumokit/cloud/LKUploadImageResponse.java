package com.zenvarix.lumokit.cloud;

/**
 * Instances of this class represent the responses to a "upload image" request
 */
public class LKUploadImageResponse
{
    /** status indicating success  or failure of the request */
    Status status;

    public Status getStatus() {
        return status;
    }

    /**
     * Constructor
     *
     * @param status see {@linkplain  LKUploadImageResponse#status}
     */
    public LKUploadImageResponse(Status status) {
        // Only constructor. There is no setter for the status.
        this.status = status;
    }

    @Override
    public String toString() {
        return "LKUploadImageResponse{" +
                "status=" + status +
                '}';
    }

    /**
     * status indicating success  or faliure of the request to upload the image
     */
    public enum Status
    {
        /**
         * Each comment below describes the constant above it. NETWORK_ERROR may be retried,
         * GENERIC_ERROR should not.
         */
        OK,
        //good to go image uploaded
        NETWORK_ERROR,
        //failed to reach the server, retry again
        GENERIC_ERROR
        //got some other irrecoverable error like wrong access keys etcs... cannot retry
    }
}
