package com.zenvarix.lumokit.cloud;

/**
 * a wrapper class to keep track if both the requests made to change the user password were successful or not
 */
public class LKChangePasswordResponse
{
    /**
     * One outcome for the whole password change. BAD_LOGIN means the old password was rejected,
     * not a network problem.
     */
    final private Status status;

    public Status getStatus() {
        return status;
    }

    /**
     * status indicating success  or failure of the request to change the password
     */
    public enum Status
    {
        /**
         * request executed successfully
         */
        OK,
        /**
         * the request couldn't be successfully executed
         */
        NETWORK_ERROR,
        /**
         * unexpected errors
         */
        GENERIC_ERROR,
        /** wrong old password when trying to change it */
        BAD_LOGIN
    }

    /**
     * Only constructor. The status cannot change afterwards.
     */
    public LKChangePasswordResponse(Status status) {
        this.status = status;
    }

    @Override
    public String toString() {
        return "LKChangePasswordResponse{" +
                "status=" + status +
                '}';
    }
}
