package stubserver;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

/**
 * Stand-in for the wallpaper host: serves stubs/www (the manifest and its images) on this machine
 * at the port that config_wallpaper_manifest_url_xxhdpi names. The start and the tests use it.
 * Its switches are system properties, so every class loader in the JVM sees the same server.
 */
public final class StubServer {

    public static final int PORT = 8766;
    private static final String FAILING = "stubserver.failing";
    private static final String REQUESTS = "stubserver.manifestRequests";
    private static HttpServer server;

    public static synchronized void start() throws IOException {
        if (server != null) return;
        Path root = Paths.get(System.getProperty("stubserver.root", "stubs/www")).toAbsolutePath();
        try {
            server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), PORT), 0);
        } catch (BindException alreadyRunning) {
            return;
        }
        server.createContext("/", exchange -> {
            if (exchange.getRequestURI().getPath().endsWith(".json")) {
                System.setProperty(REQUESTS, Integer.toString(manifestRequests() + 1));
            }
            Path file = root.resolve(exchange.getRequestURI().getPath().substring(1)).normalize();
            boolean found = !Boolean.getBoolean(FAILING) && file.startsWith(root) && Files.isRegularFile(file);
            byte[] body = found ? Files.readAllBytes(file) : "{}".getBytes();
            exchange.getResponseHeaders().set("Content-Type", file.toString().endsWith(".json") ? "application/json" : "image/png");
            exchange.sendResponseHeaders(found ? 200 : (Boolean.getBoolean(FAILING) ? 500 : 404), body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
    }

    /**
     * While set, every request gets a 500.
     */
    public static void setFailing(boolean failing) {
        System.setProperty(FAILING, Boolean.toString(failing));
    }

    /**
     * How many times the manifest was asked for.
     */
    public static int manifestRequests() {
        return Integer.parseInt(System.getProperty(REQUESTS, "0"));
    }
}
