package com.valdanor.exception;

/**
 * A report request that did not succeed.
 */
public class TraceException extends Exception {

    /**
     * In the logs the message takes the form "trace exception status:500".
     */
    public TraceException(String message) {
        super(message);
    }
}
