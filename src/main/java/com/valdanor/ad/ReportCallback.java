package com.valdanor.ad;

/**
 * The outcome of a report request: a result, or the exception that ended it.
 */
public interface ReportCallback<T> {

    void onResult(T result);

    /**
     * Two abstract methods, so a lambda cannot implement this interface.
     */
    void onResult(Exception e);
}
