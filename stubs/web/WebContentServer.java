/*
 * stubs/web/WebContentServer.java: a small working replacement of the operator's web content that the info
 * screens fetch: the news list of the content system (PointsCMSRequest_BaseUrl), the combi-ticket partners
 * (KombiTicketPartnerRequest_BaseUrl), the pages the app keeps up to date on the device
 * (SelfUpdatingWebView_BaseUrl, e.g. the accessibility, imprint and privacy pages) and the feedback forms (Feedback_URL,
 * Feedback_Ticketing_URL). It is no part of the app; it runs on this machine (loopback) with the JDK alone,
 * from the tree's root, with its data in stubs/web/content.txt:
 *
 *   java stubs/web/WebContentServer.java PORT
 *
 *   GET  .../news-android-list.xml     -> <articles> of the articles published now, newest first
 *   GET  .../kombiticket.json          -> [{"uid","title","image","description","sorting"}] of the partners
 *   GET  .../images/NAME               -> a placeholder image (stubs/tileserver/tile.png)
 *   GET  .../NAME.html                 -> the page NAME (Last-Modified from the data file), 404 for others
 *   GET  .../kontakt/?techspec=TEXT    -> the contact form, its message field holding TEXT
 *   GET  .../index.php?...&tx_form_formframework[message]=TEXT -> the ticket form, message holding TEXT
 *   POST .../kontakt/ or .../index.php (form fields email, message) -> a thank-you page naming the e-mail,
 *        or the form again with an error when the e-mail has no '@' or the message is empty
 * Image addresses are built from the request's Host header.
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class WebContentServer {
    private static final DateTimeFormatter FILE_STAMP = DateTimeFormatter.ofPattern("dd.MM.yyyy HH:mm");
    /** The time format of the content system's articles, as the app parses it. */
    private static final DateTimeFormatter CMS_STAMP = DateTimeFormatter.ofPattern("MM.dd.yyyy HH:mm:ss");

    private final List<String[]> articles = new ArrayList<>();
    private final List<String[]> partners = new ArrayList<>();
    private final Map<String, String[]> pages = new HashMap<>();

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8094;
        WebContentServer content = new WebContentServer();
        for (String line : Files.readAllLines(Path.of("stubs/web/content.txt"), StandardCharsets.UTF_8)) {
            if (line.isBlank() || line.startsWith("#")) continue;
            String[] f = line.split(";", -1);
            if (f[0].equals("article")) content.articles.add(f);
            else if (f[0].equals("partner")) content.partners.add(f);
            else if (f[0].equals("page")) content.pages.put(f[1], f);
        }
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", exchange -> {
            try {
                content.handle(exchange);
            } catch (RuntimeException e) {
                send(exchange, 500, "text/plain", e.toString(), null);
            }
        });
        server.start();
        System.out.println("web content stub on http://127.0.0.1:" + port + "/");
    }

    void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String name = path.substring(path.lastIndexOf('/') + 1);
        Map<String, String> params = params(exchange.getRequestURI().getRawQuery());
        String base = "http://" + exchange.getRequestHeaders().getFirst("Host");
        if (exchange.getRequestMethod().equals("POST")) {
            Map<String, String> form = params(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            String email = form.getOrDefault("email", ""), message = form.getOrDefault("message", "");
            if (!email.contains("@") || message.isBlank()) {
                send(exchange, 200, "text/html", form(path, message, "Bitte geben Sie Ihre E-Mail-Adresse und Ihre Nachricht an."), null);
            } else {
                send(exchange, 200, "text/html", "<html><body><h1>Vielen Dank</h1><p>Wir antworten an " + esc(email) + ".</p></body></html>", null);
            }
        } else if (name.endsWith("-list.xml")) {
            send(exchange, 200, "text/xml", news(base), null);
        } else if (name.endsWith(".json")) {
            send(exchange, 200, "application/json", partners(base), null);
        } else if (path.contains("/images/")) {
            byte[] png = Files.readAllBytes(Path.of("stubs/tileserver/tile.png"));
            exchange.getResponseHeaders().set("Content-Type", "image/png");
            exchange.sendResponseHeaders(200, png.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(png);
            }
        } else if (path.contains("/kontakt")) {
            send(exchange, 200, "text/html", form(path, params.getOrDefault("techspec", ""), null), null);
        } else if (name.equals("index.php")) {
            send(exchange, 200, "text/html", form(path, params.getOrDefault("tx_form_formframework[message]", ""), null), null);
        } else if (pages.containsKey(name)) {
            String[] page = pages.get(name);
            ZonedDateTime modified = LocalDateTime.parse(page[2], DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm")).atZone(ZoneId.of("UTC"));
            send(exchange, 200, "text/html", "<html><body>" + page[3] + "</body></html>", DateTimeFormatter.RFC_1123_DATE_TIME.format(modified));
        } else {
            send(exchange, 404, "text/plain", "not found", null);
        }
    }

    /** The articles whose publication time holds now, the newest created first. */
    private String news(String base) {
        LocalDateTime now = LocalDateTime.now();
        StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<articles>\n");
        List<String[]> current = new ArrayList<>();
        for (String[] a : articles) {
            if (!now.isBefore(LocalDateTime.parse(a[2], FILE_STAMP)) && !now.isAfter(LocalDateTime.parse(a[3], FILE_STAMP))) current.add(a);
        }
        current.sort(Comparator.comparing((String[] a) -> a[4]).reversed());
        for (String[] a : current) {
            xml.append("<article id=\"").append(a[1]).append("\">\n<time start=\"")
                    .append(LocalDateTime.parse(a[2], FILE_STAMP).format(CMS_STAMP)).append("\" end=\"")
                    .append(LocalDateTime.parse(a[3], FILE_STAMP).format(CMS_STAMP)).append("\"/>\n<created>").append(a[4])
                    .append("</created>\n<modified>").append(a[5]).append("</modified>\n<title>").append(esc(a[6]))
                    .append("</title>\n<subtitle>").append(esc(a[7])).append("</subtitle>\n<teaser>").append(esc(a[8])).append("</teaser>\n");
            if (!a[9].equals("-")) {
                xml.append("<images><teaserimage>").append(base).append("/images/").append(a[9]).append("-teaser.png</teaserimage><image>")
                        .append(base).append("/images/").append(a[9]).append(".png</image></images>\n");
            }
            xml.append("<content>\n<![CDATA[").append(a[10]).append("]]></content>\n</article>\n");
        }
        return xml.append("</articles>\n").toString();
    }

    private String partners(String base) {
        StringBuilder json = new StringBuilder("[");
        for (String[] p : partners) {
            if (json.length() > 1) json.append(',');
            json.append("{\"uid\":").append(p[1]).append(",\"sorting\":").append(p[2]).append(",\"title\":\"").append(json(p[3]))
                    .append("\",\"image\":\"").append(base).append("/images/").append(p[4]).append(".png\",\"description\":\"")
                    .append(json(p[5])).append("\"}");
        }
        return json.append(']').toString();
    }

    private static String form(String action, String message, String error) {
        return "<html><body>" + (error == null ? "" : "<p class=\"error\">" + error + "</p>") + "<form method=\"post\" action=\""
                + esc(action) + "\"><input name=\"email\" type=\"email\"/><textarea name=\"message\">" + esc(message)
                + "</textarea><input type=\"file\" name=\"attachment\"/><button type=\"submit\">Senden</button></form></body></html>";
    }

    private static Map<String, String> params(String query) {
        Map<String, String> params = new HashMap<>();
        if (query == null) return params;
        for (String pair : query.split("&")) {
            int eq = pair.indexOf('=');
            if (eq <= 0) continue;
            params.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
        return params;
    }

    private static String esc(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    private static String json(String s) {
        return s.replace("\\", "\\\\").replace("\"", "\\\"");
    }

    private static void send(HttpExchange exchange, int status, String type, String body, String lastModified) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", type + "; charset=UTF-8");
        if (lastModified != null) exchange.getResponseHeaders().set("Last-Modified", lastModified);
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
