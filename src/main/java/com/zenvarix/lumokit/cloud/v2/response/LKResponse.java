/*
 * Base response holding a status, which defaults to OK, and an optional error message; subclasses
 * print both in their toString.
 */
package com.zenvarix.lumokit.cloud.v2.response;

public class LKResponse {
    /**
     * Package-private so that subclasses in this package read it directly; it starts as OK, so a
     * response never marked as failed reports success.
     */
    LKNetworkResponseStatus status = LKNetworkResponseStatus.OK;
    protected String errorMessage;

    /**
     * Callback that receives a completed response.
     */
    public interface LKResponseHandler {
        void handle(LKResponse resp);
    }

    public LKResponse() { }

    public LKNetworkResponseStatus getStatus() { return status; }

    public String getErrorMessage() {
        return errorMessage;
    }

    public void setErrorMessage(String errorMessage) {
        this.errorMessage = errorMessage;
    }

    public void setStatus(LKNetworkResponseStatus s) {
        this.status = s;
    }

    /**
     * Sets both values together; the one-argument setStatus keeps any earlier error message.
     */
    public void setStatus(LKNetworkResponseStatus s, String errorMessage) {
        this.status = s;
        this.errorMessage = errorMessage;
    }

    @Override
    public String toString() {
        return "LKResponse{" +
                "status=" + status +
                ", errorMessage=" + errorMessage +
                '}';
    }
}
