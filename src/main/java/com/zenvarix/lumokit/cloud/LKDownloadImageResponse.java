package com.zenvarix.lumokit.cloud;

/**
 * Instances of this class represent the responses to a "download image" request
 */
public class LKDownloadImageResponse
{
    /** status indicating success  or failure of the request */
    Status status;

    public Status getStatus() {
        return status;
    }

    /**
     * Constructor
     *
     * @param status see {@linkplain  LKDownloadImageResponse#status}
     */
    public LKDownloadImageResponse(Status status) {
        // status is stored as given; null is not rejected.
        this.status = status;
    }

    @Override
    public String toString() {
        return "LKDownloadImageResponse{" +
                "status=" + status +
                '}';
    }

    /**
     * status indicating success  or faliure of the request to download the image
     */
    public enum Status
    {
        /**
         * Each constant's note sits on the line after it: OK means downloaded, NETWORK_ERROR may
         * be retried, GENERIC_ERROR may not.
         */
        OK,
        //image downloaded to the given path
        NO_IMAGE,
        //no image is stored under this label
        NETWORK_ERROR,
        //failed to reach the server, retry again
        GENERIC_ERROR
        //got some other irrecoverable error like wrong access keys etcs... cannot retry
    }
}
