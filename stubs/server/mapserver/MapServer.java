/*
 * Stand-in for the app's two servers, which can't be reached here: the map server (the string
 * map_download_url_ja) and the update server (UpdateHelperTask.VERSION_URL). A static file server
 * on a loopback port that answers each GET with the file at the request's path under one folder,
 * or 404. The update server speaks TLS: startTls serves the same folder with a self-signed
 * certificate, behind a loopback proxy (the JVM's https.proxyHost/https.proxyPort) that answers
 * each CONNECT and relays its bytes. The files it serves by default are in stubs/server/www.
 */
package mapserver;

import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

public final class MapServer {

    private MapServer() {
    }

    public static HttpServer start(final Path root, int port) throws IOException {
        HttpServer server = HttpServer.create(
                new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", files(root));
        server.start();
        return server;
    }

    /** Serves root over TLS on a free loopback port, with the key and certificate of tls. */
    public static HttpsServer startTls(final Path root, SSLContext tls) throws IOException {
        HttpsServer server = HttpsServer.create(
                new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.createContext("/", files(root));
        server.start();
        return server;
    }

    /**
     * A TLS context that holds a new self-signed certificate for host, made by the JDK's keytool
     * in folder, and trusts it: the server's key and the client's trust in one.
     */
    public static SSLContext selfSigned(Path folder, String host) throws Exception {
        Path store = folder.resolve("tls.p12");
        char[] password = "stand-in".toCharArray();
        Process keytool = new ProcessBuilder(
                Paths.get(System.getProperty("java.home"), "bin", "keytool").toString(),
                "-genkeypair", "-keystore", store.toString(), "-storepass", new String(password),
                "-keyalg", "EC", "-dname", "CN=" + host, "-ext", "SAN=dns:" + host,
                "-validity", "2").inheritIO().start();
        if (keytool.waitFor() != 0) {
            throw new IOException("keytool failed");
        }
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = Files.newInputStream(store)) {
            keys.load(in, password);
        }
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance("SunX509", "SunJSSE");
        keyManagers.init(keys, password);
        TrustManagerFactory trustManagers = TrustManagerFactory.getInstance("PKIX", "SunJSSE");
        trustManagers.init(keys);
        SSLContext tls = SSLContext.getInstance("TLS", "SunJSSE");
        tls.init(keyManagers.getKeyManagers(), trustManagers.getTrustManagers(), null);
        return tls;
    }

    /**
     * A proxy on a free loopback port that answers each CONNECT with 200 and then relays the
     * connection to targetPort on loopback, whatever host it names. Closing it stops it.
     */
    public static ServerSocket startProxy(final int targetPort) throws IOException {
        final ServerSocket proxy = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        Thread acceptor = new Thread(() -> {
            try {
                while (true) {
                    Socket client = proxy.accept();
                    new Thread(() -> tunnel(client, targetPort)).start();
                }
            } catch (IOException closed) {
                // The proxy was closed.
            }
        });
        acceptor.setDaemon(true);
        acceptor.start();
        return proxy;
    }

    private static void tunnel(Socket client, int targetPort) {
        try (Socket from = client;
                Socket to = new Socket(InetAddress.getLoopbackAddress(), targetPort)) {
            InputStream in = from.getInputStream();
            // The CONNECT request's head ends with an empty line.
            String end = "\r\n\r\n";
            int matched = 0;
            while (matched < end.length()) {
                int b = in.read();
                if (b < 0) {
                    return;
                }
                matched = b == end.charAt(matched) ? matched + 1 : (b == '\r' ? 1 : 0);
            }
            from.getOutputStream().write(
                    "HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
            Thread upstream = new Thread(() -> relay(in, to));
            upstream.start();
            relay(to.getInputStream(), from);
            upstream.join();
        } catch (IOException | InterruptedException e) {
            // Either side closed.
        }
    }

    private static void relay(InputStream in, Socket to) {
        try {
            in.transferTo(to.getOutputStream());
            to.shutdownOutput();
        } catch (IOException e) {
            // Either side closed.
        }
    }

    private static HttpHandler files(final Path root) {
        return exchange -> {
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
        };
    }
}
