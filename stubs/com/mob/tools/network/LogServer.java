// Stand-in for the maker's log and report server: an HTTP server on 127.0.0.1 that records each POST body
// and replies {} (or {"buryFlag":false} once when told to).
package com.mob.tools.network;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * start() binds a free loopback port and routes every path to handle(), which drains the request
 * body, keeps it only for POST, and answers 200 with JSON. getUrl() reads back the chosen port.
 * The one-shot flag is cleared by the first reply that uses it, whatever that request's method.
 */
public class LogServer {
    private static final Charset UTF8 = Charset.forName("UTF-8");
    private final HttpServer server;
    private final List<String> bodies = new CopyOnWriteArrayList<String>();
    private final AtomicBoolean buryFlagFalse = new AtomicBoolean(false);

    private LogServer(HttpServer server) {
        this.server = server;
    }

    public static LogServer start() throws IOException {
        HttpServer http = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 0);
        final LogServer ls = new LogServer(http);
        http.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange ex) throws IOException {
                ls.handle(ex);
            }
        });
        http.start();
        return ls;
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            ByteArrayOutputStream buf = new ByteArrayOutputStream();
            InputStream in = ex.getRequestBody();
            byte[] b = new byte[4096];
            int n;
            while ((n = in.read(b)) != -1) {
                buf.write(b, 0, n);
            }
            if ("POST".equalsIgnoreCase(ex.getRequestMethod())) {
                bodies.add(new String(buf.toByteArray(), UTF8));
            }
            byte[] reply = (buryFlagFalse.getAndSet(false) ? "{\"buryFlag\":false}" : "{}").getBytes(UTF8);
            ex.getResponseHeaders().set("Content-Type", "application/json");
            ex.sendResponseHeaders(200, reply.length);
            OutputStream out = ex.getResponseBody();
            out.write(reply);
            out.close();
        } finally {
            ex.close();
        }
    }

    public String getUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    /** Each POST body received so far, in order. */
    public List<String> getBodies() {
        return new ArrayList<String>(bodies);
    }

    /** The next reply is {"buryFlag":false}; later ones are {} again. */
    public void replyBuryFlagFalseOnce() {
        buryFlagFalse.set(true);
    }

    public void stop() {
        server.stop(0);
    }
}
