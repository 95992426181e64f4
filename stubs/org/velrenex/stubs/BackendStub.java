// Stands in for the app's backend (the signup / login API that ProxyClient posts to):
// a local replacement listening on loopback only. It issues real user names and answers
// login with this stub setup's proxy server settings.
package org.velrenex.stubs;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public class BackendStub {

    private final HttpServer http;
    private final String server;
    private volatile String ssl;
    private final Set<String> names = ConcurrentHashMap.newKeySet(); // lower case
    private final SecureRandom random = new SecureRandom();

    /** Starts listening on 127.0.0.1:port (0 = any free port). */
    public BackendStub(int port, String server, String ssl) throws IOException {
        this.server = server;
        this.ssl = ssl;
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        http.createContext("/", this::handle);
        http.start();
    }

    public void setSsl(String ssl) {
        this.ssl = ssl;
    }

    public String url() {
        return "http://127.0.0.1:" + http.getAddress().getPort() + "/proxy";
    }

    public boolean issued(String name) {
        return name != null && names.contains(name.toLowerCase(Locale.ROOT));
    }

    public void stop() {
        http.stop(0);
    }

    private void handle(HttpExchange ex) throws IOException {
        Map<String, String> form = new HashMap<>();
        String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        for (String pair : body.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0)
                form.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }

        String answer = "{\"status\":\"ERROR\"}";
        String function = form.get("function");
        if ("signup".equals(function)) {
            String name = "u" + Long.toString(random.nextLong() & Long.MAX_VALUE, 36);
            names.add(name);
            answer = "{\"status\":\"OK\",\"info\":{\"username\":\"" + name + "\"}}";
        } else if ("login".equals(function) && issued(form.get("username"))) {
            answer = "{\"status\":\"OK\",\"info\":{\"server\":\"" + server + "\",\"ssl\":\"" + ssl + "\"}}";
        }

        byte[] out = answer.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json");
        ex.sendResponseHeaders(200, out.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(out);
        }
    }

    /** Usage: BackendStub [port, default 8080] [ssl yes|no, default yes] */
    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        String ssl = args.length > 1 ? args[1] : "yes";
        BackendStub backend = new BackendStub(port, "localhost", ssl);
        ProxyServerStub proxy = new ProxyServerStub("localhost", 443, ssl.equals("yes"), backend::issued);
        proxy.start();
        System.out.println("backend: " + backend.url());
        System.out.println("truststore: " + proxy.trustStore());
        Thread.currentThread().join(); // keep running
    }
}
