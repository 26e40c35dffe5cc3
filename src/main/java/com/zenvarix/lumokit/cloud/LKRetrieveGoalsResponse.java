package com.zenvarix.lumokit.cloud;

import java.util.List;

/**
 * Instances of this class represent the responses to retrieve owner's goals
 */
public class LKRetrieveGoalsResponse
{
    /** payload from the server */
    private List<LKGoal> goals;

    /** status indicating success  or failure of the request */
    private Status status;

    /**
     * Set only by the two-argument constructor, null otherwise. There is no getter, so it shows
     * only in toString.
     */
    private String message;

    /**
     * KIS constructor setting only the status of the operation
     * @param status the status of the operation
     */
    public LKRetrieveGoalsResponse(Status status) {
        // Leaves goals null. Call setGoals before getGoals is read.
        this.status = status;
    }

    /**
     * KIS constructor to be used when status != 200...
     * @param status the status of the operation, that should NOT be OK
     * @param message message describing the outcome of the request
     */
    public LKRetrieveGoalsResponse(Status status,  final String message) {
        // Meant for failures: the message is kept alongside a non-OK status.
        this.status = status;
        this.message = message;
    }

    /**
     * @return the payload from the server
     */
    public List<LKGoal> getGoals() {
        // Null unless setGoals was called, even when status is OK.
        return goals;
    }

    public void setGoals(List<LKGoal> goals) {
        this.goals = goals;
    }

    /**
     * @return status indicating success  or failure of the request
     */
    public Status getStatus() {
        return status;
    }

    @Override
    public String toString() {
        return "LKRetrieveGoalsResponse{" +
                "goals=" + goals +
                ", status=" + status +
                ", message='" + message + '\'' +
                '}';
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
}
