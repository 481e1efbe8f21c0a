/*
 * Stand-in for the map tile server of the built-in map (com.ixvatro.common.map). It is not the
 * real server: it serves the map configuration and one plain placeholder tile for every tile that
 * exists in that configuration, and likewise the interactive net plan with its stations drawn as squares.
 *
 *   java [-Dtileserver.dir=<folder of tile.png>] [-Dtileserver.network=stubs/efa/network.txt]
 *        stubs/tileserver/TileServer.java [port] [minX minY maxX maxY] [levels]
 *
 * GET /<anything>.xml  map configuration (MapConfiguration's XML form): zoom level L has
 *                      2^L x 2^L tiles of 256 px over the box minX..maxX, minY..maxY
 * GET /<anything>.js   the same configuration in its JavaScript form (one MDVMapConfigZoomLevel
 *                      with its scale and keys per level)
 * GET tiles            MDV layout .../<row>_<column>_<level>.<ext> or OSM layout
 *                      .../<level>/<column>/<row>.png: the placeholder tile, or 404 when the level,
 *                      column or row lies outside the grid
 * GET .../json.tubemap.js  the stations of the interactive net plan, {"stations":[["id","name",[x1,y1,...]],...]}:
 *                      each stop of the journey planner's network (stubs/efa/network.txt) as a square
 *                      around the place its position takes on the plan
 *
 * A path with "netzplan" or "netplan" in it (any case) is the interactive net plan's: its configuration has
 * the same levels over a square from the top left of the plan's box in the plan's own coordinates (NETPLAN,
 * the app's Map_Interactive_Netplan_MapBorders; square as the app takes one scale across and down), and each
 * of its tiles is white with the stations' squares of json.tubemap.js that fall into it in plain red.
 *
 * Point the app at it with AppConfig Map_Layer1_ConfigFile = http://<host>:<port>/map.xml (or .js) and
 * Map_Layer1_BaseUrl = http://<host>:<port>/tiles/ (the net plan: Map_Interactive_Netplan_Layer1_ConfigFile =
 * .../netplan/mdvNetplanSettings.js, Map_Interactive_Netplan_Layer1_BaseUrl = .../netplan/ and
 * Map_Interactive_Netplan_Layer1_Points_ConfigFile = .../netplan/json.tubemap.js).
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.DoubleSummaryStatistics;
import java.util.List;
import java.util.StringJoiner;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.imageio.ImageIO;

public class TileServer {
    private static final Pattern MDV_TILE = Pattern.compile(".*/(\\d+)_(\\d+)_(\\d+)\\.\\w+$");
    private static final Pattern OSM_TILE = Pattern.compile(".*/(\\d+)/(\\d+)/(\\d+)\\.png$");
    private static final Pattern NETPLAN_PATH = Pattern.compile("(?i)netz?plan");
    /** The interactive net plan's box in its own coordinates: the app's Map_Interactive_Netplan_MapBorders. */
    static final double[] NETPLAN = {1845, 1731, 13721, 10209};
    /** The net plan's grid: the square over NETPLAN from its top left, its tiles as wide as high in plan units. */
    static final double[] NETPLAN_GRID = {NETPLAN[0], NETPLAN[1], NETPLAN[2], NETPLAN[1] + NETPLAN[2] - NETPLAN[0]};
    /** Half the side of a station's square on the plan (the app takes a long press in twice its size). */
    static final int STATION = 75;

    private final double[] box;
    private final int levels;
    private final byte[] tile;
    private final List<long[]> places = new ArrayList<>();
    private final String stations;
    private final HttpServer server;

    /** box: the map's minX, minY, maxX, maxY; network: the lines of the journey planner's network file. */
    public TileServer(int port, double[] box, int levels, byte[] tile, List<String> network) throws IOException {
        this.box = box;
        this.levels = levels;
        this.tile = tile;
        stations = stations(network, places);
        server = HttpServer.create(new InetSocketAddress(port), 0);
        server.createContext("/", this::handle);
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public void start() {
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    /** The configuration of the grid over the box (minX, minY, maxX, maxY): one zoomLevel element per level. */
    public String configuration(double[] box) {
        double minX = box[0], minY = box[1], maxX = box[2], maxY = box[3];
        StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<mapConfiguration>\n");
        for (int level = 0; level < levels; level++) {
            int tiles = 1 << level;
            xml.append("  <zoomLevel level=\"").append(level)
                    .append("\" tileSizeX=\"256\" tileSizeY=\"256\" numberOfTilesX=\"").append(tiles)
                    .append("\" numberOfTilesY=\"").append(tiles)
                    .append("\" realOffsetX=\"").append(minX).append("\" realOffsetY=\"").append(minY)
                    .append("\" realWidth=\"").append(maxX - minX).append("\" realHeight=\"").append(maxY - minY)
                    .append("\"/>\n");
        }
        return xml.append("</mapConfiguration>\n").toString();
    }

    /** The configuration in the JavaScript form: level, scale (world units per pixel), then the keys in this order. */
    public String javaScriptConfiguration(double[] box) {
        double minX = box[0], minY = box[1], maxX = box[2], maxY = box[3];
        StringBuilder js = new StringBuilder("// map configuration\n");
        for (int level = 0; level < levels; level++) {
            int tiles = 1 << level;
            js.append("var level = new MDVMapConfigZoomLevel(").append(level).append(");\n")
                    .append("level.setScale(new MDVScale(").append((maxX - minX) / (256 * tiles)).append("));\n");
            String[] keys = {"tileSizeX", "256", "tileSizeY", "256", "numberOfTilesX", "" + tiles, "numberOfTilesY", "" + tiles,
                    "realOffsetX", "" + minX, "realOffsetY", "" + minY, "realWidth", "" + (maxX - minX), "realHeight", "" + (maxY - minY)};
            for (int i = 0; i < keys.length; i += 2) js.append("level.set(\"").append(keys[i]).append("\", ").append(keys[i + 1]).append(");\n");
        }
        return js.toString();
    }

    /**
     * The stations of the net plan as the app reads them: per stop of the network its id, its name and a square
     * around the place its position takes on the plan. The network's stops are spread over the middle eight
     * tenths of the plan, with one scale across and down (both grow to the south and east). Each station's
     * middle goes into places.
     */
    static String stations(List<String> network, List<long[]> places) {
        List<String[]> stops = network.stream().filter(line -> line.startsWith("stop;")).map(line -> line.split(";")).toList();
        DoubleSummaryStatistics xs = stops.stream().mapToDouble(stop -> Double.parseDouble(stop[4])).summaryStatistics();
        DoubleSummaryStatistics ys = stops.stream().mapToDouble(stop -> Double.parseDouble(stop[5])).summaryStatistics();
        double scale = 0.8 * Math.min((NETPLAN[2] - NETPLAN[0]) / (xs.getMax() - xs.getMin()), (NETPLAN[3] - NETPLAN[1]) / (ys.getMax() - ys.getMin()));
        StringJoiner json = new StringJoiner(",", "{\"stations\":[", "]}");
        for (String[] stop : stops) {
            long x = Math.round((NETPLAN[0] + NETPLAN[2]) / 2 + (Double.parseDouble(stop[4]) - (xs.getMin() + xs.getMax()) / 2) * scale);
            long y = Math.round((NETPLAN[1] + NETPLAN[3]) / 2 + (Double.parseDouble(stop[5]) - (ys.getMin() + ys.getMax()) / 2) * scale);
            places.add(new long[] {x, y});
            json.add("[\"" + stop[1] + "\",\"" + stop[2] + "\",[" + (x - STATION) + "," + (y - STATION) + "," + (x + STATION) + "," + (y - STATION)
                    + "," + (x + STATION) + "," + (y + STATION) + "," + (x - STATION) + "," + (y + STATION) + "]]");
        }
        return json.toString();
    }

    /** The net plan's tile: white, with the part of each station's square that falls into it in red. */
    byte[] netplanTile(int level, int column, int row) throws IOException {
        double size = (NETPLAN_GRID[2] - NETPLAN_GRID[0]) / (1 << level), left = NETPLAN_GRID[0] + column * size, top = NETPLAN_GRID[1] + row * size;
        BufferedImage image = new BufferedImage(256, 256, BufferedImage.TYPE_INT_RGB);
        Graphics graphics = image.getGraphics();
        graphics.setColor(Color.WHITE);
        graphics.fillRect(0, 0, 256, 256);
        graphics.setColor(Color.RED);
        for (long[] place : places) {
            int x = (int) Math.floor((place[0] - STATION - left) * 256 / size), y = (int) Math.floor((place[1] - STATION - top) * 256 / size);
            int side = (int) Math.ceil(2 * STATION * 256 / size);
            graphics.fillRect(x, y, side, side);
        }
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(image, "png", png);
        return png.toByteArray();
    }

    /** True when the tile lies inside the grid of its level. */
    public boolean exists(int level, int column, int row) {
        return level >= 0 && level < levels && column >= 0 && row >= 0 && column < (1 << level) && row < (1 << level);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        byte[] body = null;
        String type = "image/png";

        boolean netplan = NETPLAN_PATH.matcher(path).find();

        if (path.endsWith("tubemap.js")) {
            body = stations.getBytes(StandardCharsets.UTF_8);
            type = "application/json; charset=UTF-8";
        } else if (path.endsWith(".xml")) {
            body = configuration(netplan ? NETPLAN_GRID : box).getBytes(StandardCharsets.UTF_8);
            type = "text/xml; charset=UTF-8";
        } else if (path.endsWith(".js")) {
            body = javaScriptConfiguration(netplan ? NETPLAN_GRID : box).getBytes(StandardCharsets.UTF_8);
            type = "application/javascript; charset=UTF-8";
        } else {
            Matcher mdv = MDV_TILE.matcher(path);
            Matcher osm = OSM_TILE.matcher(path);
            // level, column, row
            int[] at = mdv.matches() ? new int[] {Integer.parseInt(mdv.group(3)), Integer.parseInt(mdv.group(2)), Integer.parseInt(mdv.group(1))}
                    : osm.matches() ? new int[] {Integer.parseInt(osm.group(1)), Integer.parseInt(osm.group(2)), Integer.parseInt(osm.group(3))} : null;
            if (at != null && exists(at[0], at[1], at[2]))
                body = netplan ? netplanTile(at[0], at[1], at[2]) : tile;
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

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8089;
        double[] box = args.length > 4
                ? new double[] {Double.parseDouble(args[1]), Double.parseDouble(args[2]), Double.parseDouble(args[3]), Double.parseDouble(args[4])}
                : new double[] {3470294, 708125, 3577846, 799218};
        int levels = args.length > 5 ? Integer.parseInt(args[5]) : 8;
        byte[] tile = Files.readAllBytes(Path.of(System.getProperty("tileserver.dir", "stubs/tileserver"), "tile.png"));
        List<String> network = Files.readAllLines(Path.of(System.getProperty("tileserver.network", "stubs/efa/network.txt")));
        TileServer server = new TileServer(port, box, levels, tile, network);
        server.start();
        System.out.println("Tile server stand-in on port " + server.getPort());
    }
}
