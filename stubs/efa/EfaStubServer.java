/*
 * Stand-in for the journey-planner server that com.ixvatro.efa calls (stubs/, see README "stubs/").
 * A small working replacement written from the app's requests and response handlers: it answers
 * XML_STOPFINDER_REQUEST (stops by name or by coordinate), XML_DM_REQUEST (departures of a stop at
 * the requested date and time) and XML_TRIP_REQUEST2 (direct trips and trips with one change, each
 * ride with its path; from or to a coordinate with the foot path to or from its nearest stop), all
 * computed from the network in stubs/efa/network.txt, in the short-tag XML with root <efa> that the
 * handlers parse; XML_DM_REQUEST with itdLPxx_services=1 gives the lines serving the stop, and
 * XML_COORD_REQUEST the stops within the radius of a coordinate with their major means of transport (and, asked
 * with parkingSearchMethod, the park objects around it with their free places), XML_LINEFINDER_REQUEST the lines
 * (each line, in every answer, with the app's code of its means of transport where the app reads it, see APP_MEANS),
 * XML_ROP_REQUEST the lines by number, line id or served stop, XML_ADDINFO_REQUEST the info notes
 * (of the network's provider, vvs) valid now (or on the filter's day, or with the filter's ids), XML_PARKOBJECT_REQUEST the park
 * objects (all, by id, or within a distance of a coordinate) with their free places, and VELOC the
 * positions of the vehicles on their way at this moment, placed between their stops by the
 * timetable, and XSLT_GEOOBJECT_REQUEST (outputFormat=JSON) the stop sequence and path of a line id's
 * direction, with command=bothdirections of its way back too. Each trip carries the fares of the
 * number of zones its stops lie in, and with the zones the passenger holds (zone1=) among them the
 * fares of the zones left as ticket combination; XML_ADDFARES2TRIP_REQUEST gives the fares of the zones that the
 * stops it names (pr<n>OID, pr<n>DID, pr<n>sS<m>ID) lie in, less the zones the passenger holds
 * (zone=), XML_TICKETDETAILS_REQUEST (JSON) the description of a product of the fare table. XML_JOURNEY_REQUEST gives the
 * rides of the trips leaving within intervall minutes, which trip monitoring watches. An unknown stop gives an empty hit list, and a request without a trip an empty trip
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
    /** The prefix of a stop's global id (gid); the stop's id follows, then ":<area>" for its platforms. */
    private static final String GID = "de:08111:";
    /** The bit of each kind of foot path part in an interchange request's scenario (what the passenger can use). */
    private static final Map<String, Integer> SCENARIO_BITS = Map.of("STAIRS", 1, "RAMP", 2, "ESCALATOR", 4, "ELEVATOR", 8, "LEVEL", 64);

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
    /** The foot paths of a stop between street and platforms (facilities.txt): stop id -> its footpath lines. */
    private final Map<String, List<String[]>> footpaths = new HashMap<>();
    /** The sharing providers' operating areas and stations (facilities.txt lines oparea and sharing). */
    private final List<String[]> sharing = new ArrayList<>();
    /** The delays of the lines (facilities.txt): <line number>:<direction H|R> -> minutes. */
    private final Map<String, Integer> delays = new HashMap<>();
    /** The fares: for each number of zones, the tickets with their adult and child prices. */
    private final List<String[]> fares = new ArrayList<>();

    public EfaStubServer(Path network) throws IOException {
        List<String> data = new ArrayList<>(Files.readAllLines(network, StandardCharsets.UTF_8));
        Path facilities = network.resolveSibling("facilities.txt");
        if (Files.exists(facilities)) data.addAll(Files.readAllLines(facilities, StandardCharsets.UTF_8));
        for (String line : data) {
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
            } else if (f[0].equals("footpath")) {
                footpaths.computeIfAbsent(f[1], k -> new ArrayList<>()).add(f);
            } else if (f[0].equals("oparea") || f[0].equals("sharing")) {
                sharing.add(f);
            } else if (f[0].equals("delay")) {
                delays.put(f[1] + ":" + f[2], Integer.parseInt(f[3]));
            } else if (f[0].equals("fare")) {
                fares.add(new String[]{f[1], f[2], f[3], f[4], f[5], f[6]});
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
        // a form POST (the journey check) carries its parameters in the body
        if ("POST".equals(exchange.getRequestMethod())) params.putAll(parse(new String(exchange.getRequestBody().readAllBytes(), ENCODING)));
        String body = null;
        if (endpoint.equals("XML_OPAREA_REQUEST")) {
            body = opAreas();
        } else if (endpoint.equals("XML_STOPFINDER_REQUEST")) {
            body = stopFinder(params);
        } else if (endpoint.equals("XML_DM_REQUEST")) {
            body = "1".equals(params.get("itdLPxx_services")) ? servingLines(params) : departures(params);
        } else if (endpoint.equals("XML_TRIP_REQUEST2")) {
            body = trips(exchange.getRequestURI().getRawQuery(), params);
        } else if (endpoint.equals("XML_COORD_REQUEST")) {
            body = params.containsKey("vehPId1") ? sharingStations(params) : stopsAround(params);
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
        } else if (endpoint.equals("XML_TTB_REQUEST")) {
            body = timetable(params);
        } else if (endpoint.equals("XML_JOURNEY_REQUEST")) {
            body = journeys(params);
        } else if (endpoint.equals("XML_JOURNEYCHECK_REQUEST")) {
            body = journeyCheck(params);
        } else if (endpoint.equals("XML_INTERCHANGE_REQUEST")) {
            body = interchange(params);
        } else if (endpoint.equals("XSLT_GEOOBJECT_REQUEST")) {
            body = lineStops(params);
        } else if (endpoint.equals("XML_TICKETDETAILS_REQUEST")) {
            body = ticketDetails(params);
        }
        byte[] bytes = body == null ? new byte[0] : body.getBytes(body.startsWith("<") ? ENCODING : StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", endpoint.equals("VELOC") || endpoint.equals("XSLT_GEOOBJECT_REQUEST") || endpoint.equals("XML_TICKETDETAILS_REQUEST") ? "application/json" : "text/xml; charset=ISO-8859-1");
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
        if (name.startsWith(GID)) name = name.substring(GID.length()).split(":")[0];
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

    /**
     * The app's code of each of the timetable's means of transport, its conversion (Map_VehicleLocationLayer_Conversion_Array):
     * 1 Stadtbahn, 2 S-Bahn, 3 bus, 6 regional train. A stop's major means as the app's map filters stops (STOP_MAJOR_MEANS)
     * is the code of its lines' first means. A line carries its code where the app (its config sets ForceUsingTypeAsMOT) reads
     * the line's type: co of the departures, serving lines, line list, lines (ROP) and info notes (and their ty), code of a
     * line direction's serving lines, ty of a trip's rides and motType of the journeys; the other fields and the vehicles
     * (which the app converts itself) keep the timetable's code.
     */
    private static final int[] APP_MEANS = {6, 2, 1, 1, 6, 3, 6, 3, 6, 9, 3, 11};

    /**
     * The stops around a coordinate (XML_COORD_REQUEST coord=x:y:map, filters type_N/radius_N; only STOP is in the network),
     * each with its major means; with parkingSearchMethod, the park objects around it with their free places.
     */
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
                    .append(esc(s.place)).append("</locality><c>").append(s.x).append(',').append(s.y)
                    .append("</c><attrs><attr><n>STOP_MAJOR_MEANS</n><v>").append(APP_MEANS[majorMot(s)]).append("</v></attr></attrs></pi>");
        }
        for (Park p : params.containsKey("parkingSearchMethod") ? parksNear(params, c) : List.<Park>of()) {
            xml.append("<pi><de>").append(esc(p.name)).append("</de><ty>PARKING</ty><id>").append(p.id).append("</id><c>").append(p.x).append(',').append(p.y)
                    .append("</c><attrs><attr><n>ParkingObjectType</n><v>").append(esc(p.type)).append("</v></attr><attr><n>NumberOfCarParkingPlaces</n><v>")
                    .append(p.places).append("</v></attr><attr><n>RealtimeAvailable</n><v>1</v></attr></attrs><coordInfoDetails><realtimeInfo><freePlaces>")
                    .append(Math.max(0, p.places - p.taken)).append("</freePlaces><occ>").append(occupied(p)).append("</occ></realtimeInfo></coordInfoDetails></pi>");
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
                        .append("</nu><des>").append(esc(end.name)).append("</des><co>").append(APP_MEANS[e.route.mot])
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
                    .append("</nu><des>").append(esc(r.last().name)).append("</des><co>").append(APP_MEANS[r.mot])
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
                    .append(esc(r.last().name)).append("</de><co>").append(APP_MEANS[r.mot]).append("</co><ty>").append(r.mot)
                    .append("</ty><dv><li>").append(divaLine(r)).append("</li><su></su><dct>").append(i % 2 == 0 ? "H" : "R")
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
            xml.append("<co>").append(APP_MEANS[r.mot]).append("</co><motType>").append(r.mot).append("</motType><spTr>j30</spTr></li>");
        }
        return xml.append("</lns></efa>").toString();
    }

    /**
     * The info notes: with filterPublicationStatus=current those valid now, with filterDateValid those
     * valid on that day, with filterValidIntervalStart/End those valid within it, with filterInfoID only those ids.
     * A stop note (stopinfo) has the names of its stops as its subject (sj).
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
                xml.append("<li><n>").append(esc(r.longName)).append("</n><nu>").append(esc(r.number)).append("</nu><co>").append(APP_MEANS[r.mot])
                        .append("</co><ty>").append(APP_MEANS[r.mot]).append("</ty><des>").append(esc(r.last().name)).append("</des><net>vvs</net><dv>")
                        .append(esc(efaId(r))).append("</dv></li>");
            }
            xml.append("</lns><stops>");
            for (String stopId : info.stops) {
                Stop s = stops.get(stopId);
                if (s != null) xml.append("<s><id>").append(s.id).append("</id><n>").append(esc(s.name)).append("</n></s>");
            }
            xml.append("</stops>");
            if ("stopinfo".equals(info.type)) xml.append("<sj>")
                    .append(esc(String.join(", ", info.stops.stream().filter(stops::containsKey).map(id -> stops.get(id).name).toList()))).append("</sj>");
            xml.append("</no>");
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
        StringBuilder xml = header(params).append("<pos>");
        for (Park p : parksNear(params, c)) {
            xml.append("<po><n>").append(esc(p.name)).append("</n><ty>").append(esc(p.type)).append("</ty><r><id>").append(p.id)
                    .append("</id><c>").append(p.x).append(',').append(p.y).append("</c></r><attrs><attr><n>NumberOfCarParkingPlaces</n><v>")
                    .append(p.places).append("</v></attr></attrs><realtime><free>").append(Math.max(0, p.places - p.taken))
                    .append("</free><occ>").append(occupied(p)).append("</occ></realtime></po>");
        }
        return xml.append("</pos></efa>").toString();
    }

    /** The park objects: the one of paID, those between parkingMinDistance and parkingMaxDistance of c (parkingSearchMethod=RADIAL), or all. */
    private List<Park> parksNear(Map<String, String> params, long[] c) {
        String id = params.get("paID");
        boolean radial = "RADIAL".equals(params.get("parkingSearchMethod")) && c != null;
        long min = Long.parseLong(params.getOrDefault("parkingMinDistance", "0"));
        long max = Long.parseLong(params.getOrDefault("parkingMaxDistance", "1000"));
        List<Park> near = new ArrayList<>();
        for (Park p : parks) {
            long d = c == null ? 0 : Math.round(Math.hypot(p.x - c[0], p.y - c[1]));
            if (id != null && !id.split("\\|")[0].equals(p.id)) continue;
            if (radial && (d < min || d > max)) continue;
            near.add(p);
        }
        return near;
    }

    /** The share of a park object's places that are taken, in per cent. */
    private static int occupied(Park p) {
        return p.places == 0 ? 0 : p.taken * 100 / p.places;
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
                                .append(other.number).append("\",\"code\":\"").append(APP_MEANS[other.mot]).append("\",\"type\":\"").append(other.mot)
                                .append("\",\"destination\":\"").append(other.last().name).append("\",\"diva\":{\"stateless\":\"").append(efaId(other)).append("\"}}}");
                    }
                }
            }
            items.append("{\"item\":{\"paths\":[{\"path\":\"").append(path).append("\"}],\"points\":[").append(points).append("]}}");
        }
        return "{\"geoObjects\":{\"params\":{\"modes\":[" + modes + "]},\"servingLines\":{\"lines\":[" + serving + "]},\"items\":[" + items + "]}}";
    }

    /**
     * The tickets (tcs) of a number of zones and the zones (zs) themselves; with zones the passenger holds
     * (refs) among them, the tickets for the zones left as a ticket combination.
     */
    private void appendFares(StringBuilder xml, java.util.Set<String> zones, java.util.Set<String> held) {
        xml.append("<tcs>");
        appendTickets(xml, zones);
        java.util.Set<String> left = new java.util.TreeSet<>(zones), covered = new java.util.TreeSet<>(zones);
        left.removeAll(held);
        covered.retainAll(held);
        if (!covered.isEmpty()) {
            xml.append("<ticketCombinations><ticketCombination><refs>");
            for (String zone : covered) xml.append("<ref>").append(esc(zone)).append("</ref>");
            xml.append("</refs>");
            appendTickets(xml, left);
            xml.append("</ticketCombination></ticketCombinations>");
        }
        xml.append("</tcs><zs>");
        for (String zone : zones) xml.append("<z>").append(esc(zone)).append("</z>");
        xml.append("</zs>");
    }

    private void appendTickets(StringBuilder xml, java.util.Set<String> zones) {
        int best = 0;
        for (String[] fare : fares) {
            int n = Integer.parseInt(fare[0]);
            if (n <= zones.size() && n > best) best = n;
        }
        for (String[] fare : fares) {
            if (Integer.parseInt(fare[0]) != best || zones.isEmpty()) continue;
            // one ticket a person: the adult's and the child's fare under their own product ids
            for (int child = 0; child < 2; child++) {
                xml.append("<tc><n>").append(esc(fare[1])).append("</n><fa>").append(fare[2 + child]).append("</fa><net>vvs</net><pe>")
                        .append(child == 0 ? "ADULT" : "CHILD").append("</pe><id>").append(esc(fare[4 + child])).append("</id></tc>");
            }
        }
    }

    /** The description of a product of the fare table by its id (XML_TICKETDETAILS_REQUEST, JSON); an unknown id gives 404. */
    private String ticketDetails(Map<String, String> params) {
        String id = params.getOrDefault("ticketID", "");
        for (String[] fare : fares) {
            for (int child = 0; child < 2; child++) {
                if (!fare[4 + child].equals(id)) continue;
                String area = fare[0] + (fare[0].equals("1") ? " Zone" : " Zonen");
                String description = fare[1] + " für " + area + ", " + (child == 0 ? "Erwachsene" : "Kinder") + ": "
                        + fare[2 + child].replace('.', ',') + " €";
                return "{\"ticket\":{\"id\":\"" + id + "\",\"comment\":\"\",\"nameValidityArea\":\"" + area
                        + "\",\"URL\":\"\",\"properties\":{\"Ticket_Description\":\"" + description + "\"}}}";
            }
        }
        return null;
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
        appendFares(xml, zones, java.util.Set.of());
        return xml.append("</tp></ts></efa>").toString();
    }

    // ---- vehicle sharing -----------------------------------------------------------------

    /** The operating areas of the sharing providers (XML_OPAREA_REQUEST, JSON). */
    private String opAreas() {
        StringBuilder json = new StringBuilder("{\"opAreas\":[");
        for (String[] a : sharing) {
            if (!a[0].equals("oparea")) continue;
            if (json.charAt(json.length() - 1) != '[') json.append(',');
            json.append("{\"oAId\":\"").append(a[1]).append("\",\"pId\":\"").append(a[2]).append("\",\"pN\":\"").append(a[3])
                    .append("\",\"type\":\"").append(a[4]).append("\",\"mot\":\"").append(a[5]).append("\",\"URL\":\"").append(a[6]).append("\"}");
        }
        return json.append("]}").toString();
    }

    /**
     * The stations of the requested providers' areas (vehPId<n>, vehOpArId<n>) within the radius of
     * coordRadius=x:y:map:radius (or coord and radius 1000), nearest first (XML_COORD_REQUEST).
     */
    private String sharingStations(Map<String, String> params) {
        String[] around = params.getOrDefault("coordRadius", params.getOrDefault("coord", "") + ":1000").split(":");
        long[] c = coordinate(params.getOrDefault("coordRadius", params.getOrDefault("coord", "")));
        long radius = around.length > 3 ? Long.parseLong(around[3]) : 1000;
        List<String> wanted = new ArrayList<>();
        for (int n = 1; params.containsKey("vehPId" + n); n++) wanted.add(params.get("vehPId" + n) + ":" + params.get("vehOpArId" + n));
        List<String[]> near = new ArrayList<>();
        for (String[] st : sharing) {
            if (st[0].equals("sharing") && c != null && wanted.contains(st[1] + ":" + st[2])
                    && Math.hypot(Long.parseLong(st[5]) - c[0], Long.parseLong(st[6]) - c[1]) <= radius) near.add(st);
        }
        near.sort(Comparator.comparingDouble(st -> Math.hypot(Long.parseLong(st[5]) - c[0], Long.parseLong(st[6]) - c[1])));
        StringBuilder xml = header(params).append("<ci><request><c><mapName>NBWT</mapName></c></request><pis>");
        for (String[] st : near) {
            int free = Integer.parseInt(st[7]), slots = Integer.parseInt(st[8]);
            xml.append("<pi><de>").append(esc(st[4])).append("</de><ty>VEHICLE_SHARING</ty><id>").append(st[3]).append("</id><locality>Stuttgart</locality><c>")
                    .append(st[5]).append(',').append(st[6]).append("</c><coordInfoDetails><type>STATION</type><providerID>").append(st[1])
                    .append("</providerID><operatingAreaID>").append(st[2]).append("</operatingAreaID><station><addr>").append(esc(st[4]))
                    .append("</addr><stNum>").append(st[3]).append("</stNum><bikeSlots><totalSlots>").append(slots).append("</totalSlots><emptySlots>")
                    .append(slots - free).append("</emptySlots><freeVehicles>").append(free).append("</freeVehicles></bikeSlots></station></coordInfoDetails></pi>");
        }
        return xml.append("</pis></ci></efa>").toString();
    }

    // ---- timetables ---------------------------------------------------------------------

    /**
     * The timetable of the line direction that line=<line id> names (XML_TTB_REQUEST) as a PDF: its
     * stops with the departures of the runs from 6:00 on; the file's name in ttb/dl/ur and, with
     * base64=1, the file itself in ttb/stream. An unknown line answers 404.
     */
    private String timetable(Map<String, String> params) {
        String[] id = params.getOrDefault("line", "").split(":", -1);
        for (Route r : routes) {
            String[] own = efaId(r).split(":", -1);
            if (id.length < 4 || !own[0].equals(id[0]) || !own[1].equals(id[1]) || !own[3].equals(id[3])) continue;
            List<String> text = new ArrayList<>(List.of(r.longName + " - " + r.last().name, ""));
            List<Integer> runs = r.starts.stream().filter(t -> t >= 6 * 60).limit(6).toList();
            for (int i = 0; i < r.stops.size(); i++) {
                StringBuilder row = new StringBuilder(r.stops.get(i).name);
                for (int start : runs) row.append("  ").append(hhmm(start + r.offsets.get(i)).substring(0, 2)).append(':').append(hhmm(start + r.offsets.get(i)).substring(2));
                text.add(row.toString());
            }
            String file = r.number + "_" + own[3] + ".pdf";
            StringBuilder xml = header(params).append("<ttb><dl><ur>/ttb/").append(esc(file)).append("</ur></dl>");
            if ("1".equals(params.get("base64"))) xml.append("<stream>").append(java.util.Base64.getEncoder().encodeToString(pdf(text))).append("</stream>");
            return xml.append("</ttb></efa>").toString();
        }
        return null;
    }

    /** A one-page PDF with the lines of text. */
    private static byte[] pdf(List<String> text) {
        StringBuilder content = new StringBuilder("BT /F1 10 Tf 40 800 Td 14 TL");
        for (String line : text) content.append(" (").append(line.replace("\\", "\\\\").replace("(", "\\(").replace(")", "\\)")).append(") '");
        content.append(" ET");
        String[] objects = {
                "<< /Type /Catalog /Pages 2 0 R >>",
                "<< /Type /Pages /Kids [3 0 R] /Count 1 >>",
                "<< /Type /Page /Parent 2 0 R /MediaBox [0 0 595 842] /Resources << /Font << /F1 4 0 R >> >> /Contents 5 0 R >>",
                "<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica /Encoding /WinAnsiEncoding >>",
                "<< /Length " + content.toString().getBytes(ENCODING).length + " >>\nstream\n" + content + "\nendstream"};
        StringBuilder pdf = new StringBuilder("%PDF-1.4\n");
        List<Integer> offsets = new ArrayList<>();
        for (int i = 0; i < objects.length; i++) {
            offsets.add(pdf.toString().getBytes(ENCODING).length);
            pdf.append(i + 1).append(" 0 obj\n").append(objects[i]).append("\nendobj\n");
        }
        int xref = pdf.toString().getBytes(ENCODING).length;
        pdf.append("xref\n0 ").append(objects.length + 1).append("\n0000000000 65535 f \n");
        for (int offset : offsets) pdf.append(String.format("%010d 00000 n \n", offset));
        pdf.append("trailer\n<< /Size ").append(objects.length + 1).append(" /Root 1 0 R >>\nstartxref\n").append(xref).append("\n%%EOF\n");
        return pdf.toString().getBytes(ENCODING);
    }

    // ---- interchanges -------------------------------------------------------------------

    /**
     * The foot paths between the street (a bare gid) and the platforms (gid:area) of the stop that
     * name_origin or name_destination names (XML_INTERCHANGE_REQUEST), less those with a part the
     * scenario's bits leave out; a stop without data gives the attribute noInterchangeDataForStop.
     */
    private String interchange(Map<String, String> params) {
        Stop stop = resolve(params, "origin");
        if (stop == null) stop = resolve(params, "destination");
        int scenario = Integer.parseInt(params.getOrDefault("scenario", "127"));
        StringBuilder xml = header(params).append("<interchange><footpathInfos>");
        List<String[]> paths = stop == null ? null : footpaths.get(stop.id);
        for (String[] path : paths == null ? List.<String[]>of() : paths) {
            boolean usable = true;
            for (String type : path[4].split(",")) usable &= (scenario & SCENARIO_BITS.getOrDefault(type, 0)) != 0;
            if (!usable) continue;
            xml.append("<footpathInfo><duration>").append(path[2]).append("</duration><distance>").append(path[3]).append("</distance>");
            for (String type : path[4].split(",")) xml.append("<footpathPartInfo><type>").append(type).append("</type></footpathPartInfo>");
            xml.append("</footpathInfo>");
        }
        xml.append("</footpathInfos><genAttrList>");
        if (paths == null) xml.append("<genAttrElem><name>noInterchangeDataForStop</name><value>1</value></genAttrElem>");
        return xml.append("</genAttrList></interchange></efa>").toString();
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
    private List<List<Leg>> search(Stop origin, Stop destination, int minute, List<Route> routes) {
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

    /**
     * The routes a trip request may use (the passenger's settings): with includedMeans and inclMOT_ keys
     * only those whose means of transport n is sent as inclMOT_<n>=1 (a means turned off is left out;
     * none sent, as before any setting: all), and not those with exclMOT_<n>.
     */
    private List<Route> allowedRoutes(Map<String, String> params) {
        boolean included = params.containsKey("includedMeans") && params.keySet().stream().anyMatch(k -> k.startsWith("inclMOT_"));
        List<Route> allowed = new ArrayList<>();
        for (Route r : routes) {
            String inclusion = params.getOrDefault("inclMOT_" + r.mot, "0");
            if ((!included || inclusion.equals("1")) && !params.containsKey("exclMOT_" + r.mot)) allowed.add(r);
        }
        return allowed;
    }

    /** The connections leaving at or after minute: directly, or through the via point (via1 or via) with its dwell minutes. */
    private List<List<Leg>> search(Map<String, String> params, Stop origin, Stop destination, int minute) {
        List<Route> allowed = allowedRoutes(params);
        Stop via = resolve(params, params.containsKey("name_via1") ? "via1" : "via");
        if (via == null || via == origin || via == destination) return search(origin, destination, minute, allowed);
        int dwell = Integer.parseInt(params.getOrDefault("dwellTime_via1", params.getOrDefault("dwellTimeMinutes", "0")));
        List<List<Leg>> found = new ArrayList<>();
        for (List<Leg> first : search(origin, via, minute, allowed)) {
            search(via, destination, arr(first) + Math.max(dwell, CHANGE_MINUTES), allowed).stream().min(Comparator.comparingInt(EfaStubServer::arr))
                    .ifPresent(second -> {
                        List<Leg> trip = new ArrayList<>(first);
                        trip.addAll(second);
                        found.add(trip);
                    });
        }
        return found;
    }

    /** The best count trips at minute (for an arrival time: the latest that arrive in time), earliest arrival first. */
    private List<List<Leg>> bestTrips(Map<String, String> params, Stop origin, Stop destination, int minute, boolean arrival, int count, int window) {
        // Each departure minute from the requested one on gives the connection that arrives first; the
        // earliest arrivals are kept (for an arrival time: the latest ones that arrive in time).
        Map<String, List<Leg>> trips = new LinkedHashMap<>();
        for (int t = arrival ? Math.max(0, minute - 180) : minute; t <= minute + window; t++) {
            for (List<Leg> trip : search(params, origin, destination, t)) {
                List<Leg> same = trips.get(key(trip));
                if ((!arrival || trip.get(trip.size() - 1).arr() <= minute) && same == null) trips.put(key(trip), trip);
            }
        }
        List<List<Leg>> best = new ArrayList<>(trips.values());
        // The route type: fewest changes (LEASTINTERCHANGE) or least walking (LEASTWALKING: the walks to and
        // from the stops are the same for each trip, so the changes' ways count) keeps the trips with the fewest
        // changes; the fastest (LEASTTIME) keeps all.
        if (List.of("LEASTINTERCHANGE", "LEASTWALKING").contains(params.getOrDefault("routeType", "LEASTTIME"))) {
            int changes = best.stream().mapToInt(List::size).min().orElse(0);
            best.removeIf(trip -> trip.size() > changes);
        }
        // Of trips with the same arrival, the one that leaves latest; then by arrival.
        best.removeIf(trip -> best.stream().anyMatch(o -> o != trip && arr(o) <= arr(trip) && dep(o) >= dep(trip)
                && (arr(o) < arr(trip) || dep(o) > dep(trip) || o.size() < trip.size())));
        best.sort(Comparator.comparingInt(EfaStubServer::arr).thenComparingInt(List::size));
        return arrival ? best.subList(Math.max(0, best.size() - count), best.size()) : best.subList(0, Math.min(count, best.size()));
    }

    private String trips(String rawQuery, Map<String, String> params) {
        Stop origin = resolve(params, "origin"), destination = resolve(params, "destination");
        StringBuilder xml = header(params).append("<ts>");
        if (origin != null && destination != null && origin != destination) {
            LocalDateTime at = when(params, "itdTime");
            int minute = at.getHour() * 60 + at.getMinute();
            int count = Integer.parseInt(params.getOrDefault("calcNumberOfTrips", "4"));
            boolean arrival = "arr".equals(params.get("itdTripDateTimeDepArr"));
            java.util.Set<String> held = new java.util.HashSet<>();
            for (String pair : rawQuery.split("&")) {
                if (pair.startsWith("zone1=")) held.add(URLDecoder.decode(pair.substring(6), StandardCharsets.UTF_8));
            }
            // from or to a coordinate the rides leave after the walk to the stop, or arrive before the walk from it;
            // a walk longer than the passenger's maximum walking time (trITMOTvalue100 minutes) offers no trip
            int toStop = walkMinutes(params, "origin", origin), fromStop = walkMinutes(params, "destination", destination);
            int walk = arrival ? -fromStop : toStop;
            int maxWalk = Integer.parseInt(params.getOrDefault("trITMOTvalue100", "" + Integer.MAX_VALUE));
            if (Math.max(toStop, fromStop) <= maxWalk)
                for (List<Leg> trip : bestTrips(params, origin, destination, minute + walk, arrival, count, 180)) appendTrip(xml, trip, at.toLocalDate(), held, params);
        }
        return xml.append("</ts></efa>").toString();
    }

    /**
     * The journeys (line directions) that the trips between origin and destination (and via) use in
     * the interval's minutes from itdDate/itdTime (XML_JOURNEY_REQUEST), each with the stops of its
     * ride; the stops where the passenger gets on and off are monitored.
     */
    private String journeys(Map<String, String> params) {
        Stop origin = resolve(params, "origin"), destination = resolve(params, "destination");
        StringBuilder xml = header(params).append("<journeys>");
        if (origin != null && destination != null && origin != destination) {
            LocalDateTime at = when(params, "itdTime");
            int minute = at.getHour() * 60 + at.getMinute();
            int interval = Integer.parseInt(params.getOrDefault("intervall", "60"));
            Map<Route, Leg> rides = new LinkedHashMap<>();
            for (List<Leg> trip : bestTrips(params, origin, destination, minute, false, 100, interval)) {
                for (Leg leg : trip) if (leg.dep() <= minute + interval) rides.putIfAbsent(leg.route, leg);
            }
            for (Leg leg : rides.values()) {
                Route r = leg.route;
                String[] id = efaId(r).split(":", -1);
                xml.append("<journey><itdMeansOfTransport name=\"").append(esc(r.longName)).append("\" shortname=\"").append(esc(r.number))
                        .append("\" motType=\"").append(APP_MEANS[r.mot]).append("\" destination=\"").append(esc(r.last().name)).append("\" network=\"")
                        .append(id[0]).append("\"><motDivaParams line=\"").append(id[1]).append("\" project=\"").append(id[4])
                        .append("\" direction=\"").append(id[3]).append("\" network=\"").append(id[0]).append("\"/></itdMeansOfTransport><stops>");
                for (int i = leg.from; i <= leg.to; i++) {
                    Stop s = r.stops.get(i);
                    xml.append("<stop id=\"").append(s.id).append("\" gid=\"").append(GID).append(s.id).append("\" area=\"1\" name=\"")
                            .append(esc(s.name)).append("\" place=\"").append(esc(s.place)).append("\" MonitorStop=\"")
                            .append(i == leg.from || i == leg.to).append("\"/>");
                }
                xml.append("</stops></journey>");
            }
        }
        return xml.append("</journeys></efa>").toString();
    }

    /**
     * The check of the monitored journeys (XML_JOURNEYCHECK_REQUEST, a form POST): for each job's
     * line (job<N>MO<M>Line = <net>:<line>:<ext>:<direction>:) the next run from its monitored stop
     * with the delay that facilities.txt gives the line (rtJob), and the info notes valid now that
     * concern the line (addinfoJob).
     */
    private String journeyCheck(Map<String, String> params) {
        StringBuilder rt = new StringBuilder(), info = new StringBuilder();
        LocalDateTime now = LocalDateTime.now();
        for (int job = 1; params.containsKey("job" + job + "JobId"); job++) {
            String jobId = esc(params.get("job" + job + "JobId"));
            rt.append("<rtJob jobId=\"").append(jobId).append("\"><rtStatus>");
            info.append("<addinfoJob jobId=\"").append(jobId).append("\"><addinfoStatus>");
            for (int mo = 1; params.containsKey("job" + job + "MO" + mo + "Line"); mo++) {
                String[] line = params.get("job" + job + "MO" + mo + "Line").split(":", -1);
                Route route = null;
                for (Route r : routes) {
                    String[] id = efaId(r).split(":", -1);
                    if (line.length >= 4 && id[0].equals(line[0]) && id[1].equals(line[1]) && id[3].equals(line[3])) route = r;
                }
                if (route == null) continue;
                String[] id = efaId(route).split(":", -1);
                String diva = "<motDivaParams line=\"" + id[1] + "\" project=\"" + id[4] + "\" direction=\"" + id[3] + "\" network=\"" + id[0] + "\"/>";
                Integer delay = delays.get(route.number + ":" + id[3]);
                Stop stop = stops.get(params.getOrDefault("job" + job + "MO" + mo + "Stop1Id", ""));
                int at = route.stops.indexOf(stop);
                Leg run = ride(route, Math.max(at, 0), Math.max(at, 0), now.getHour() * 60 + now.getMinute());
                if (delay != null && run != null) {
                    LocalDateTime dep = now.toLocalDate().atStartOfDay().plusMinutes(run.dep());
                    rt.append("<rtStatus delay=\"").append(delay).append("\" rtStatus=\"0\" tripKey=\"").append(route.number).append('-')
                            .append(hhmm(run.start)).append("\"><itdDate day=\"").append(dep.getDayOfMonth()).append("\" month=\"")
                            .append(dep.getMonthValue()).append("\" year=\"").append(dep.getYear()).append("\"/><itdTime hour=\"")
                            .append(dep.getHour()).append("\" minute=\"").append(dep.getMinute()).append("\"/>").append(diva).append("</rtStatus>");
                }
                StringBuilder notes = new StringBuilder();
                for (Info note : infos) {
                    if (note.lines.contains(route.number) && !now.isBefore(note.from) && !now.isAfter(note.until)) {
                        notes.append("<addinfo infoId=\"").append(note.id).append("\" seqId=\"1\"/>");
                    }
                }
                if (notes.length() > 0) info.append("<addinfoStatus>").append(diva).append("<addinfoList>").append(notes).append("</addinfoList></addinfoStatus>");
            }
            rt.append("</rtStatus></rtJob>");
            info.append("</addinfoStatus></addinfoJob>");
        }
        return header(params).append("<journeyChecks>").append(rt).append(info).append("</journeyChecks></efa>").toString();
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

    private void appendTrip(StringBuilder xml, List<Leg> trip, LocalDate date, java.util.Set<String> held, Map<String, String> params) {
        xml.append("<tp><ls>");
        Leg first = trip.get(0), last = trip.get(trip.size() - 1);
        appendWalk(xml, params, "origin", first.route.stops.get(first.from), date, first.dep() - walkMinutes(params, "origin", first.route.stops.get(first.from)), true);
        for (Leg l : trip) {
            xml.append("<l><ps>");
            appendPoint(xml, l.route.stops.get(l.from), date, l.dep());
            appendPoint(xml, l.route.stops.get(l.to), date, l.arr());
            xml.append("</ps><m><n>").append(esc(l.route.longName)).append("</n><nu>").append(esc(l.route.number))
                    .append("</nu><des>").append(esc(l.route.last().name)).append("</des><co>").append(l.route.mot)
                    .append("</co><ty>").append(APP_MEANS[l.route.mot]).append("</ty>");
            String[] id = efaId(l.route).split(":", -1); // a ride's line id names its branch apart
            xml.append("<dv><branch>").append(id[1], 0, 2).append("</branch><li>").append(esc(id[1].substring(2))).append("</li><su></su><dct>")
                    .append(id[3]).append("</dct><ne>").append(id[0]).append("</ne><pr>").append(id[4]).append("</pr></dv></m><pss>");
            for (int i = l.from; i <= l.to; i++) {
                Stop s = l.route.stops.get(i);
                int minute = l.start + l.route.offsets.get(i);
                xml.append("<s>").append(s.id).append(';').append(esc(s.name)).append(';').append(day(date, minute)).append(';')
                        .append(hhmm(minute)).append(';').append(s.x).append(':').append(s.y)
                        .append(":NBWT</s>");
            }
            xml.append("</pss>");
            appendPath(xml, l);
            xml.append("</l>");
        }
        appendWalk(xml, params, "destination", last.route.stops.get(last.to), date, last.arr(), false);
        xml.append("</ls>");
        java.util.Set<String> zones = new java.util.TreeSet<>();
        for (Leg l : trip) {
            for (int i = l.from; i <= l.to; i++) zones.add(l.route.stops.get(i).zone);
        }
        appendFares(xml, zones, held);
        xml.append("</tp>");
    }

    private static void appendPoint(StringBuilder xml, Stop s, LocalDate date, int minute) {
        xml.append("<p><n>").append(esc(s.name)).append("</n><gid>").append(GID).append(s.id).append("</gid><r><id>").append(s.id)
                .append("</id><a>1</a><pc>").append(esc(s.place)).append("</pc><c>").append(s.x).append(',').append(s.y).append("</c></r><st><da>").append(day(date, minute))
                .append("</da><t>").append(hhmm(minute)).append("</t></st></p>");
    }

    /** The path of a ride (coordListOutputFormat=STRING): the coordinates of the stops it passes, "x,y x,y ...". */
    private static void appendPath(StringBuilder xml, Leg l) {
        xml.append("<pt>");
        for (int i = l.from; i <= l.to; i++) xml.append(i > l.from ? " " : "").append(l.route.stops.get(i).x).append(',').append(l.route.stops.get(i).y);
        xml.append("</pt>");
    }

    // ---- foot paths between a coordinate and its nearest stop ---------------------------

    /** Metres a passenger walks in a minute (4.8 km/h). */
    private static final int WALK_METRES_PER_MINUTE = 80;

    /** The coordinate that an ODV parameter pair names (type coord, or a name "coord:x:y:map:name"), or null for a stop or a name. */
    private static long[] odvCoordinate(Map<String, String> params, String run) {
        String name = params.get("name_" + run);
        if (name == null || !("coord".equals(params.get("type_" + run)) || name.startsWith("coord:"))) return null;
        return coordinate(name.replaceFirst("^coord:", ""));
    }

    /**
     * The minutes of the walk between the coordinate that run names and the stop, 0 when run names a stop or a point at the stop;
     * the passenger's walking speed (changeSpeed) makes it half as long again (slow) or three quarters as long (fast).
     */
    private static int walkMinutes(Map<String, String> params, String run, Stop stop) {
        long[] c = odvCoordinate(params, run);
        double speed = Map.of("slow", 1.5, "fast", 0.75).getOrDefault(params.getOrDefault("changeSpeed", "normal"), 1.0);
        return c == null || stop == null ? 0 : (int) Math.ceil(speed * distance(stop, c) / WALK_METRES_PER_MINUTE);
    }

    /**
     * The foot path leg (means of transport 99) between the coordinate that run names and the stop, leaving at
     * minute: to the stop (toStop) or from it, with its path and turn instructions. None when there is no walk.
     */
    private static void appendWalk(StringBuilder xml, Map<String, String> params, String run, Stop stop, LocalDate date, int minute, boolean toStop) {
        int minutes = walkMinutes(params, run, stop);
        if (minutes == 0) return;
        long[] c = odvCoordinate(params, run);
        String[] parts = params.get("name_" + run).replaceFirst("^coord:", "").split(":", 4);
        String name = parts.length > 3 && !parts[3].isEmpty() ? parts[3].replaceFirst("^STRNAME_", "") : "$UNKNOWN_POINT$";
        StringBuilder point = new StringBuilder("<p><n>").append(esc(name)).append("</n><r><pc>").append(esc(stop.place)).append("</pc><c>")
                .append(c[0]).append(',').append(c[1]).append("</c></r><st><da>").append(day(date, toStop ? minute : minute + minutes))
                .append("</da><t>").append(hhmm(toStop ? minute : minute + minutes)).append("</t></st></p>");
        xml.append("<l><ps>");
        if (toStop) {
            xml.append(point);
            appendPoint(xml, stop, date, minute + minutes);
        } else {
            appendPoint(xml, stop, date, minute);
            xml.append(point);
        }
        String here = c[0] + "," + c[1], there = stop.x + "," + stop.y;
        xml.append("</ps><m><n>Fussweg</n><nu></nu><des></des><co>99</co><ty>99</ty></m><pt>").append(toStop ? here + " " + there : there + " " + here).append("</pt><ti>");
        if (toStop) {
            xml.append("<i><di>STRAIGHT</di><ds>").append(distance(stop, c)).append("</ds><n>").append(esc(stop.name)).append("</n><c>").append(here).append("</c></i>");
            xml.append("<i><di>ENTER</di><ds>0</ds><n>").append(esc(stop.name)).append("</n><c>").append(there).append("</c></i>");
        } else {
            xml.append("<i><di>LEAVE</di><ds>0</ds><n>").append(esc(stop.name)).append("</n><c>").append(there).append("</c></i>");
            xml.append("<i><di>STRAIGHT</di><ds>").append(distance(stop, c)).append("</ds><n>").append(esc(name)).append("</n><c>").append(here).append("</c></i>");
        }
        xml.append("</ti></l>");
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
