package com.valdanor.http;

/**
 * The answer to one report request.
 */
public class HttpResponse {

    /**
     * The raw HTTP status. No body is kept, because the client never reads one.
     */
    private final int statusCode;

    public HttpResponse(int statusCode) {
        this.statusCode = statusCode;
    }

    public int getStatusCode() {
        return statusCode;
    }
}
