package logserver;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for the app's log server, which is outside this project: a small HTTP server on this
 * machine. It takes the form-encoded POSTs of LogReportManager (fields json and token), parses json
 * as a JSON array, prints each record with the path, the token and the request's headers, and
 * replies with a JSON body counting the records it took; json that is no array gets status 400.
 */
public class LogServer {

    /** One POST that the server took. */
    public static class Upload {
        public final String path;
        public final String token;
        public final Map<String, String> headers;
        public final JSONArray records;

        Upload(String path, String token, Map<String, String> headers, JSONArray records) {
            this.path = path;
            this.token = token;
            this.headers = headers;
            this.records = records;
        }
    }

    public final List<Upload> uploads = new CopyOnWriteArrayList<>();
    private final HttpServer server;

    public LogServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext("/log/", this::handle);
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        Map<String, String> form = new HashMap<>();
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        for (String pair : body.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                form.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        Map<String, String> headers = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
        exchange.getRequestHeaders().forEach((name, values) -> headers.put(name, values.get(0)));
        String path = exchange.getRequestURI().getPath();
        JSONArray records;
        try {
            records = JSON.parseArray(form.get("json"));
        } catch (Exception e) {
            records = null;
        }
        String reply;
        int status;
        if (records == null) {
            status = 400;
            reply = "{\"code\":400,\"msg\":\"json is not a JSON array\"}";
            System.out.println("[log server] " + path + " refused: json is not a JSON array");
        } else {
            status = 200;
            reply = "{\"code\":0,\"count\":" + records.size() + "}";
            uploads.add(new Upload(path, form.get("token"), headers, records));
            System.out.println("[log server] " + path + " token=" + form.get("token") + " headers=" + headers);
            for (Object record : records) {
                System.out.println("[log server] " + path + " record " + record);
            }
        }
        byte[] bytes = reply.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
