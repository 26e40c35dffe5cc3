package com.zenvarix.lumokit.cloud;

/**
 * POJO to encapsulate a response to a password reset request
 */
public class LKResetPasswordResponse
{
    /** status indicating success  or failure of the request to reset the password */
    Status status;

    /**
     * The status cannot change after construction, since there is no setter.
     */
    public Status getStatus() {
        return status;
    }

    /**
     * Sole POjO constructor setting the request status
     * @param status operation status
     */
    public LKResetPasswordResponse(Status status) {
        // Only constructor. UNKNOWN_LOGIN_ERROR separates an unknown login from network or other
        // failures.
        this.status = status;
    }

    @Override
    public String toString() {
        return "LKResetPasswordResponse{" +
                "status=" + status +
                '}';
    }

    /**
     * status indicating success  or failure of the request to reset the password
     */
    public enum Status
    {
        /** request executed successfully */
        OK,
        /** the login provided is not known */
        UNKNOWN_LOGIN_ERROR,
        /** the request couldn't be successfully completed */
        NETWORK_ERROR,
        /** unexpected errors */
        GENERIC_ERROR
    }
}
