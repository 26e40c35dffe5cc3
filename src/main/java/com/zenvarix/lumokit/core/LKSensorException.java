/*
 * Checked exception for failed sensor operations; each constructor passes its arguments unchanged
 * to Exception.
 */
package com.zenvarix.lumokit.core;

/**
 * Represents an exception that occurs with sensor operations.
 */
public class LKSensorException extends Exception {

    public LKSensorException() {
        super();
    }

    public LKSensorException(String detailMessage) {
        super(detailMessage);
    }

    public LKSensorException(String detailMessage, Throwable throwable) {
        super(detailMessage, throwable);
    }

    /**
     * Exception sets the message to the cause's toString, or null for a null cause.
     */
    public LKSensorException(Throwable throwable) {
        super(throwable);
    }
}
