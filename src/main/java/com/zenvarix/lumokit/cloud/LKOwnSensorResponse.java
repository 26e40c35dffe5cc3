package com.zenvarix.lumokit.cloud;

/**
 *  ADT representing a cloud response to a "register sensor" or "change owner" request
 */
public class LKOwnSensorResponse
{
    /** status indicating success  or failure of the request to adopt the sensor */
    StatusCode statusCode;

    /**
     * @return status indicating success or failure of the request to adopt the sensor
     */
    public StatusCode getStatusCode() {
        // WRONG_PASSWORD_ERROR and SENSOR_ONWED_BY_OTHER_ERROR come only from ownership changes.
        // NETWORK_ERROR means the server was not reached.
        return statusCode;
    }

    /**
     * Constructor just sets the status code
     * @param statusCode see {@linkplain LKOwnSensorResponse#statusCode}
     */
    public LKOwnSensorResponse(StatusCode statusCode) {
        // Only constructor. There is no setter, so the status stays as given.
        // LKRegistrationResponse reuses the same StatusCode set.
        this.statusCode = statusCode;
    }
    @Override
    public String toString() {
        return "LKOwnSensorResponse{" +
                "statusCode=" + statusCode +
                '}';
    }

    /**
     * Different outcomes returned by the server to describe response to "sensor adoption"
     */
    public enum StatusCode
    {
        /** The adoption or change on owner was completed succcessfully */
        OK,
        /** we tried to change owner and the provided password was wrong */
        WRONG_PASSWORD_ERROR,
        /** we tried to change owner of a sensor adopted by anothr person */
        SENSOR_ONWED_BY_OTHER_ERROR,
        /** the request couldn't be successfully executed */
        NETWORK_ERROR,
        /** gray area */
        GENERIC_ERROR
    }
}
