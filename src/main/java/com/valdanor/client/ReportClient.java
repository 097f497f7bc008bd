/*
 * Sends one HTTP request per call, with the app id and the report type as headers, and returns
 * only its status code; get and post differ only in the verb and the body.
 */
package com.valdanor.client;

import com.valdanor.http.HttpResponse;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Sends report requests over HTTP, each carrying the app id and the report type as headers.
 */
public class ReportClient {

    private final String appId;

    private ReportClient(String appId) {
        this.appId = appId;
    }

    public static ReportClient create(String appId) {
        return new ReportClient(appId);
    }

    public HttpResponse get(String url, int type) throws IOException {
        return send("GET", url, null, type);
    }

    public HttpResponse post(String url, byte[] body, int type) throws IOException {
        return send("POST", url, body, type);
    }

    private HttpResponse send(String method, String url, byte[] body, int type) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            connection.setRequestMethod(method);
            // A redirect is answered as it is, so that it counts as a failure.
            connection.setInstanceFollowRedirects(false);
            connection.setRequestProperty("X-App-Id", appId);
            connection.setRequestProperty("X-Report-Type", String.valueOf(type));
            // get passes a null body, so only post turns on output and writes its bytes; the
            // stream is closed before the status is read.
            if (body != null) {
                connection.setDoOutput(true);
                try (OutputStream out = connection.getOutputStream()) {
                    out.write(body);
                }
            }
            // Reading the status is what sends the request; a status such as 500 comes back as a
            // value, not an exception, and the response body is not read.
            return new HttpResponse(connection.getResponseCode());
        } finally {
            // Runs even when the write or the read throws.
            connection.disconnect();
        }
    }
}
