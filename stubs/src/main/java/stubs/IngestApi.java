package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Braderia ingest API stand-in: {@code java -cp braderia-stubs.jar stubs.IngestApi <port> <server-key>}.
 * Accepts POST /v1/ingest/sessions, /events and /heartbeat with {@code Authorization: Bearer <server-key>}
 * (else 401), prints each accepted body as {@code <path> <body>} and keeps it. GET /v1/ingest/license
 * answers the plan, unpaid unless a test's own call to {@link #setPlan} says otherwise.
 */
public final class IngestApi implements AutoCloseable {

    private static final List<String> POST_PATHS =
            List.of("/v1/ingest/sessions", "/v1/ingest/events", "/v1/ingest/heartbeat");

    private final HttpServer server;
    private final String auth;
    private final List<String> received = new CopyOnWriteArrayList<>();
    private volatile String license = "{\"premium\":false,\"plan\":\"Free\"}";
    private volatile int failures;

    public IngestApi(int port, String serverKey) throws IOException {
        auth = "Bearer " + serverKey;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/v1/ingest/", this::handle);
        server.start();
    }

    public static void main(String[] args) throws IOException {
        new IngestApi(Integer.parseInt(args[0]), args[1]);
        System.out.println("Ingest API stand-in listening on http://127.0.0.1:" + args[0]);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        String answer = "";
        int status;
        if (!auth.equals(exchange.getRequestHeaders().getFirst("Authorization"))) {
            status = 401;
        } else if (failures > 0) {
            failures--;
            status = 503;
        } else if (exchange.getRequestMethod().equals("POST") && POST_PATHS.contains(path)) {
            System.out.println(path + " " + body);
            received.add(path + " " + body);
            status = 202;
        } else if (exchange.getRequestMethod().equals("GET") && path.equals("/v1/ingest/license")) {
            answer = license;
            status = 200;
        } else {
            status = 404;
        }
        byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        exchange.getResponseBody().write(bytes);
        exchange.close();
    }

    public int port() {
        return server.getAddress().getPort();
    }

    /** Every accepted POST so far, as {@code <path> <body>}. */
    public List<String> received() {
        return received;
    }

    /** Billing stand-in: only a test's own call gives the server a paid plan. */
    public void setPlan(boolean premium, String plan) {
        license = "{\"premium\":" + premium + ",\"plan\":\"" + plan + "\"}";
    }

    /** The next {@code count} authorised requests fail with 503. */
    public void failNext(int count) {
        failures = count;
    }

    @Override
    public void close() {
        server.stop(0);
    }
}
