/*
 * Checked exception for timeouts; its four constructors pass the message and cause straight to
 * Exception.
 */
package com.zenvarix.lumokit.core;

@SuppressWarnings("unused")
public class LKTimeoutException extends Exception {
    public LKTimeoutException() {}
    public LKTimeoutException(String detailMessage) {super(detailMessage);}
    public LKTimeoutException(String detailMessage, Throwable throwable) {super(detailMessage, throwable);}
    public LKTimeoutException(Throwable throwable) {super(throwable);}
}
