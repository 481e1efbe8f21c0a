/*
 * stubs/push/PushServer.java: a small working replacement of the push-subscription server that
 * profile/push/SJPPushNotificationManager talks to (MDVPushNotification_BaseUrl). It is no part of
 * the app; it runs on this machine (loopback) with the JDK alone:
 *
 *   java stubs/push/PushServer.java PORT
 *
 * What it keeps, per device (the device is told by "Authorization: Bearer base64(token)", or at
 * registration by the token in "Reference"):
 *   POST   .../Profile          register: answers the new device id (a number)
 *   PATCH  .../Profile          changes "Active" / "GenericMessages": answers true
 *   GET    .../Profile          the stored profile as JSON
 *   POST   .../Service|Stop|Trip  subscribes each object of the JSON array; each gets an "Id"; answers
 *                                the new ids as a JSON list, e.g. [12,13]
 *   GET    .../Service|Stop|Trip  the device's subscriptions, as posted, with their "Id"
 *   DELETE .../Service|Stop|Trip  body: JSON array of Ids to drop; answers 204
 * A request without a registered device gets 401, a body that is no JSON 400. Its state lives in
 * memory and ends with the process.
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class PushServer {

    static final class Device {
        final long id;
        final String token;
        boolean active = true;
        boolean genericMessages = true;
        final Map<String, List<String>> subscriptions = new LinkedHashMap<>();

        Device(long id, String token) {
            this.id = id;
            this.token = token;
        }
    }

    private final Map<String, Device> devices = new LinkedHashMap<>();
    private long nextDeviceId = 1000;
    private long nextSubscriptionId = 1;

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8091;
        PushServer state = new PushServer();
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", exchange -> {
            try {
                state.handle(exchange);
            } catch (RuntimeException e) {
                send(exchange, 500, e.toString());
            }
        });
        server.start();
        System.out.println("push stub on http://127.0.0.1:" + port + "/");
    }

    synchronized void handle(HttpExchange exchange) throws IOException {
        String method = exchange.getRequestMethod();
        String path = exchange.getRequestURI().getPath();
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).trim();
        String kind = path.substring(path.lastIndexOf('/') + 1);

        if (kind.equals("Profile") && method.equals("POST")) {
            String token = field(body, "Reference");
            if (token == null || token.isEmpty()) {
                send(exchange, 400, "Reference missing");
                return;
            }
            String key = Base64.getEncoder().encodeToString(token.getBytes(StandardCharsets.UTF_8));
            Device device = devices.computeIfAbsent(key, k -> new Device(nextDeviceId++, token));
            send(exchange, 200, String.valueOf(device.id));
            return;
        }
        String auth = exchange.getRequestHeaders().getFirst("Authorization");
        Device device = auth == null ? null : devices.get(auth.replaceFirst("^Bearer ", ""));
        if (device == null) {
            send(exchange, 401, "unknown device");
            return;
        }
        if (kind.equals("Profile")) {
            if (method.equals("PATCH")) {
                String active = field(body, "Active");
                String generic = field(body, "GenericMessages");
                if (active != null) device.active = Boolean.parseBoolean(active);
                if (generic != null) device.genericMessages = Boolean.parseBoolean(generic);
                send(exchange, 200, "true");
            } else {
                send(exchange, 200, "{\"Id\":" + device.id + ",\"Active\":" + device.active
                        + ",\"GenericMessages\":" + device.genericMessages + "}");
            }
            return;
        }
        if (!kind.equals("Service") && !kind.equals("Stop") && !kind.equals("Trip")) {
            send(exchange, 404, "no such resource");
            return;
        }
        List<String> list = device.subscriptions.computeIfAbsent(kind, k -> new ArrayList<>());
        switch (method) {
            case "GET":
                send(exchange, 200, "[" + String.join(",", list) + "]");
                break;
            case "POST": {
                List<String> objects = objects(body);
                if (objects == null) {
                    send(exchange, 400, "JSON array expected");
                    return;
                }
                List<String> ids = new ArrayList<>();
                for (String object : objects) {
                    String key = field(object, "Key");
                    list.removeIf(o -> key != null && key.equals(field(o, "Key")));
                    String id = String.valueOf(nextSubscriptionId++);
                    list.add("{\"Id\":\"" + id + "\"," + object.substring(1));
                    ids.add(id);
                }
                send(exchange, 200, "[" + String.join(",", ids) + "]");
                break;
            }
            case "DELETE": {
                Matcher ids = Pattern.compile("\"?([^\",\\[\\]\\s]+)\"?").matcher(body);
                List<String> drop = new ArrayList<>();
                while (ids.find()) drop.add(ids.group(1));
                list.removeIf(o -> drop.contains(field(o, "Id")));
                send(exchange, 204, null);
                break;
            }
            default:
                send(exchange, 405, "method not allowed");
        }
    }

    /** The top-level objects of a JSON array, as text; null if the body is no array. */
    static List<String> objects(String body) {
        if (!body.startsWith("[") || !body.endsWith("]")) return null;
        List<String> result = new ArrayList<>();
        int depth = 0, start = -1;
        boolean inString = false;
        for (int i = 1; i < body.length() - 1; i++) {
            char c = body.charAt(i);
            if (inString) {
                if (c == '\\') i++;
                else if (c == '"') inString = false;
            } else if (c == '"') inString = true;
            else if (c == '{' && depth++ == 0) start = i;
            else if (c == '}' && --depth == 0) result.add(body.substring(start, i + 1));
        }
        return result;
    }

    /** A top-level string, number or boolean field of a JSON object, as text. */
    static String field(String object, String name) {
        Matcher m = Pattern.compile("\"" + Pattern.quote(name) + "\"\\s*:\\s*(\"((?:[^\"\\\\]|\\\\.)*)\"|[-\\w.]+)").matcher(object);
        return m.find() ? (m.group(2) != null ? m.group(2) : m.group(1)) : null;
    }

    static void send(HttpExchange exchange, int status, String text) throws IOException {
        byte[] bytes = text == null ? new byte[0] : text.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, status == 204 ? -1 : bytes.length);
        if (status != 204) {
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        }
        exchange.close();
    }
}
