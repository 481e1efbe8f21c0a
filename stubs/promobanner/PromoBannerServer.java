/*
 * Stand-in for the promo banner server that com.ixvatro.stuttgartjourneyplanner.http.PromoBannerRequest asks
 * (StuttgartJourneyPlannerAppConfig.PromoBanner_Urls, one JSON file per banner place). It is not the real server:
 * it answers from the banners of stubs/promobanner/banners.txt.
 *
 *   java stubs/promobanner/PromoBannerServer.java [port]        (default 8091, listens on 127.0.0.1)
 *
 * GET .../<file name>  the first banner of that file name that is valid today, as
 *                      {"article_id", "time": {"start", "end"}, "title", "text", "link"}; 404 when none is.
 *
 * Point the app at it by replacing the host of each PromoBanner_Urls entry with http://127.0.0.1:<port>.
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;
import java.util.List;

public class PromoBannerServer {
    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8091;
        List<String> banners = Files.readAllLines(Path.of("stubs/promobanner/banners.txt"), StandardCharsets.UTF_8);
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", exchange -> answer(exchange, banners));
        server.start();
    }

    private static void answer(HttpExchange exchange, List<String> banners) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String file = path.substring(path.lastIndexOf('/') + 1);
        String today = LocalDate.now().toString();
        String json = null;
        for (String line : banners) {
            if (line.startsWith("#") || line.isBlank()) continue;
            String[] f = line.split(";", -1);
            if (f[0].equals(file) && f[2].compareTo(today) <= 0 && today.compareTo(f[3]) <= 0) {
                json = "{\"article_id\":\"" + f[1] + "\",\"time\":{\"start\":\"" + f[2] + "\",\"end\":\"" + f[3]
                        + "\"},\"title\":" + quote(f[4]) + ",\"text\":" + quote(f[5]) + ",\"link\":" + quote(f[6]) + "}";
                break;
            }
        }
        byte[] body = (json == null ? "no banner" : json).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", json == null ? "text/plain" : "application/json; charset=utf-8");
        exchange.sendResponseHeaders(json == null ? 404 : 200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private static String quote(String text) {
        return "\"" + text.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }
}
