/*
 * Stand-in for the journey-planner server that com.ixvatro.efa calls (stubs/, see README "stubs/").
 * A small working replacement written from the app's requests and response handlers: it answers
 * XML_STOPFINDER_REQUEST (stops by name or by coordinate), XML_DM_REQUEST (departures of a stop at
 * the requested date and time) and XML_TRIP_REQUEST2 (direct trips and trips with one change), all
 * computed from the network in stubs/efa/network.txt, in the short-tag XML with root <efa> that the
 * handlers parse; XML_DM_REQUEST with itdLPxx_services=1 gives the lines serving the stop, and
 * XML_COORD_REQUEST the stops within the radius of a coordinate, XML_LINEFINDER_REQUEST the lines,
 * XML_ROP_REQUEST the lines by number, line id or served stop, XML_ADDINFO_REQUEST the info notes
 * (of the network's provider, vvs) valid now (or on the filter's day, or with the filter's ids), XML_PARKOBJECT_REQUEST the park
 * objects (all, by id, or within a distance of a coordinate) with their free places, and VELOC the
 * positions of the vehicles on their way at this moment, placed between their stops by the
 * timetable, and XSLT_GEOOBJECT_REQUEST (outputFormat=JSON) the stop sequence and path of a line id's
 * direction, with command=bothdirections of its way back too. Each trip carries the fares of the
 * number of zones its stops lie in; XML_ADDFARES2TRIP_REQUEST gives the fares of the zones that the
 * stops it names (pr<n>OID, pr<n>DID, pr<n>sS<m>ID) lie in, less the zones the passenger holds
 * (zone=). An unknown stop gives an empty hit list, and a request without a trip an empty trip
 * list, as the real server does. Other endpoints answer 404.
 *
 * Start: java stubs/efa/EfaStubServer.java <port> [network file]   (listens on 127.0.0.1)
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class EfaStubServer {
    private static final Charset ENCODING = StandardCharsets.ISO_8859_1;
    private static final DateTimeFormatter DATE = DateTimeFormatter.ofPattern("yyyyMMdd");
    private static final DateTimeFormatter NOW = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss");
    private static final DateTimeFormatter STAMP = DateTimeFormatter.ofPattern("yyyyMMddHHmm");
    private static final DateTimeFormatter FILTER_DAY = DateTimeFormatter.ofPattern("dd-MM-yyyy");
    /** Minutes a change between two lines at the same stop takes at least. */
    private static final int CHANGE_MINUTES = 2;

    static class Stop {
        String id, name, place, zone;
        long x, y;
    }

    /** An info note: its fields as the data file gives them (see network.txt). */
    static class Info {
        String id, type, subType, priority, header, text;
        LocalDateTime from, until;
        List<String> lines = new ArrayList<>(), stops = new ArrayList<>();
    }

    /** A park object: a car park with its places and how many of them are taken. */
    static class Park {
        String id, name, type;
        long x, y;
        int places, taken;
    }

    /** One direction of a line: its stops, their minutes from the first stop, and the start times of its runs. */
    static class Route {
        String number, longName;
        int mot;
        List<Stop> stops = new ArrayList<>();
        List<Integer> offsets = new ArrayList<>();
        List<Integer> starts = new ArrayList<>();

        Stop last() {
            return stops.get(stops.size() - 1);
        }
    }

    /** A ride on one route from stop index from to stop index to, on the run that starts at start. */
    static class Leg {
        Route route;
        int from, to, start;

        int dep() {
            return start + route.offsets.get(from);
        }

        int arr() {
            return start + route.offsets.get(to);
        }
    }

    private final Map<String, Stop> stops = new LinkedHashMap<>();
    private final List<Route> routes = new ArrayList<>();
    private final List<Info> infos = new ArrayList<>();
    private final List<Park> parks = new ArrayList<>();
    /** The fares: for each number of zones, the tickets with their adult and child prices. */
    private final List<String[]> fares = new ArrayList<>();

    public EfaStubServer(Path network) throws IOException {
        for (String line : Files.readAllLines(network, StandardCharsets.UTF_8)) {
            String[] f = line.split(";");
            if (f[0].equals("stop")) {
                Stop s = new Stop();
                s.id = f[1];
                s.name = f[2];
                s.place = f[3];
                s.x = Long.parseLong(f[4]);
                s.y = Long.parseLong(f[5]);
                s.zone = f[6];
                stops.put(s.id, s);
            } else if (f[0].equals("line")) {
                Route there = new Route(), back = new Route();
                for (Route r : new Route[]{there, back}) {
                    r.number = f[1];
                    r.mot = Integer.parseInt(f[2]);
                    r.longName = f[3];
                    for (int t = minutes(f[4]); t <= minutes(f[5]); t += Integer.parseInt(f[6])) r.starts.add(t);
                }
                for (String stop : f[7].split(",")) {
                    String[] p = stop.split(":");
                    there.stops.add(stops.get(p[0]));
                    there.offsets.add(Integer.parseInt(p[1]));
                }
                int total = there.offsets.get(there.offsets.size() - 1);
                for (int i = there.stops.size() - 1; i >= 0; i--) {
                    back.stops.add(there.stops.get(i));
                    back.offsets.add(total - there.offsets.get(i));
                }
                routes.add(there);
                routes.add(back);
            } else if (f[0].equals("info")) {
                Info info = new Info();
                info.id = f[1];
                info.type = f[2];
                info.subType = f[3];
                info.priority = f[4];
                info.from = LocalDateTime.parse(f[5], STAMP);
                info.until = LocalDateTime.parse(f[6], STAMP);
                if (!f[7].isEmpty()) info.lines.addAll(List.of(f[7].split(",")));
                if (!f[8].isEmpty()) info.stops.addAll(List.of(f[8].split(",")));
                info.header = f[9];
                info.text = f[10];
                infos.add(info);
            } else if (f[0].equals("fare")) {
                fares.add(new String[]{f[1], f[2], f[3], f[4]});
            } else if (f[0].equals("park")) {
                Park park = new Park();
                park.id = f[1];
                park.name = f[2];
                park.type = f[3];
                park.x = Long.parseLong(f[4]);
                park.y = Long.parseLong(f[5]);
                park.places = Integer.parseInt(f[6]);
                park.taken = Integer.parseInt(f[7]);
                parks.add(park);
            }
        }
    }

    private static int minutes(String hhmm) {
        String digits = hhmm.replace(":", "");
        int value = Integer.parseInt(digits);
        return value / 100 * 60 + value % 100;
    }

    public static void main(String[] args) throws IOException {
        int port = Integer.parseInt(args[0]);
        Path network = args.length > 1 ? Paths.get(args[1]) : Paths.get("stubs", "efa", "network.txt");
        start(port, network);
        System.out.println("Journey-planner stand-in on http://127.0.0.1:" + port + "/");
    }

    /** Starts the server on 127.0.0.1 (port 0: any free port) and returns it. */
    public static HttpServer start(int port, Path network) throws IOException {
        EfaStubServer stub = new EfaStubServer(network);
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", stub::handle);
        server.start();
        return server;
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String endpoint = path.substring(path.lastIndexOf('/') + 1);
        Map<String, String> params = parse(exchange.getRequestURI().getRawQuery());
        String body = null;
        if (endpoint.equals("XML_OPAREA_REQUEST")) {
            // the operating areas of the sharing providers: this network has none
            body = "{\"opAreas\":[]}";
        } else if (endpoint.equals("XML_STOPFINDER_REQUEST")) {
            body = stopFinder(params);
        } else if (endpoint.equals("XML_DM_REQUEST")) {
            body = "1".equals(params.get("itdLPxx_services")) ? servingLines(params) : departures(params);
        } else if (endpoint.equals("XML_TRIP_REQUEST2")) {
            body = trips(params);
        } else if (endpoint.equals("XML_COORD_REQUEST")) {
            body = stopsAround(params);
        } else if (endpoint.equals("XML_LINEFINDER_REQUEST")) {
            body = lines(params);
        } else if (endpoint.equals("XML_ROP_REQUEST")) {
            body = rop(params);
        } else if (endpoint.equals("XML_ADDINFO_REQUEST")) {
            body = addInfo(exchange.getRequestURI().getRawQuery(), params);
        } else if (endpoint.equals("XML_PARKOBJECT_REQUEST")) {
            body = parkObjects(params);
        } else if (endpoint.equals("VELOC")) {
            body = vehicles(params);
        } else if (endpoint.equals("XML_ADDFARES2TRIP_REQUEST")) {
            body = faresOfStops(exchange.getRequestURI().getRawQuery(), params);
        } else if (endpoint.equals("XSLT_GEOOBJECT_REQUEST")) {
            body = lineStops(params);
        }
        byte[] bytes = body == null ? new byte[0] : body.getBytes(body.startsWith("<") ? ENCODING : StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", endpoint.equals("VELOC") || endpoint.equals("XSLT_GEOOBJECT_REQUEST") ? "application/json" : "text/xml; charset=ISO-8859-1");
        exchange.sendResponseHeaders(body == null ? 404 : 200, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static Map<String, String> parse(String query) {
        Map<String, String> params = new HashMap<>();
        if (query == null) return params;
        for (String pair : query.split("&")) {
            int eq = pair.indexOf('=');
            if (eq <= 0) continue;
            String value = pair.substring(eq + 1);
            // The app encodes values in the server's encoding (ISO-8859-1), browsers in UTF-8.
            String decoded = URLDecoder.decode(value, StandardCharsets.UTF_8);
            if (decoded.contains("\uFFFD")) decoded = URLDecoder.decode(value, ENCODING);
            params.put(pair.substring(0, eq), decoded);
        }
        return params;
    }

    // ---- stops --------------------------------------------------------------------------

    /** Quality of a name match, 0 for none: whole name, start of the name, or every word found in it. */
    private static int quality(Stop stop, String text) {
        String name = stop.name.toLowerCase(Locale.GERMAN);
        String full = (stop.place + " " + stop.name).toLowerCase(Locale.GERMAN);
        String wanted = text.trim().toLowerCase(Locale.GERMAN).replace(",", " ");
        if (wanted.isEmpty()) return 0;
        if (name.equals(wanted) || full.equals(wanted)) return 1000;
        if (name.startsWith(wanted)) return 950;
        for (String word : wanted.split("\\s+")) {
            if (!full.contains(word)) return 0;
        }
        return 800;
    }

    /** Parses a coordinate parameter "x:y:map:"; null if it is none. */
    private static long[] coordinate(String value) {
        String[] p = value.split(":");
        try {
            return new long[]{Math.round(Double.parseDouble(p[0])), Math.round(Double.parseDouble(p[1]))};
        } catch (RuntimeException e) {
            return null;
        }
    }

    private static long distance(Stop stop, long[] c) {
        return Math.round(Math.hypot(stop.x - c[0], stop.y - c[1]));
    }

    /** The stop an ODV parameter pair (name_<run>, type_<run>) names: its id, its coordinate's (type coord, or a name "coord:x:y:map:") nearest stop, or its best name match. */
    private Stop resolve(Map<String, String> params, String run) {
        String name = params.get("name_" + run);
        if (name == null) return null;
        if (stops.containsKey(name)) return stops.get(name);
        if ("coord".equals(params.get("type_" + run)) || name.startsWith("coord:")) {
            long[] c = coordinate(name.replaceFirst("^coord:", ""));
            return c == null ? null : stops.values().stream().min(Comparator.comparingLong(s -> distance(s, c))).orElse(null);
        }
        Stop best = null;
        int bestQuality = 0;
        for (Stop s : stops.values()) {
            int q = quality(s, name);
            if (q > bestQuality) {
                best = s;
                bestQuality = q;
            }
        }
        return best;
    }

    private String stopFinder(Map<String, String> params) {
        String name = params.getOrDefault("name_sf", "");
        int max = Integer.parseInt(params.getOrDefault("maxSizeHitList", "50"));
        List<Stop> hits = new ArrayList<>();
        Map<Stop, Integer> qualities = new HashMap<>();
        long[] c = "coord".equals(params.get("type_sf")) ? coordinate(name) : null;
        if (c != null) {
            // Reverse lookup: the stops within 1.5 km, nearest first.
            for (Stop s : stops.values()) {
                if (distance(s, c) <= 1500) hits.add(s);
            }
            hits.sort(Comparator.comparingLong(s -> distance(s, c)));
        } else if (stops.containsKey(name)) {
            // A stop's id (the assigned stops of an odv) names that stop.
            hits.add(stops.get(name));
            qualities.put(stops.get(name), 1000);
        } else {
            for (Stop s : stops.values()) {
                int q = quality(s, name);
                if (q > 0) {
                    hits.add(s);
                    qualities.put(s, q);
                }
            }
            hits.sort(Comparator.comparing((Stop s) -> -qualities.get(s)).thenComparing(s -> s.name));
        }
        StringBuilder xml = header(params).append("<sf>");
        for (Stop s : hits.subList(0, Math.min(max, hits.size()))) {
            xml.append("<p><n>").append(esc(s.name)).append("</n><ty>stop</ty>");
            if (c != null) xml.append("<ds>").append(distance(s, c)).append("</ds>");
            else xml.append("<qal>").append(qualities.get(s)).append("</qal>");
            xml.append("<ms>").append(majorMot(s)).append("</ms>");
            xml.append("<r><id>").append(s.id).append("</id><pc>").append(esc(s.place)).append("</pc><c>")
                    .append(s.x).append(',').append(s.y).append("</c></r></p>");
        }
        return xml.append("</sf></efa>").toString();
    }

    private int majorMot(Stop stop) {
        int mot = Integer.MAX_VALUE;
        for (Route r : routes) {
            if (r.stops.contains(stop)) mot = Math.min(mot, r.mot);
        }
        return mot == Integer.MAX_VALUE ? 5 : mot;
    }

    /** The stops around a coordinate (XML_COORD_REQUEST coord=x:y:map, filters type_N/radius_N; only STOP is in the network). */
    private String stopsAround(Map<String, String> params) {
        long[] c = coordinate(params.getOrDefault("coord", ""));
        String map = params.getOrDefault("coordOutputFormat", "NBWT");
        StringBuilder xml = header(params).append("<ci><request><c><mapName>").append(esc(map)).append("</mapName></c></request><pis>");
        long radius = -1;
        for (int n = 1; params.containsKey("type_" + n); n++) {
            if ("STOP".equalsIgnoreCase(params.get("type_" + n))) radius = Long.parseLong(params.getOrDefault("radius_" + n, "1000"));
        }
        List<Stop> near = new ArrayList<>();
        for (Stop s : stops.values()) {
            if (c != null && distance(s, c) <= radius) near.add(s);
        }
        near.sort(Comparator.comparingLong(s -> distance(s, c)));
        int max = Integer.parseInt(params.getOrDefault("max", "-1"));
        for (Stop s : max < 0 ? near : near.subList(0, Math.min(max, near.size()))) {
            xml.append("<pi><de>").append(esc(s.name)).append("</de><ty>STOP</ty><id>").append(s.id).append("</id><locality>")
                    .append(esc(s.place)).append("</locality><c>").append(s.x).append(',').append(s.y).append("</c></pi>");
        }
        return xml.append("</pis></ci></efa>").toString();
    }

    // ---- departures ---------------------------------------------------------------------

    /** The requested date and time (itdDate yyyyMMdd, the time parameter HHmm), now if absent. */
    private static LocalDateTime when(Map<String, String> params, String timeKey) {
        LocalDateTime now = LocalDateTime.now();
        LocalDate date = params.containsKey("itdDate") ? LocalDate.parse(params.get("itdDate"), DATE) : now.toLocalDate();
        String time = params.get(timeKey);
        if (time == null) return date.atTime(now.getHour(), now.getMinute());
        int m = minutes(time);
        return date.atTime(m / 60 % 24, m % 60);
    }

    private String departures(Map<String, String> params) {
        Stop stop = resolve(params, "dm");
        StringBuilder xml = header(params).append("<dps>");
        if (stop != null) {
            LocalDateTime at = when(params, "itdTime");
            int from = at.getHour() * 60 + at.getMinute();
            boolean arrivals = "arr".equals(params.get("itdDateTimeDepArr"));
            int limit = Integer.parseInt(params.getOrDefault("limit", "20"));
            List<Leg> events = new ArrayList<>();
            for (Route r : routes) {
                int i = r.stops.indexOf(stop);
                // A run departs from every stop but its last, and arrives at every stop but its first.
                if (i < 0 || (!arrivals && i == r.stops.size() - 1) || (arrivals && i == 0)) continue;
                for (int day = 0; day < 2; day++) {
                    for (int start : r.starts) {
                        Leg e = new Leg();
                        e.route = r;
                        e.from = e.to = i;
                        e.start = start + day * 24 * 60;
                        if (e.dep() >= from) events.add(e);
                    }
                }
            }
            events.sort(Comparator.comparingInt(Leg::dep));
            for (Leg e : events.subList(0, Math.min(limit, events.size()))) {
                xml.append("<dp><n>").append(esc(stop.name)).append("</n>");
                if (arrivals) xml.append("<isArrival>1</isArrival>");
                xml.append("<c>").append(stop.x).append(',').append(stop.y).append("</c>");
                xml.append("<st><da>").append(day(at.toLocalDate(), e.dep())).append("</da><t>").append(hhmm(e.dep())).append("</t></st>");
                Stop end = arrivals ? e.route.stops.get(0) : e.route.last();
                xml.append("<m><n>").append(esc(e.route.longName)).append("</n><nu>").append(esc(e.route.number))
                        .append("</nu><des>").append(esc(end.name)).append("</des><co>").append(e.route.mot)
                        .append("</co><ty>").append(e.route.mot).append("</ty>");
                appendLineIds(xml, e.route);
                xml.append("</m>");
                xml.append("<r><id>").append(stop.id).append("</id></r></dp>");
            }
        }
        return xml.append("</dps></efa>").toString();
    }

    /** The lines that serve a stop, one entry a direction (XML_DM_REQUEST with itdLPxx_services=1). */
    private String servingLines(Map<String, String> params) {
        Stop stop = resolve(params, "dm");
        StringBuilder xml = header(params).append("<services>");
        for (int i = 0; stop != null && i < routes.size(); i++) {
            Route r = routes.get(i);
            if (!r.stops.contains(stop) || r.last() == stop) continue;
            xml.append("<sv><m><n>").append(esc(r.longName)).append("</n><nu>").append(esc(r.number))
                    .append("</nu><des>").append(esc(r.last().name)).append("</des><co>").append(r.mot)
                    .append("</co><ty>").append(r.mot).append("</ty>");
            appendLineIds(xml, r);
            xml.append("</m></sv>");
        }
        return xml.append("</services></efa>").toString();
    }

    /** The line's number in the network's line register: branch "1" + means of transport, then the number's digits. */
    private static String divaLine(Route r) {
        String digits = r.number.replaceAll("[^0-9]", "");
        return "1" + r.mot + String.format("%03d", digits.isEmpty() ? 0 : Integer.parseInt(digits));
    }

    /** Every line of the network, one entry a direction (XML_LINEFINDER_REQUEST). */
    private String lines(Map<String, String> params) {
        StringBuilder xml = header(params).append("<ms>");
        for (int i = 0; i < routes.size(); i++) {
            Route r = routes.get(i);
            xml.append("<m><n>").append(esc(r.longName)).append("</n><nu>").append(esc(r.number)).append("</nu><des>")
                    .append(esc(r.last().name)).append("</des><de>").append(esc(r.stops.get(0).name)).append(" - ")
                    .append(esc(r.last().name)).append("</de><co>").append(r.mot).append("</co><ty>").append(r.mot)
                    .append("</ty><dv><li>").append(divaLine(r)).append("</li><dct>").append(i % 2 == 0 ? "H" : "R")
                    .append("</dct><ne>vvs</ne></dv></m>");
        }
        return xml.append("</ms></efa>").toString();
    }

    /** The line id of a route as the app reads it: <net>:<branch><line>:<extension>:<direction>:<project>, branch and line 5 characters. */
    private String efaId(Route r) {
        return "vvs:1" + r.mot + String.format("%3s", r.number).replace(' ', '0') + ": :" + (routes.indexOf(r) % 2 == 0 ? "H" : "R") + ":j30";
    }

    private void appendLineIds(StringBuilder xml, Route r) {
        String[] id = efaId(r).split(":", -1);
        xml.append("<dv><pr>").append(id[4]).append("</pr><ne>").append(id[0]).append("</ne><li>").append(esc(id[1]))
                .append("</li><su></su><dct>").append(id[3]).append("</dct></dv>");
    }

    /**
     * Lines by number (mode=line, lineName: part of the number, or a line id with its version after it)
     * or the lines that serve a stop (mode=odv, name_rop: the stop's id); one entry a direction.
     */
    private String rop(Map<String, String> params) {
        String mode = params.getOrDefault("mode", "line");
        String wanted = params.getOrDefault("odv".equals(mode) ? "name_rop" : "lineName", "").trim();
        String[] id = wanted.split(":", -1);
        StringBuilder xml = header(params).append("<lns>");
        for (Route r : routes) {
            boolean match;
            if ("odv".equals(mode)) match = stops.containsKey(wanted) && r.stops.contains(stops.get(wanted)) && r.last() != stops.get(wanted);
            else if (id.length >= 5) match = efaId(r).startsWith(id[0] + ":" + id[1] + ":") && efaId(r).split(":", -1)[3].equals(id[3]);
            else match = !wanted.isEmpty() && r.number.toLowerCase(Locale.GERMAN).contains(wanted.replace(" ", "").toLowerCase(Locale.GERMAN));
            if (!match) continue;
            xml.append("<li><nu>").append(esc(r.number)).append("</nu><routeDesc>").append(esc(r.stops.get(0).name)).append(" - ")
                    .append(esc(r.last().name)).append("</routeDesc><dct>").append(esc(r.last().name)).append("</dct>");
            appendLineIds(xml, r);
            xml.append("<co>").append(r.mot).append("</co><motType>").append(r.mot).append("</motType><spTr>j30</spTr></li>");
        }
        return xml.append("</lns></efa>").toString();
    }

    /**
     * The info notes: with filterPublicationStatus=current those valid now, with filterDateValid those
     * valid on that day, with filterValidIntervalStart/End those valid within it, with filterInfoID only those ids.
     */
    private String addInfo(String rawQuery, Map<String, String> params) {
        List<String> ids = new ArrayList<>();
        for (String pair : rawQuery == null ? new String[0] : rawQuery.split("&")) {
            if (pair.startsWith("filterInfoID=")) ids.add(URLDecoder.decode(pair.substring(13), StandardCharsets.UTF_8));
        }
        LocalDateTime now = LocalDateTime.now();
        StringBuilder xml = header(params).append("<addInfo><ns>");
        for (Info info : infos) {
            if (!ids.isEmpty() && !ids.contains(info.id)) continue;
            if ("current".equals(params.get("filterPublicationStatus")) && (now.isBefore(info.from) || now.isAfter(info.until))) continue;
            if (params.containsKey("filterDateValid") && !overlaps(info, params.get("filterDateValid"), params.get("filterDateValid"))) continue;
            if (params.containsKey("filterValidIntervalStart")
                    && !overlaps(info, params.get("filterValidIntervalStart"), params.getOrDefault("filterValidIntervalEnd", "31-12-2999"))) continue;
            xml.append("<no><id>").append(esc(info.id)).append("</id><he>").append(esc(info.header)).append("</he><tx>")
                    .append(esc(info.text)).append("</tx><pri>").append(esc(info.priority)).append("</pri><sid>vvs</sid><ty>").append(esc(info.type))
                    .append("</ty><sty>").append(esc(info.subType)).append("</sty><validity><from><da>").append(info.from.format(DATE))
                    .append("</da><t>").append(info.from.format(DateTimeFormatter.ofPattern("HHmm"))).append("</t></from><until><da>")
                    .append(info.until.format(DATE)).append("</da><t>").append(info.until.format(DateTimeFormatter.ofPattern("HHmm")))
                    .append("</t></until></validity><lns>");
            for (int i = 0; i < routes.size(); i += 2) {
                Route r = routes.get(i);
                if (!info.lines.contains(r.number)) continue;
                xml.append("<li><n>").append(esc(r.longName)).append("</n><nu>").append(esc(r.number)).append("</nu><co>").append(r.mot)
                        .append("</co><ty>").append(r.mot).append("</ty><des>").append(esc(r.last().name)).append("</des><net>vvs</net><dv>")
                        .append(esc(efaId(r))).append("</dv></li>");
            }
            xml.append("</lns><stops>");
            for (String stopId : info.stops) {
                Stop s = stops.get(stopId);
                if (s != null) xml.append("<s><id>").append(s.id).append("</id><n>").append(esc(s.name)).append("</n></s>");
            }
            xml.append("</stops></no>");
        }
        return xml.append("</ns></addInfo></efa>").toString();
    }

    private static boolean overlaps(Info info, String firstDay, String lastDay) {
        try {
            LocalDateTime start = LocalDate.parse(firstDay, FILTER_DAY).atStartOfDay();
            LocalDateTime end = LocalDate.parse(lastDay, FILTER_DAY).plusDays(1).atStartOfDay();
            return info.from.isBefore(end) && !info.until.isBefore(start);
        } catch (RuntimeException e) {
            return false;
        }
    }

    /**
     * The park objects with their free places: one by paID, those between parkingMinDistance and
     * parkingMaxDistance of the origin coordinate (parkingSearchMethod=RADIAL), or all.
     */
    private String parkObjects(Map<String, String> params) {
        long[] c = "coord".equals(params.get("type_origin")) ? coordinate(params.getOrDefault("name_origin", "")) : null;
        String id = params.get("paID");
        boolean radial = "RADIAL".equals(params.get("parkingSearchMethod")) && c != null;
        long min = Long.parseLong(params.getOrDefault("parkingMinDistance", "0"));
        long max = Long.parseLong(params.getOrDefault("parkingMaxDistance", "1000"));
        StringBuilder xml = header(params).append("<pos>");
        for (Park p : parks) {
            long d = c == null ? 0 : Math.round(Math.hypot(p.x - c[0], p.y - c[1]));
            if (id != null && !id.split("\\|")[0].equals(p.id)) continue;
            if (radial && (d < min || d > max)) continue;
            xml.append("<po><n>").append(esc(p.name)).append("</n><ty>").append(esc(p.type)).append("</ty><r><id>").append(p.id)
                    .append("</id><c>").append(p.x).append(',').append(p.y).append("</c></r><attrs><attr><n>NumberOfCarParkingPlaces</n><v>")
                    .append(p.places).append("</v></attr></attrs><realtime><free>").append(Math.max(0, p.places - p.taken))
                    .append("</free><occ>").append(p.places == 0 ? 0 : p.taken * 100 / p.places).append("</occ></realtime></po>");
        }
        return xml.append("</pos></efa>").toString();
    }

    /**
     * The vehicles on their way now, each between the two stops of its run that the timetable puts it
     * between: of one line direction (LineID=<project>-<net>-<branch><line>-<direction>-), or of the
     * means of transport in ModCode within MinX/MinY/MaxX/MaxY. Without realtime data no vehicle is
     * late, so MinDelaySeconds above 0 leaves none.
     */
    private String vehicles(Map<String, String> params) {
        LocalDateTime now = LocalDateTime.now();
        double minute = now.getHour() * 60 + now.getMinute() + now.getSecond() / 60.0;
        String[] line = params.getOrDefault("LineID", "").split("-", -1);
        List<String> mods = params.containsKey("ModCode") ? List.of(params.get("ModCode").split(",")) : null;
        StringBuilder json = new StringBuilder("[");
        for (Route r : routes) {
            String[] id = efaId(r).split(":", -1);
            if (line.length >= 4 && !(line[1].equals(id[0]) && line[2].equals(id[1]) && line[3].equals(id[3]))) continue;
            if (mods != null && !mods.contains(String.valueOf(r.mot))) continue;
            if (Integer.parseInt(params.getOrDefault("MinDelaySeconds", "0")) > 0) continue;
            for (int start : r.starts) {
                double t = minute - start;
                int k = 0;
                if (t < 0 || t >= r.offsets.get(r.offsets.size() - 1)) continue;
                while (r.offsets.get(k + 1) <= t) k++;
                Stop a = r.stops.get(k), b = r.stops.get(k + 1);
                double f = (t - r.offsets.get(k)) / (r.offsets.get(k + 1) - r.offsets.get(k));
                long x = Math.round(a.x + f * (b.x - a.x)), y = Math.round(a.y + f * (b.y - a.y));
                if (params.containsKey("MinX") && (x < Long.parseLong(params.get("MinX")) || x > Long.parseLong(params.getOrDefault("MaxX", "0"))
                        || y < Long.parseLong(params.get("MinY")) || y > Long.parseLong(params.getOrDefault("MaxY", "0")))) continue;
                if (json.length() > 1) json.append(',');
                String journey = r.number + "-" + id[3] + "-" + hhmm(start);
                json.append("{\"ID\":\"").append(journey).append("\",\"JourneyIdentifier\":\"").append(journey)
                        .append("\",\"LineText\":\"").append(r.number).append("\",\"DirectionText\":\"").append(r.last().name)
                        .append("\",\"MOTCode\":").append(r.mot).append(",\"ModCode\":").append(r.mot)
                        .append(",\"ProductIdentifier\":\"").append(r.longName).append("\",\"X\":\"").append(x).append("\",\"Y\":\"").append(y)
                        .append("\",\"XPrevious\":\"").append(a.x).append("\",\"YPrevious\":\"").append(a.y)
                        .append("\",\"CurrentStop\":\"").append(a.id).append("#").append(a.name).append("\",\"NextStop\":\"").append(b.id)
                        .append("#").append(b.name).append("\",\"Delay\":0,\"IsAtStop\":").append(t - r.offsets.get(k) < 0.5)
                        .append(",\"RealtimeAvailable\":0}");
            }
        }
        return json.append("]").toString();
    }

    /** The stop sequence and path of the line direction that line=<line id>[:<version>] names, then of the other direction (command=bothdirections). */
    private String lineStops(Map<String, String> params) {
        String[] id = params.getOrDefault("line", "").split(":", -1);
        List<Route> found = new ArrayList<>();
        for (Route r : routes) {
            String[] own = efaId(r).split(":", -1);
            if (id.length >= 4 && own[0].equals(id[0]) && own[1].equals(id[1]) && own[3].equals(id[3])) found.add(0, r);
            else if (id.length >= 4 && own[0].equals(id[0]) && own[1].equals(id[1]) && "bothdirections".equals(params.get("command"))) found.add(r);
        }
        StringBuilder modes = new StringBuilder(), items = new StringBuilder(), serving = new StringBuilder();
        for (Route r : found) {
            if (modes.length() > 0) {
                modes.append(',');
                items.append(',');
            }
            modes.append("{\"mode\":{\"name\":\"").append(r.longName).append("\",\"number\":\"").append(r.number).append("\",\"product\":\"")
                    .append(r.longName.split(" ")[0]).append("\",\"destination\":\"").append(r.last().name).append("\",\"desc\":\"")
                    .append(r.stops.get(0).name).append(" - ").append(r.last().name).append("\",\"diva\":{\"stateless\":\"").append(efaId(r)).append("\"}}}");
            StringBuilder path = new StringBuilder(), points = new StringBuilder();
            for (Stop s : r.stops) {
                path.append(path.length() > 0 ? " " : "").append(s.x).append(',').append(s.y);
                points.append(points.length() > 0 ? "," : "").append("{\"name\":\"").append(s.name).append("\",\"nameWO\":\"").append(s.name)
                        .append("\",\"place\":\"").append(s.place).append("\",\"placeID\":1,\"omc\":8111000,\"ref\":{\"id\":\"").append(s.id)
                        .append("\",\"platform\":\"\",\"attrs\":[{\"name\":\"STOP_MAJOR_MEANS\",\"value\":\"").append(majorMot(s))
                        .append("\"}],\"coords\":\"").append(s.x).append(',').append(s.y).append("\"}}");
                for (Route other : routes) {
                    if (other.stops.contains(s) && other.last() != s) {
                        serving.append(serving.length() > 0 ? "," : "").append("{\"assignedStopID\":\"").append(s.id).append("\",\"mode\":{\"number\":\"")
                                .append(other.number).append("\",\"code\":\"").append(other.mot).append("\",\"type\":\"").append(other.mot)
                                .append("\",\"destination\":\"").append(other.last().name).append("\",\"diva\":{\"stateless\":\"").append(efaId(other)).append("\"}}}");
                    }
                }
            }
            items.append("{\"item\":{\"paths\":[{\"path\":\"").append(path).append("\"}],\"points\":[").append(points).append("]}}");
        }
        return "{\"geoObjects\":{\"params\":{\"modes\":[" + modes + "]},\"servingLines\":{\"lines\":[" + serving + "]},\"items\":[" + items + "]}}";
    }

    /** The tickets (tcs) of a number of zones and the zones (zs) themselves. */
    private void appendFares(StringBuilder xml, java.util.Set<String> zones) {
        xml.append("<tcs>");
        int best = 0;
        for (String[] fare : fares) {
            int n = Integer.parseInt(fare[0]);
            if (n <= zones.size() && n > best) best = n;
        }
        for (String[] fare : fares) {
            if (Integer.parseInt(fare[0]) != best || zones.isEmpty()) continue;
            xml.append("<tc><n>").append(esc(fare[1])).append("</n><fa>").append(fare[2]).append("</fa><fc>").append(fare[3])
                    .append("</fc><net>vvs</net><id>").append(esc(fare[1])).append('-').append(best).append("</id><idc>")
                    .append(esc(fare[1])).append('-').append(best).append("-K</idc></tc>");
        }
        xml.append("</tcs><zs>");
        for (String zone : zones) xml.append("<z>").append(esc(zone)).append("</z>");
        xml.append("</zs>");
    }

    /** The fares of the zones of the named stops, less the zones the passenger already holds (XML_ADDFARES2TRIP_REQUEST). */
    private String faresOfStops(String rawQuery, Map<String, String> params) {
        java.util.Set<String> zones = new java.util.TreeSet<>(), held = new java.util.HashSet<>();
        for (String pair : rawQuery == null ? new String[0] : rawQuery.split("&")) {
            String[] kv = pair.split("=", 2);
            if (kv.length < 2) continue;
            String value = URLDecoder.decode(kv[1], StandardCharsets.UTF_8);
            if (kv[0].equals("zone")) held.add(value);
            else if (kv[0].matches("pr\\d+(OID|DID|sS\\d+ID)") && stops.containsKey(value)) zones.add(stops.get(value).zone);
        }
        zones.removeAll(held);
        StringBuilder xml = header(params).append("<ts><tp>");
        appendFares(xml, zones);
        return xml.append("</tp></ts></efa>").toString();
    }

    // ---- trips --------------------------------------------------------------------------

    /** The first run of route that leaves stop index from at or after minute (of the requested day; the next day's runs follow). */
    private static Leg ride(Route route, int from, int to, int minute) {
        for (int day = 0; day < 2; day++) {
            for (int start : route.starts) {
                if (start + day * 24 * 60 + route.offsets.get(from) >= minute) {
                    Leg leg = new Leg();
                    leg.route = route;
                    leg.from = from;
                    leg.to = to;
                    leg.start = start + day * 24 * 60;
                    return leg;
                }
            }
        }
        return null;
    }

    /** The best trip (fewest minutes of arrival) from origin to destination leaving at or after minute: direct, or with one change. */
    private List<List<Leg>> search(Stop origin, Stop destination, int minute) {
        List<List<Leg>> found = new ArrayList<>();
        for (Route r : routes) {
            int i = r.stops.indexOf(origin), j = r.stops.indexOf(destination);
            if (i >= 0 && j > i) {
                Leg leg = ride(r, i, j, minute);
                if (leg != null) found.add(List.of(leg));
            }
        }
        for (Route first : routes) {
            int i = first.stops.indexOf(origin);
            if (i < 0) continue;
            for (int k = i + 1; k < first.stops.size(); k++) {
                Stop change = first.stops.get(k);
                if (change == destination) continue;
                for (Route second : routes) {
                    if (second.number.equals(first.number)) continue;
                    int c = second.stops.indexOf(change), j = second.stops.indexOf(destination);
                    if (c < 0 || j <= c) continue;
                    Leg a = ride(first, i, k, minute);
                    Leg b = a == null ? null : ride(second, c, j, a.arr() + CHANGE_MINUTES);
                    if (b != null) found.add(List.of(a, b));
                }
            }
        }
        return found;
    }

    private String trips(Map<String, String> params) {
        Stop origin = resolve(params, "origin"), destination = resolve(params, "destination");
        StringBuilder xml = header(params).append("<ts>");
        if (origin != null && destination != null && origin != destination) {
            LocalDateTime at = when(params, "itdTime");
            int minute = at.getHour() * 60 + at.getMinute();
            int count = Integer.parseInt(params.getOrDefault("calcNumberOfTrips", "4"));
            boolean arrival = "arr".equals(params.get("itdTripDateTimeDepArr"));
            // Each departure minute from the requested one on gives the connection that arrives first; the
            // earliest arrivals are kept (for an arrival time: the latest ones that arrive in time).
            Map<String, List<Leg>> trips = new LinkedHashMap<>();
            for (int t = arrival ? Math.max(0, minute - 180) : minute; t <= minute + 180; t++) {
                for (List<Leg> trip : search(origin, destination, t)) {
                    List<Leg> same = trips.get(key(trip));
                    if ((!arrival || trip.get(trip.size() - 1).arr() <= minute) && same == null) trips.put(key(trip), trip);
                }
            }
            List<List<Leg>> best = new ArrayList<>(trips.values());
            // Of trips with the same arrival, the one that leaves latest; then by arrival.
            best.removeIf(trip -> best.stream().anyMatch(o -> o != trip && arr(o) <= arr(trip) && dep(o) >= dep(trip)
                    && (arr(o) < arr(trip) || dep(o) > dep(trip) || o.size() < trip.size())));
            best.sort(Comparator.comparingInt(EfaStubServer::arr).thenComparingInt(List::size));
            List<List<Leg>> chosen = arrival ? best.subList(Math.max(0, best.size() - count), best.size())
                    : best.subList(0, Math.min(count, best.size()));
            for (List<Leg> trip : chosen) appendTrip(xml, trip, at.toLocalDate());
        }
        return xml.append("</ts></efa>").toString();
    }

    private static String key(List<Leg> trip) {
        StringBuilder key = new StringBuilder();
        for (Leg l : trip) key.append(l.route.number).append('@').append(l.dep()).append(l.route.stops.get(l.to).id).append('|');
        return key.toString();
    }

    private static int dep(List<Leg> trip) {
        return trip.get(0).dep();
    }

    private static int arr(List<Leg> trip) {
        return trip.get(trip.size() - 1).arr();
    }

    private void appendTrip(StringBuilder xml, List<Leg> trip, LocalDate date) {
        xml.append("<tp><ls>");
        for (Leg l : trip) {
            xml.append("<l><ps>");
            appendPoint(xml, l.route.stops.get(l.from), date, l.dep());
            appendPoint(xml, l.route.stops.get(l.to), date, l.arr());
            xml.append("</ps><m><n>").append(esc(l.route.longName)).append("</n><nu>").append(esc(l.route.number))
                    .append("</nu><des>").append(esc(l.route.last().name)).append("</des><co>").append(l.route.mot)
                    .append("</co><ty>").append(l.route.mot).append("</ty></m><pss>");
            for (int i = l.from; i <= l.to; i++) {
                Stop s = l.route.stops.get(i);
                int minute = l.start + l.route.offsets.get(i);
                xml.append("<s>").append(s.id).append(';').append(esc(s.name)).append(';').append(day(date, minute)).append(';')
                        .append(hhmm(minute)).append(';').append(s.x).append(':').append(s.y)
                        .append(":NBWT</s>");
            }
            xml.append("</pss></l>");
        }
        xml.append("</ls>");
        java.util.Set<String> zones = new java.util.TreeSet<>();
        for (Leg l : trip) {
            for (int i = l.from; i <= l.to; i++) zones.add(l.route.stops.get(i).zone);
        }
        appendFares(xml, zones);
        xml.append("</tp>");
    }

    private static void appendPoint(StringBuilder xml, Stop s, LocalDate date, int minute) {
        xml.append("<p><n>").append(esc(s.name)).append("</n><r><id>").append(s.id).append("</id><pc>").append(esc(s.place))
                .append("</pc><c>").append(s.x).append(',').append(s.y).append("</c></r><st><da>").append(day(date, minute))
                .append("</da><t>").append(hhmm(minute)).append("</t></st></p>");
    }

    // ---- XML ----------------------------------------------------------------------------

    private static StringBuilder header(Map<String, String> params) {
        StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"ISO-8859-1\"?><efa><now>")
                .append(LocalDateTime.now().format(NOW)).append("</now><pas>");
        String session = params.getOrDefault("sessionID", "0");
        xml.append("<pa><n>sessionID</n><v>").append(session.equals("0") ? "Stub" + System.nanoTime() : esc(session)).append("</v></pa>");
        xml.append("<pa><n>requestID</n><v>1</v></pa><pa><n>serverID</n><v>efastub</v></pa></pas>");
        return xml;
    }

    /** The date (yyyyMMdd) of a minute counted from the start of date; past midnight it is the next day. */
    private static String day(LocalDate date, int minute) {
        return date.plusDays(minute / (24 * 60)).format(DATE);
    }

    private static String hhmm(int minute) {
        return String.format("%02d%02d", minute / 60 % 24, minute % 60);
    }

    private static String esc(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }
}
