/*
 * Stand-in for the app's two servers, which can't be reached here: the map server (the string
 * map_download_url_ja) and the update server (UpdateHelperTask.VERSION_URL). A static file server
 * on a loopback port that answers each GET with the file at the request's path under one folder,
 * or 404. A request sent through the JVM's http.proxyHost/http.proxyPort carries an absolute URI;
 * its path is served all the same. The files it serves by default are in stubs/server/www.
 */
package mapserver;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;

public final class MapServer {

    private MapServer() {
    }

    public static HttpServer start(final Path root, int port) throws IOException {
        HttpServer server = HttpServer.create(
                new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", exchange -> {
            Path file = root.resolve(exchange.getRequestURI().getPath().substring(1));
            if (Files.isRegularFile(file)) {
                byte[] body = Files.readAllBytes(file);
                exchange.sendResponseHeaders(200, body.length);
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(body);
                }
            } else {
                exchange.sendResponseHeaders(404, -1);
            }
            exchange.close();
        });
        server.start();
        return server;
    }
}
