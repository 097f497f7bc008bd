/*
 * Logs an exception at error level under the ErrorReporter tag; String.valueOf turns a null
 * message into "null".
 */
package com.valdanor.crash;

import app.logging.TagLogger;

public class ErrorReporter {

    private static final ErrorReporter instance = new ErrorReporter();

    public static ErrorReporter getInstance() {
        return instance;
    }

    public void report(Exception e) {
        TagLogger.error("ErrorReporter", String.valueOf(e.getMessage()), e);
    }
}
