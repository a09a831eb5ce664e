// Stand-in for the vendor-database server www.vendor-db.example (reached by name through stubs/hosts): a small
// HTTP server on loopback port 80 that serves the NIC vendor records of a records file, one record a line as
// "id,prefix,vendor" ('#' starts a comment). The file is read at each request.
//   GET /android/nic_get_update_v2.php?id=N    one JSON line {"prefix","vendor"} per record with an id after N
//   GET /android/nic_get_update_size.php?id=N  {"num_records": count of records with an id after N}
// A missing or unreadable records file answers 500; a bad request 400; another path 404.
package example.vendordb;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;
import java.util.TreeMap;

public final class VendorDbServer implements AutoCloseable {
    private final HttpServer server;
    private final File records;

    private VendorDbServer(HttpServer server, File records) {
        this.server = server;
        this.records = records;
    }

    /** Starts serving the records file; waits up to 30 s for the port to come free if another run holds it. */
    public static VendorDbServer start(File records) throws IOException {
        InetSocketAddress address = new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 80);
        for (int attempt = 0; ; attempt++) {
            try {
                HttpServer server = HttpServer.create(address, 8);
                VendorDbServer stand = new VendorDbServer(server, records);
                server.createContext("/", stand::handle);
                server.start();
                return stand;
            } catch (BindException e) {
                if (attempt >= 60) {
                    throw e;
                }
                try {
                    Thread.sleep(500);
                } catch (InterruptedException interrupted) {
                    Thread.currentThread().interrupt();
                    throw e;
                }
            }
        }
    }

    @Override
    public void close() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String query = exchange.getRequestURI().getQuery();
        long after;
        try {
            if (query == null || !query.startsWith("id=")) {
                throw new NumberFormatException();
            }
            after = Long.parseLong(query.substring(3));
        } catch (NumberFormatException e) {
            reply(exchange, 400, "bad request\n");
            return;
        }
        Map<Long, String[]> newer;
        try {
            newer = read(after);
        } catch (IOException | RuntimeException e) {
            reply(exchange, 500, "records unavailable\n");
            return;
        }
        StringBuilder body = new StringBuilder();
        if ("/android/nic_get_update_v2.php".equals(path)) {
            for (String[] r : newer.values()) {
                body.append("{\"prefix\":\"").append(json(r[0])).append("\",\"vendor\":\"").append(json(r[1])).append("\"}\n");
            }
        } else if ("/android/nic_get_update_size.php".equals(path)) {
            body.append("{\"num_records\":").append(newer.size()).append("}\n");
        } else {
            reply(exchange, 404, "not found\n");
            return;
        }
        reply(exchange, 200, body.toString());
    }

    private Map<Long, String[]> read(long after) throws IOException {
        Map<Long, String[]> newer = new TreeMap<>();
        for (String line : Files.readAllLines(records.toPath(), StandardCharsets.UTF_8)) {
            if (line.trim().isEmpty() || line.trim().startsWith("#")) {
                continue;
            }
            String[] f = line.split(",", 3);
            long id = Long.parseLong(f[0].trim());
            if (id > after) {
                newer.put(id, new String[]{f[1].trim(), f[2].trim()});
            }
        }
        return newer;
    }

    private static String json(String s) {
        StringBuilder b = new StringBuilder();
        for (char c : s.toCharArray()) {
            if (c == '"' || c == '\\') {
                b.append('\\').append(c);
            } else if (c < 0x20) {
                b.append(String.format("\\u%04x", (int) c));
            } else {
                b.append(c);
            }
        }
        return b.toString();
    }

    private static void reply(HttpExchange exchange, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", status == 200 ? "application/json" : "text/plain");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
