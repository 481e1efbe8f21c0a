/*
 * Stand-in for the app's configuration server (AppConfig.RemoteConfig, read by
 * com.ixvatro.common.util.config.RemoteConfigRequest; network plans fetched by RemoteNetworkplanManager).
 * It is not the real server: it serves the files of this folder.
 *
 *   java stubs/config/ConfigServer.java [port]        (from the tree's root; listens on 127.0.0.1)
 *
 * GET .../<name>.xml   mobil_config.xml of this folder, with {server} replaced by this server's address
 * GET .../<name>.pdf   netplan.pdf of this folder (the network plan)
 * GET .../<name>.png   the placeholder image stubs/tileserver/tile.png (the plan's thumbnail)
 * anything else        404
 *
 * Point the app at it with AppConfig RemoteConfig = http://127.0.0.1:<port>/apps/mobil_config.xml.
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

public class ConfigServer {
    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8090;
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", exchange -> handle(exchange, "http://127.0.0.1:" + port));
        server.start();
        System.out.println("Configuration server stand-in on port " + port);
    }

    private static void handle(HttpExchange exchange, String self) throws IOException {
        String path = exchange.getRequestURI().getPath();
        byte[] body = null;
        String type = null;
        if (path.endsWith(".xml")) {
            body = Files.readString(Path.of("stubs/config/mobil_config.xml")).replace("{server}", self).getBytes(StandardCharsets.UTF_8);
            type = "text/xml; charset=UTF-8";
        } else if (path.endsWith(".pdf")) {
            body = Files.readAllBytes(Path.of("stubs/config/netplan.pdf"));
            type = "application/pdf";
        } else if (path.endsWith(".png")) {
            body = Files.readAllBytes(Path.of("stubs/tileserver/tile.png"));
            type = "image/png";
        }
        if (body == null) {
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
            return;
        }
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
