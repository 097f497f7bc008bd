/*
 * Turns a message code into an int report type, falling back to ReportConstants.DEFAULT_TYPE.
 */
package com.valdanor.config;

/**
 * Reads a message code as a report type.
 */
public class ReportTypeResolver {

    private static final ReportTypeResolver instance = new ReportTypeResolver();

    public static ReportTypeResolver getInstance() {
        return instance;
    }

    public int resolve(String code) {
        try {
            return Integer.parseInt(code);
        } catch (NumberFormatException e) {
            // So "4" gives 4, while null or "x1" gives 0.
            return ReportConstants.DEFAULT_TYPE;
        }
    }
}
