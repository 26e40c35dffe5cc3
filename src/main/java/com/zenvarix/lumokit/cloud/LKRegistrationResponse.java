package com.zenvarix.lumokit.cloud;

/**
 * Additional semantics for a response to "register" requests for implementation clarity
 */
public class LKRegistrationResponse extends LKOwnSensorResponse
{
    /**
     * Adds no state. Callers can handle it with the same StatusCode values as LKOwnSensorResponse.
     */
    public LKRegistrationResponse(StatusCode statusCode) {
        super(statusCode);
    }
}
