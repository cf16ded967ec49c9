// Stand-in for the app's media server. It serves GET of the files under a folder (list.txt,
// v1/ads.txt, the pages that "pattern" channels read, logos) and answers a form POST to
// cleardata.php with "ok" when it carries DeviceNo, DeviceHash and FcmToken.
// Run: java stubs/server/MediaServer.java [port (8090)] [folder (stubs/server/sample)]
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;

public class MediaServer {
    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8090;
        // The root is made absolute and normalized so that the startsWith check in the handler
        // compares paths of the same form.
        final Path root = Paths.get(args.length > 1 ? args[1] : "stubs/server/sample").toAbsolutePath().normalize();

        // Listens on loopback only. A backlog of 0 leaves the queue length to the system default.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", exchange -> {
            try {
                String path = exchange.getRequestURI().getPath();
                // Any path ending in /cleardata.php matches, whatever comes before it. The POST is
                // answered before any file lookup.
                if ("POST".equals(exchange.getRequestMethod()) && path.endsWith("/cleardata.php")) {
                    Map<String, String> form = parseForm(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
                    // Only the presence of the three keys is checked, so empty values still get
                    // "ok".
                    boolean complete = form.containsKey("DeviceNo") && form.containsKey("DeviceHash") && form.containsKey("FcmToken");
                    send(exchange, complete ? 200 : 400, (complete ? "ok" : "error").getBytes(StandardCharsets.UTF_8), "text/plain");
                    return;
                }

                // Stripping the leading slash makes the path resolve under root. normalize folds
                // "..", so "/../x" lands outside root, fails startsWith and gets 404. The path "/"
                // resolves to root itself, which is not a regular file, so it also gets 404.
                Path file = root.resolve(path.substring(1)).normalize();
                if (!"GET".equals(exchange.getRequestMethod()) || !file.startsWith(root) || !Files.isRegularFile(file)) {
                    send(exchange, 404, "not found".getBytes(StandardCharsets.UTF_8), "text/plain");
                    return;
                }
                // probeContentType may return null, and the file is then sent as
                // application/octet-stream.
                String type = Files.probeContentType(file);
                send(exchange, 200, Files.readAllBytes(file), type != null ? type : "application/octet-stream");
            } finally {
                // The exchange is closed even when reading or sending throws.
                exchange.close();
            }
        });
        server.start();
        System.out.println("MediaServer on http://127.0.0.1:" + port + "/ serving " + root);
    }

    private static Map<String, String> parseForm(String body) {
        Map<String, String> form = new HashMap<>();
        for (String pair : body.split("&")) {
            int equals = pair.indexOf('=');
            // Pairs with no '=' or an empty name are skipped, so "a=1&b" gives {a=1}. A repeated
            // key keeps its last value.
            if (equals > 0) {
                // URLDecoder also turns '+' into a space.
                form.put(URLDecoder.decode(pair.substring(0, equals), StandardCharsets.UTF_8), URLDecoder.decode(pair.substring(equals + 1), StandardCharsets.UTF_8));
            }
        }
        return form;
    }

    private static void send(HttpExchange exchange, int status, byte[] body, String type) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        // HttpServer reads a length of 0 as chunked, so an empty file is sent as an empty chunked
        // body.
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
