/*
 * Stand-in for the map tile server of the built-in map (com.ixvatro.common.map). It is not the
 * real server: it serves the map configuration and one plain placeholder tile for every tile that
 * exists in that configuration.
 *
 *   java [-Dtileserver.dir=<folder of tile.png>] stubs/tileserver/TileServer.java [port] [minX minY maxX maxY] [levels]
 *
 * GET /<anything>.xml  map configuration (MapConfiguration's XML form): zoom level L has
 *                      2^L x 2^L tiles of 256 px over the box minX..maxX, minY..maxY
 * GET /<anything>.js   the same configuration in its JavaScript form (one MDVMapConfigZoomLevel
 *                      with its scale and keys per level)
 * GET tiles            MDV layout .../<row>_<column>_<level>.<ext> or OSM layout
 *                      .../<level>/<column>/<row>.png: the placeholder tile, or 404 when the level,
 *                      column or row lies outside the grid
 *
 * Point the app at it with AppConfig Map_Layer1_ConfigFile = http://<host>:<port>/map.xml (or .js) and
 * Map_Layer1_BaseUrl = http://<host>:<port>/tiles/.
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class TileServer {
    private static final Pattern MDV_TILE = Pattern.compile(".*/(\\d+)_(\\d+)_(\\d+)\\.\\w+$");
    private static final Pattern OSM_TILE = Pattern.compile(".*/(\\d+)/(\\d+)/(\\d+)\\.png$");

    private final double minX, minY, maxX, maxY;
    private final int levels;
    private final byte[] tile;
    private final HttpServer server;

    public TileServer(int port, double minX, double minY, double maxX, double maxY, int levels, byte[] tile) throws IOException {
        this.minX = minX;
        this.minY = minY;
        this.maxX = maxX;
        this.maxY = maxY;
        this.levels = levels;
        this.tile = tile;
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

    /** The map configuration: one zoomLevel element per level. */
    public String configuration() {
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
    public String javaScriptConfiguration() {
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

    /** True when the tile lies inside the grid of its level. */
    public boolean exists(int level, int column, int row) {
        return level >= 0 && level < levels && column >= 0 && row >= 0 && column < (1 << level) && row < (1 << level);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        byte[] body = null;
        String type = "image/png";

        if (path.endsWith(".xml")) {
            body = configuration().getBytes(StandardCharsets.UTF_8);
            type = "text/xml; charset=UTF-8";
        } else if (path.endsWith(".js")) {
            body = javaScriptConfiguration().getBytes(StandardCharsets.UTF_8);
            type = "application/javascript; charset=UTF-8";
        } else {
            Matcher mdv = MDV_TILE.matcher(path);
            Matcher osm = OSM_TILE.matcher(path);
            if (mdv.matches() && exists(Integer.parseInt(mdv.group(3)), Integer.parseInt(mdv.group(2)), Integer.parseInt(mdv.group(1))))
                body = tile;
            else if (osm.matches() && exists(Integer.parseInt(osm.group(1)), Integer.parseInt(osm.group(2)), Integer.parseInt(osm.group(3))))
                body = tile;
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
        TileServer server = new TileServer(port, box[0], box[1], box[2], box[3], levels, tile);
        server.start();
        System.out.println("Tile server stand-in on port " + server.getPort());
    }
}
