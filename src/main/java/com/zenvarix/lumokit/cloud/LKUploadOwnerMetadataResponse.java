package com.zenvarix.lumokit.cloud;

/**
 * Instances of this class represent the responses to a "upload owner metadata" request
 */
public class LKUploadOwnerMetadataResponse
{
    /** status indicating success  or failure of the request */
    Status status;

    public Status getStatus() {
        return status;
    }

    /**
     * Constructor
     * @param status see {@linkplain LKUploadOwnerMetadataResponse#status}
     */
    public LKUploadOwnerMetadataResponse(Status status) {
        // Only constructor. There is no setter for the status.
        this.status = status;
    }

    @Override
    public String toString() {
        return "LKUploadOwnerMetadataResponse{" +
                "status=" + status +
                '}';
    }
    /**
     * status indicating success  or faliure of the request to sync owner records
     */
    public static enum  Status
    {
        /**
         * The order differs from the other Status enums, with GENERIC_ERROR before NETWORK_ERROR.
         * Compare constants, not ordinals.
         */
        OK,
        GENERIC_ERROR,
        NETWORK_ERROR
    }
}
