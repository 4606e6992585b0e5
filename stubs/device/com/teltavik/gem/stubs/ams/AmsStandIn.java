// Stand-in for an AMS alert server, because no real one can be reached from a test: a loopback HTTP
// server that takes each alert GET or POST, keeps the vars it received and answers 200.
package com.teltavik.gem.stubs.ams;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public class AmsStandIn {

    /** One alert as the server received it. */
    public static class Alert {
        public final String method;
        public final String path;
        public final Map<String, String> vars = new LinkedHashMap<>();

        Alert(String method, String path, String query) {
            this.method = method;
            this.path = path;
            for (String pair : query.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) {
                    vars.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
                }
            }
        }

        @Override
        public String toString() {
            return method + " " + path + " " + vars;
        }
    }

    private final HttpServer mServer;
    private final List<Alert> mReceived = new CopyOnWriteArrayList<>();

    /** Listens on a free loopback port. */
    public AmsStandIn() throws IOException {
        mServer = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        mServer.createContext("/", exchange -> {
            String query = exchange.getRequestMethod().equals("POST")
                    ? new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.ISO_8859_1)
                    : exchange.getRequestURI().getRawQuery();
            mReceived.add(new Alert(exchange.getRequestMethod(), exchange.getRequestURI().getPath(), query == null ? "" : query));
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
        });
        mServer.start();
    }

    /** host:port, as a profile's server "address" names it. */
    public String address() {
        return "127.0.0.1:" + mServer.getAddress().getPort();
    }

    public List<Alert> received() {
        return mReceived;
    }

    public void stop() {
        mServer.stop(0);
    }
}
