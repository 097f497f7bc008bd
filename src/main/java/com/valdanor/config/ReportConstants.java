package com.valdanor.config;

/**
 * DEFAULT_TYPE 0 cannot be told apart from a message code that reads as "0".
 */
public class ReportConstants {

    /**
     * The report type of a message code that is not a number.
     */
    public static final int DEFAULT_TYPE = 0;
}
