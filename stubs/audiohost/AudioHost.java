/*
 * Stand-in for the albums' track host, which this machine lacks: a small HTTP server on localhost
 * that serves the sample tracks under stubs/tracks (short MP3 files with ID3 tags) as audio/mpeg,
 * an HTML index of them at /, and 404 for anything else.
 *
 * Start it from the project's root: java stubs/audiohost/AudioHost.java [port]   (port 8765 unless given)
 */
package audiohost;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public final class AudioHost {

    private AudioHost() {
    }

    /** Serves the files below root on localhost at the port (0: any free one) until stopped. */
    public static HttpServer start(int port, File root) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", exchange -> {
            try (exchange) {
                String path = exchange.getRequestURI().getPath();
                File file = new File(root, path).getCanonicalFile();
                if (path.equals("/")) {
                    send(exchange, 200, "text/html; charset=utf-8", index(root).getBytes(StandardCharsets.UTF_8));
                } else if (file.isFile() && file.getPath().startsWith(root.getCanonicalPath() + File.separator)) {
                    send(exchange, 200, "audio/mpeg", Files.readAllBytes(file.toPath()));
                } else {
                    send(exchange, 404, "text/plain", ("No track at " + path).getBytes(StandardCharsets.UTF_8));
                }
            }
        });
        server.start();
        return server;
    }

    private static String index(File root) throws IOException {
        try (Stream<java.nio.file.Path> files = Files.walk(root.toPath())) {
            return files.filter(Files::isRegularFile)
                    .map(p -> root.toPath().relativize(p).toString().replace(File.separatorChar, '/'))
                    .sorted()
                    .map(p -> "<li><a href=\"/" + p + "\">" + p + "</a></li>")
                    .collect(Collectors.joining("\n", "<html><body><ul>\n", "\n</ul></body></html>\n"));
        }
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8765;
        start(port, new File("stubs/tracks"));
        System.out.println("Serving stubs/tracks at http://localhost:" + port + "/");
    }

}
