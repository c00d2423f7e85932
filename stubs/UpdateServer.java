// Stand-in for RideFare's update server, which can't be had here: a small local HTTP server on this machine.
// GET /api/version answers one release as UpdateInfo JSON; GET of its downloadUrl serves the APK file.
// Run: java stubs/UpdateServer.java FILE.apk VERSION_CODE VERSION_NAME [UPDATE_LOG] [PORT]
// and start the app with -Dridefare.update.url=http://127.0.0.1:PORT/api/version
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

public final class UpdateServer {
    public static HttpServer start(Path apk, int versionCode, String versionName, String updateLog, int port)
            throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        String downloadPath = "/download/" + apk.getFileName();
        String downloadUrl = "http://127.0.0.1:" + server.getAddress().getPort() + downloadPath;
        String json = "{\"versionCode\":" + versionCode + ",\"versionName\":" + quote(versionName)
                + ",\"downloadUrl\":" + quote(downloadUrl) + ",\"updateLog\":" + quote(updateLog) + "}";
        server.createContext("/api/version", exchange -> send(exchange, json.getBytes(StandardCharsets.UTF_8)));
        server.createContext(downloadPath, exchange -> send(exchange, Files.readAllBytes(apk)));
        server.start();
        return server;
    }

    private static void send(HttpExchange exchange, byte[] body) throws IOException {
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private static String quote(String text) {
        return "\"" + text.replace("\\", "\\\\").replace("\"", "\\\"").replace("\n", "\\n") + "\"";
    }

    public static void main(String[] args) throws IOException {
        HttpServer server = start(Path.of(args[0]), Integer.parseInt(args[1]), args[2],
                args.length > 3 ? args[3] : "", args.length > 4 ? Integer.parseInt(args[4]) : 8080);
        System.out.println("update server on http://127.0.0.1:" + server.getAddress().getPort() + "/api/version");
    }
}
