/*
 * stubs/kik/ReportServer.java: a small working replacement of the passengers' report server
 * (MobileCommunity_Disruptions_BaseUrl) that the user report screens and GlobalDataManager call.
 * It is no part of the app; it runs on this machine (loopback) with the JDK alone:
 *
 *   java stubs/kik/ReportServer.java PORT
 *
 *   POST .../registerUserId  {"UserId"}                          -> {"Code":0}
 *   POST .../createReport/   {"UserId","Reports":[{"Content","Type","References":[...]}]}
 *                            or one disruption {"Content","UserId","References":[...]}
 *                                                                 -> {"ReportId":n,"Code":0}
 *   POST .../createRating/   {"UserId","ReportId","Value","Note"} -> {"Code":0}
 *   POST .../showReports?&type=T...  {"UserId"}                   -> {"Reports":[{"Id","Content","Type",
 *        "Liability","AmountRatings","Creator","CreatedAt","References"}],"Code":0}
 * Codes as the app reads them: 14 for a request without a user id, 23 for rating one's own
 * report, 11 for rating a report twice, 31 for a report without content. Types are stored upper-case
 * ("Occupancy" is listed as OCCUPANCY). Reports live in memory.
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Serves every request through one synchronized handler, so the in-memory reports, ids and rater
 * sets change one request at a time and are lost when the process stops. The action is the last
 * path segment once trailing slashes are cut. Every action, including an unknown one, first needs
 * a non-empty UserId other than "null" in the body. The body is read with regular expressions, not
 * a JSON parser.
 */
public class ReportServer {

    static final class Report {
        int id;
        String userId, content, type, references, createdAt;
        final Set<String> raters = new HashSet<>();
    }

    private final List<Report> reports = new ArrayList<>();
    private int nextId = 1;

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8092;
        ReportServer state = new ReportServer();
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", exchange -> {
            try {
                state.handle(exchange);
            } catch (RuntimeException e) {
                send(exchange, 500, "{\"Code\":99,\"Error\":\"" + e + "\"}");
            }
        });
        server.start();
        System.out.println("report stub on http://127.0.0.1:" + port + "/");
    }

    synchronized void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath().replaceAll("/+$", "");
        String query = exchange.getRequestURI().getRawQuery();
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        String user = field(body, "UserId");
        String action = path.substring(path.lastIndexOf('/') + 1);
        if (user == null || user.isEmpty() || user.equals("null")) {
            send(exchange, 200, "{\"Code\":14,\"Error\":\"unknown user\"}");
            return;
        }
        switch (action) {
            case "registerUserId":
                send(exchange, 200, "{\"Code\":0}");
                return;
            case "createReport": {
                Matcher m = Pattern.compile("\\{\\s*\"Content\"\\s*:\\s*\"((?:[^\"\\\\]|\\\\.)*)\"\\s*,\\s*\"Type\"\\s*:\\s*\"((?:[^\"\\\\]|\\\\.)*)\"\\s*,\\s*\"References\"\\s*:\\s*(\\[[^\\]]*\\])")
                        .matcher(body);
                int last = 0;
                // the single form: {"Content","UserId","References"} reports a disruption
                Matcher single = Pattern.compile("\"References\"\\s*:\\s*(\\[[^\\]]*\\])").matcher(body);
                boolean isSingle = !body.contains("\"Reports\"") && single.find();
                while (isSingle || m.find()) {
                    String content = isSingle ? field(body, "Content") : m.group(1);
                    if (content == null || content.isEmpty()) {
                        send(exchange, 200, "{\"Code\":31,\"Error\":\"no content\"}");
                        return;
                    }
                    Report r = new Report();
                    r.id = nextId++;
                    r.userId = user;
                    r.content = content;
                    r.type = isSingle ? "DISRUPTION" : m.group(2).toUpperCase(java.util.Locale.ROOT); // types are kept as the server's upper-case names
                    r.references = isSingle ? single.group(1) : m.group(3);
                    isSingle = false;
                    r.createdAt = OffsetDateTime.now(ZoneOffset.UTC).format(DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ssZ"));
                    reports.add(r);
                    last = r.id;
                }
                send(exchange, 200, last == 0 ? "{\"Code\":31,\"Error\":\"no report\"}" : "{\"ReportId\":" + last + ",\"Code\":0}");
                return;
            }
            case "createRating": {
                String id = field(body, "ReportId");
                Report r = reports.stream().filter(x -> String.valueOf(x.id).equals(id)).findFirst().orElse(null);
                if (r == null) {
                    send(exchange, 200, "{\"Code\":2,\"Error\":\"no such report\"}");
                } else if (r.userId.equals(user)) {
                    send(exchange, 200, "{\"Code\":23,\"Error\":\"own report\"}");
                } else if (!r.raters.add(user)) {
                    send(exchange, 200, "{\"Code\":11,\"Error\":\"rated before\"}");
                } else {
                    send(exchange, 200, "{\"Code\":0}");
                }
                return;
            }
            case "showReports": {
                Set<String> types = new HashSet<>();
                Matcher t = Pattern.compile("type=([A-Z_]+)").matcher(query == null ? "" : query);
                while (t.find()) types.add(t.group(1));
                StringBuilder sb = new StringBuilder("{\"Reports\":[");
                for (Report r : reports) {
                    if (!types.isEmpty() && !types.contains(r.type)) continue;
                    if (sb.charAt(sb.length() - 1) != '[') sb.append(',');
                    sb.append("{\"Id\":").append(r.id)
                            .append(",\"Content\":\"").append(r.content)
                            .append("\",\"Type\":\"").append(r.type)
                            .append("\",\"Liability\":").append(Math.min(1.0, 0.5 + 0.1 * r.raters.size()))
                            .append(",\"AmountRatings\":").append(r.raters.size())
                            .append(",\"Creator\":").append(r.userId.equals(user))
                            .append(",\"CreatedAt\":\"").append(r.createdAt)
                            .append("\",\"References\":").append(r.references).append('}');
                }
                send(exchange, 200, sb.append("],\"Code\":0}").toString());
                return;
            }
            default:
                send(exchange, 404, "{\"Code\":404,\"Error\":\"no such action\"}");
        }
    }

    static String field(String object, String name) {
        Matcher m = Pattern.compile("\"" + Pattern.quote(name) + "\"\\s*:\\s*(\"((?:[^\"\\\\]|\\\\.)*)\"|[-\\w.]+)").matcher(object);
        return m.find() ? (m.group(2) != null ? m.group(2) : m.group(1)) : null;
    }

    static void send(HttpExchange exchange, int status, String text) throws IOException {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
        exchange.close();
    }
}
