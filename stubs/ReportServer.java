package stubs;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the report servers, which can't be had here: the ad's tracking URLs and the event
 * endpoint. An HTTP server on 127.0.0.1 that records each request and answers with the status its
 * caller set. https addresses are routed to the server last started, so that the event endpoint
 * reaches it. Used by the tests and the example.
 */
public class ReportServer {

    /** The port https addresses go to; a system property, as the URL factory outlives each sandbox. */
    private static final String PORT_PROPERTY = "reportserver.port";

    public static class Request {
        public final String method;
        public final String path;
        public final String body;

        Request(String method, String path, String body) {
            this.method = method;
            this.path = path;
            this.body = body;
        }

        @Override
        public String toString() {
            return method + " " + path + (body.isEmpty() ? "" : " " + body);
        }
    }

    private final HttpServer server;
    private final List<Request> requests = new ArrayList<>();
    private volatile int status = 200;

    private ReportServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            synchronized (requests) {
                requests.add(new Request(exchange.getRequestMethod(), exchange.getRequestURI().toString(), body));
                requests.notifyAll();
            }
            exchange.sendResponseHeaders(status, -1);
            exchange.close();
        });
    }

    public static ReportServer start() throws IOException {
        ReportServer reportServer = new ReportServer();
        reportServer.server.start();
        System.setProperty(PORT_PROPERTY, String.valueOf(reportServer.server.getAddress().getPort()));
        routeHttpsHere();
        return reportServer;
    }

    /** The factory can be set once per JVM; later sandboxes find it set and reuse it. */
    private static void routeHttpsHere() {
        try {
            URL.setURLStreamHandlerFactory(protocol -> !"https".equals(protocol) ? null : new URLStreamHandler() {
                @Override
                protected URLConnection openConnection(URL url) throws IOException {
                    return new URL("http", "127.0.0.1", Integer.getInteger(PORT_PROPERTY), url.getFile()).openConnection();
                }
            });
        } catch (Error alreadySet) {
            // installed by an earlier sandbox
        }
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    public List<Request> requests() {
        synchronized (requests) {
            return new ArrayList<>(requests);
        }
    }

    /** Waits until at least count requests have come; gives all that came. */
    public List<Request> await(int count, long timeoutMillis) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMillis;
        synchronized (requests) {
            while (requests.size() < count && System.currentTimeMillis() < end) {
                requests.wait(Math.max(1, end - System.currentTimeMillis()));
            }
            return new ArrayList<>(requests);
        }
    }

    public void stop() {
        server.stop(0);
    }
}
