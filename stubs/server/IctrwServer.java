/* Stand-in for the app's server (the maker's own, which can't be had): see the class comment. */
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Stand-in for the app's server (the maker's own, which can't be had), for HttpUtil. It listens on
 * loopback only and answers:
 * GET /maintenance?version=X : "true" when X is one of the versions given at start, else "false";
 * POST /userdata with the form fields time, idm, rwType, dataType, resultCode : appends the record
 * as one tab-separated line, in that order, to the records file and answers "OK".
 * Start: java stubs/server/IctrwServer.java <port> <records file> [version ...]
 * or from a test: IctrwServer.start(port, recordsFile, versions), then stop(0) on the result.
 */
public class IctrwServer {

    private static final String[] RECORD_FIELDS = {"time", "idm", "rwType", "dataType", "resultCode"};

    public static void main(String[] args) throws IOException {
        if (args.length < 2) {
            System.err.println("usage: java stubs/server/IctrwServer.java <port> <records file> [version ...]");
            System.exit(2);
        }
        HttpServer server = start(Integer.parseInt(args[0]), Paths.get(args[1]),
                Arrays.asList(args).subList(2, args.length));
        System.out.println("listening on " + server.getAddress());
    }

    /**
     * Starts the server on loopback.
     * @param port port, 0 for any free one (see getAddress() of the result)
     * @param records file the usage records are appended to
     * @param maintenanceVersions versions that are to be updated
     * @return the running server
     */
    public static HttpServer start(int port, final Path records, Collection<String> maintenanceVersions) throws IOException {
        final Set<String> versions = new HashSet<String>(maintenanceVersions);
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/maintenance", exchange -> {
            String version = parseForm(exchange.getRequestURI().getRawQuery()).get("version");
            answer(exchange, 200, String.valueOf(version != null && versions.contains(version)));
        });
        server.createContext("/userdata", exchange -> {
            Map<String, String> form;
            try (InputStream in = exchange.getRequestBody()) {
                form = parseForm(new String(in.readAllBytes(), StandardCharsets.UTF_8));
            }
            StringBuilder line = new StringBuilder();
            for (String field : RECORD_FIELDS) {
                line.append(line.length() == 0 ? "" : "\t").append(form.get(field));
            }
            synchronized (IctrwServer.class) {
                Files.write(records, (line + "\n").getBytes(StandardCharsets.UTF_8),
                        StandardOpenOption.CREATE, StandardOpenOption.APPEND);
            }
            answer(exchange, 200, "OK");
        });
        server.start();
        return server;
    }

    private static Map<String, String> parseForm(String form) {
        Map<String, String> map = new HashMap<String, String>();
        if (form == null) {
            return map;
        }
        for (String pair : form.split("&")) {
            int pos = pair.indexOf('=');
            if (pos > 0) {
                map.put(URLDecoder.decode(pair.substring(0, pos), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(pos + 1), StandardCharsets.UTF_8));
            }
        }
        return map;
    }

    private static void answer(HttpExchange exchange, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "text/plain; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
        exchange.close();
    }
}
