package com.zenvarix.lumokit.cloud;

/**
 * Instances of this class represent the responses to a "store owner goals" request
 */
public class LKStoreGoalsResponse
{
    /** status indicating success  or failure of the request */
    private Status status;
    /** message for when "status = 200" is not returned by the server */
    private String msg;

    /**
     * KIS constructor to be used when the server returns a 200
     * @param status the status of the operation, that should DO be OK
     */
    public LKStoreGoalsResponse(Status status) {
        // Leaves msg null. toString then prints 'null' for it.
        this.status = status;
    }

    /**
     * KIS constructor to be used when status != 200...
     * @param status the status of the operation, that should NOT be OK
     * @param msg message for when "status = 200" is not returned by the server
     */
    public LKStoreGoalsResponse(Status status, String msg) {
        // msg has no getter and is only visible through toString.
        this.status = status;
        this.msg = msg;
    }

    /**
     * @return status indicating success  or failure of the request
     */
    public Status getStatus() {
        // The status cannot change after construction, since there is no setter.
        return status;
    }

    @Override
    public String toString() {
        return "LKStoreGoalsResponse{" +
                "status=" + status +
                ", msg='" + msg + '\'' +
                '}';
    }

    public enum Status
    {
        /**
         * request executed successfully, there might be data in the response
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
}
