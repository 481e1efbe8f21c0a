/*
 * Converts the trip model to and from org.json objects, with plain static methods. A Trip holds an
 * ordered partialTrips array; each partial trip holds origin and destination Odv objects, optional
 * turn instructions and an optional route of x/y points. Most readers take the same keys the
 * matching writer puts, so a Trip written by tripToJSON can be read back by tripFromJSON. The
 * route's map name comes from the app config rather than from the JSON, and lineID is written but
 * not read.
 */
package com.ixvatro.efa.json;

import com.ixvatro.common.util.AppConfig;
import com.ixvatro.efa.basic.Odv;
import com.ixvatro.efa.basic.PartialTrip;
import com.ixvatro.efa.basic.Route;
import com.ixvatro.efa.basic.RoutePoint;
import com.ixvatro.efa.basic.Trip;
import com.ixvatro.efa.basic.TurnInstruction;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JSONHelper {
    /*
    ODV
     */

    public static Odv odvFromJSON(JSONObject o) throws JSONException
    {
        Odv odv = new Odv();
        odv.setCoordX(o.getDouble("coordX"));
        odv.setCoordY(o.getDouble("coordY"));
        odv.setDescription(o.optString("description"));
        odv.setID(o.getString("id"));
        odv.setVisible(o.getBoolean("isVisible"));
        odv.setMapName(o.optString("mapName"));
        odv.setName(o.optString("name"));
        odv.setOmc(o.getInt("omc"));
        odv.setPlaceID(o.getInt("placeID"));
        odv.setPlaceName(o.optString("placeName"));
        odv.setPlannedTime(o.getLong("plannedTime"));
        odv.setRealTime(o.getLong("realTime"));
        odv.setPoolIndex(o.getInt("poolIndex"));
        odv.setType(o.getString("type"));
        return odv;
    }

    /**
     * Writes every key odvFromJSON reads; org.json's put removes the key for a null value, so a
     * null description or name is left out and later read back as "".
     */
    public static JSONObject odvToJSON(Odv odv) throws JSONException
    {
        JSONObject o = new JSONObject();
        o.put("coordX", odv.getCoordX());
        o.put("coordY", odv.getCoordY());
        o.put("description", odv.getDescription());
        o.put("id", odv.getID());
        o.put("isVisible", odv.isVisible());
        o.put("mapName", odv.getMapName());
        o.put("name", odv.getName());
        o.put("omc", odv.getOmc());
        o.put("placeID", odv.getPlaceID());
        o.put("placeName", odv.getPlaceName());
        o.put("plannedTime", odv.getPlannedTime());
        o.put("realTime", odv.getRealTime());
        o.put("poolIndex", odv.getPoolIndex());
        o.put("type", odv.getType());
        return o;
    }

    /*
    PARTIAL TRIP
     */

    public static PartialTrip partialTripFromJSON(JSONObject o) throws JSONException
    {
        PartialTrip pt = new PartialTrip();
        pt.setDestination(JSONHelper.odvFromJSON(o.getJSONObject("destination")));
        pt.setOrigin(JSONHelper.odvFromJSON(o.getJSONObject("origin")));
        pt.setTowardsText(o.optString("towardsText"));
        pt.setLineName(o.getString("lineName"));
        pt.setMot(o.getInt("mot"));
        JSONArray turnInstructions = o.optJSONArray("turnInstructions");
        if (turnInstructions != null) {
            for (int i = 0; i < turnInstructions.length(); i++) {
                JSONObject instr = turnInstructions.getJSONObject(i);
                pt.getTurnInstructions().add(JSONHelper.turnInstructionFromJSON(instr));
            }
        }
        JSONObject route = o.optJSONObject("route");
        if (route != null) {
            pt.setRoute(JSONHelper.routeFromJson(route));
        }
        return pt;
    }

    /**
     * Always writes a turnInstructions array, empty when there are none, and a route object.
     */
    public static JSONObject partialTripToJSON(PartialTrip pt) throws JSONException
    {
        JSONObject o = new JSONObject();
        o.put("origin", JSONHelper.odvToJSON(pt.getOrigin()));
        o.put("destination", JSONHelper.odvToJSON(pt.getDestination()));
        o.put("lineID", pt.getLineID());
        o.put("lineName", pt.getLineName());
        o.put("towardsText", pt.getTowardsText());
        o.put("mot", pt.getMot());
        JSONArray array = new JSONArray();
        for (TurnInstruction ti : pt.getTurnInstructions()) {
            array.put(JSONHelper.turnInstructionToJSON(ti));
        }
        o.put("turnInstructions", array);
        o.put("route", JSONHelper.routeToJSON(pt.getRoute()));
        return o;
    }

    public static Route routeFromJson(JSONObject o) throws JSONException {
        // The map name is taken from the app config, since routeToJSON stores only the points.
        Route r = new Route(AppConfig.getInstance().Map_Name);
        JSONArray points = o.getJSONArray("points");
        for (int i = 0; i < points.length(); i++) {
            r.addPoint(JSONHelper.routePointFromJSON(points.getJSONObject(i)));
        }
        return r;
    }

    /**
     * Both coordinates are required.
     */
    public static RoutePoint routePointFromJSON(JSONObject o) throws JSONException {
        double x = o.getDouble("x");
        double y = o.getDouble("y");
        return new RoutePoint(x, y);
    }

    public static JSONObject routePointToJSON(RoutePoint p) throws JSONException {
        JSONObject o = new JSONObject();
        o.put("x", p.getX());
        o.put("y", p.getY());
        return o;
    }

    public static JSONObject routeToJSON(Route r) throws JSONException {
        JSONObject o = new JSONObject();
        JSONArray array = new JSONArray();
        // Keeps the point order of the route.
        for (RoutePoint p : r.getPoints()) {
            array.put(JSONHelper.routePointToJSON(p));
        }
        o.put("points", array);
        return o;
    }

    /*
    TRIP
     */

    public static Trip tripFromJSON(JSONObject o) throws JSONException
    {
        Trip trip = new Trip();
        // partialTrips is required; partial trips are added in array order.
        JSONArray partialTrips = o.getJSONArray("partialTrips");
        for (int i = 0; i < partialTrips.length(); i++)
        {
            JSONObject partialTrip = partialTrips.getJSONObject(i);
            trip.addPartialTrip(JSONHelper.partialTripFromJSON(partialTrip));
        }

        return trip;
    }

    public static JSONObject tripToJSON(Trip t) throws JSONException
    {
        JSONObject o = new JSONObject();

        JSONArray partialTrips = new JSONArray();
        for (PartialTrip pt : t.getPartialTrips())
        {
            partialTrips.put(JSONHelper.partialTripToJSON(pt));
        }

        o.put("partialTrips", partialTrips);

        return o;
    }

    /*
    TURN INSTRUCTION
     */

    private static TurnInstruction turnInstructionFromJSON(JSONObject instr) throws JSONException {
        TurnInstruction ti = new TurnInstruction();
        ti.setAction(instr.optString("action"));
        ti.setDistance((float) instr.getDouble("distance"));
        ti.setLocationName(instr.optString("locationName"));
        ti.setX((float) instr.getDouble("x"));
        ti.setY((float) instr.getDouble("y"));
        return ti;
    }

    /**
     * Writes the same five keys turnInstructionFromJSON reads.
     */
    public static JSONObject turnInstructionToJSON(TurnInstruction ti) throws JSONException {
        JSONObject o = new JSONObject();
        o.put("action", ti.getAction());
        o.put("distance", ti.getDistance());
        o.put("locationName", ti.getLocationName());
        o.put("x", ti.getX());
        o.put("y", ti.getY());
        return o;
    }
}
