/*
 * Turns a GeoJSON feature response into Area, Street and GISPoint objects and appends them to the
 * caller's list. The stream is first read whole into a Gson tree. The feature walk then branches
 * on each geometry type: Polygon, LineString and Point are built, and any other type is skipped.
 * Each object is reported to the inherited live listener right after it is added, so listeners see
 * the objects in feature order. The inherited abort flag is checked only on entry to the two
 * methods, never between features.
 */
package com.ixvatro.efa.gis.json;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
import com.google.gson.stream.JsonReader;
import com.ixvatro.common.util.MDVLogger;
import com.ixvatro.efa.basic.Route;
import com.ixvatro.efa.gis.Area;
import com.ixvatro.efa.gis.GISObject;
import com.ixvatro.efa.gis.GISPoint;
import com.ixvatro.efa.gis.Street;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;

public class GeoJSONHandler extends GisVectorJSONHandler
{
	private static final String LOG_TAG = "GeoJSON";

	@Override
	public void parseResponse(InputStream in, ArrayList<GISObject> gisObjects)
	{
		try
		{
			// An aborted handler returns at once, leaving gisObjects untouched.
			if (!isActive())
				return;

			// A parse or structure error is printed and thrown on, so the request reports no
			// success. Objects added before the failure stay in gisObjects.
			JsonElement element = new JsonParser().parse(new JsonReader(new InputStreamReader(in, "UTF-8")));
			// The whole response is held in memory as a tree before the first object is built.
			parse(element, gisObjects);
			MDVLogger.v(LOG_TAG, "END");
		}
		catch (Exception e1)
		{
			e1.printStackTrace();
			throw new RuntimeException(e1);
		}
	}

	protected void parse(JsonElement element, ArrayList<GISObject> gisObjects) throws IOException, JsonParseException
	{
		if (!isActive())
			return;

		try
		{
			MessageDigest.getInstance("SHA-1");
		}
		catch (NoSuchAlgorithmException e1)
		{
			e1.printStackTrace();
			return;
		}

		// The path mapObjects.features must exist: Gson's get returns null for a missing member,
		// and the NullPointerException that follows reaches parseResponse, which wraps it.
		JsonObject callResult = element.getAsJsonObject();
		JsonObject mapObjects = callResult.get("mapObjects").getAsJsonObject();
		JsonArray features = mapObjects.get("features").getAsJsonArray();

		for (int i = 0; i < features.size(); i++)
		{
			JsonObject feature = features.get(i).getAsJsonObject();
			// Every feature needs geometry, geometry.type, an array in geometry.coordinates, and
			// properties, whatever its type.
			JsonObject geometry = feature.get("geometry").getAsJsonObject();
			String geometryType = geometry.get("type").getAsString();
			JsonArray coordinates = geometry.get("coordinates").getAsJsonArray();
			JsonObject properties = feature.get("properties").getAsJsonObject();

			if (geometryType.equals("Polygon"))
			{
				// For polygons, class, gisId and drawClass are required, and every other property
				// falls back to a default.
				String itemClass = properties.get("class").getAsString();
				String gisID = properties.get("gisId").getAsString();
				String drawClass = properties.get("drawClass").getAsString();

				// Without a center property the area keeps -1, -1 as its center.
				double centerX = -1, centerY = -1;
				if (properties.has("center"))
				{
					JsonArray center = properties.get("center").getAsJsonArray();
					centerX = center.get(0).getAsDouble();
					centerY = center.get(1).getAsDouble();
				}

				String name = "";
				if (properties.has("name1"))
				{
					name = properties.get("name1").getAsString();
				}

				int niveau = 0;
				if (properties.has("niveau"))
					niveau = properties.get("niveau").getAsInt();

				int zIndex = 0;
				if (properties.has("zIndex"))
					zIndex = properties.get("zIndex").getAsInt();

				long sortKey = 0;
				if (properties.has("sortKey"))
					sortKey = properties.get("sortKey").getAsLong();

				Area area = new Area();
				area.setID(gisID);
				area.setName(name);
				area.setLevel(niveau);
				area.setzIndex(zIndex);
				area.setSortKey(sortKey);
				area.getAttributes().put("DRAW_CLASS", drawClass);
				area.setCenterCoordX(centerX);
				area.setCenterCoordY(centerY);

				// Polygon coordinates are a list of rings. Ring 0 becomes the outline and every
				// later ring a hole, so [[outer], [h1], [h2]] gives one outline and two holes.
				for (int j = 0; j < coordinates.size(); j++)
				{
					JsonArray coordPair = coordinates.get(j).getAsJsonArray();
					Route route = new Route();

					for (int k = 0; k < coordPair.size(); k++)
					{
						JsonArray polygonPoint = coordPair.get(k).getAsJsonArray();
						// Each position is read as [x, y], and any further entries are ignored.
						route.addPoint(polygonPoint.get(0).getAsDouble(), polygonPoint.get(1).getAsDouble());
					}

					if (j == 0)
						area.addAreaRoute(route);
					else
						area.addHoleRoute(route);
				}

				gisObjects.add(area);
				// The listener gets the object only after it is in the list.
				if (getLiveListener() != null)
					getLiveListener().onContentUpdate(this, area);
			}

			// The branches are separate ifs, but the type strings differ, so each feature matches
			// at most one.
			if (geometryType.equals("LineString"))
			{
				String itemClass = properties.get("class").getAsString();
				
				Street street = new Street();
				street.setID(properties.get("gisId").getAsString());
				
				String drawClass = properties.get("drawClass").getAsString();
				street.getAttributes().put("DRAW_CLASS", drawClass);

				String name = "";
				if (properties.has("name1"))
					name = properties.get("name1").getAsString();
				
				street.setName(name);

				// startNiveau wins over niveau, and the level is 0 when neither is present.
				int level = 0;
				if (properties.has("startNiveau"))
					level = properties.get("startNiveau").getAsInt();
				else if (properties.has("niveau"))
					level = properties.get("niveau").getAsInt();

				street.setLevel(level);

				int zIndex = 0;
				if (properties.has("zIndex"))
					zIndex = properties.get("zIndex").getAsInt();
				street.setzIndex(zIndex);

				long sortKey = 0;
				if (properties.has("sortKey"))
					sortKey = properties.get("sortKey").getAsLong();
				street.setSortKey(sortKey);
				
				// With no endNiveau the street's end level is Integer.MAX_VALUE.
				int endNiveau = Integer.MAX_VALUE;
				if (properties.has("endNiveau"))
					endNiveau = properties.get("endNiveau").getAsInt();
				street.setEndLevel(endNiveau);
				
				// Only the first of allowed, allowedForward and allowedBackward found is stored. A
				// street with both directional keys keeps just ALLOWED_MOT_FORWARD, and a value of
				// 5 is stored as "5".
				if (properties.has("allowed"))
				{
					int allowed = properties.get("allowed").getAsInt();
					street.getAttributes().put("ALLOWED_MOT", "" + allowed);
				}
				else if (properties.has("allowedForward"))
				{
					int allowed = properties.get("allowedForward").getAsInt();
					street.getAttributes().put("ALLOWED_MOT_FORWARD", "" + allowed);
				}
				else if (properties.has("allowedBackward"))
				{
					int allowed = properties.get("allowedBackward").getAsInt();
					street.getAttributes().put("ALLOWED_MOT_BACKWARD", "" + allowed);
				}

				Route route = new Route();
				// LineString coordinates are one flat list of [x, y] positions forming a single
				// route.
				for (int j = 0; j < coordinates.size(); j++)
				{
					JsonArray coordPair = coordinates.get(j).getAsJsonArray();
					route.addPoint(coordPair.get(0).getAsDouble(), coordPair.get(1).getAsDouble());
				}
				street.setRoute(route);

				gisObjects.add(street);
				if (getLiveListener() != null)
					getLiveListener().onContentUpdate(this, street);
			}

			if (geometryType.equals("Point"))
			{
				// For points, every property is optional.
				String itemClass = null;
				if (properties.has("class"))
					itemClass = properties.get("class").getAsString();

				GISPoint point = new GISPoint();

				if (properties.has("gisId"))
					point.setID(properties.get("gisId").getAsString());

				String bitmapName = "";
				if (properties.has("drawClass"))
				{
					String drawClass = properties.get("drawClass").getAsString();
					point.getAttributes().put("DRAW_CLASS", drawClass);

					// A drawClass of "9" starts the bitmap name with "tl". The entrance flags then
					// append U, S and T in that fixed order, by presence only, so drawClass 9 with
					// subway and tram gives "tlUT".
					if (drawClass.equals("9"))
						bitmapName = "tl";
				}

				// Point coordinates are a single [x, y] array, not a list of positions.
				point.setCenterCoordX(coordinates.get(0).getAsDouble());
				point.setCenterCoordY(coordinates.get(1).getAsDouble());

				if (properties.has("entrance_subway"))
					bitmapName += "U";
				if (properties.has("entrance_light"))
					bitmapName += "S";
				if (properties.has("entrance_tram"))
					bitmapName += "T";

				int level = 0;
				if (properties.has("niveau"))
					level = properties.get("niveau").getAsInt();
				
				point.setLevel(level);
				point.setStopBitmapName(bitmapName);

				if (properties.has("name"))
				{
					// Only a name array is used; its first entry becomes the name
					if (properties.get("name").isJsonArray())
					{
						JsonArray nameArray = properties.getAsJsonArray("name");
						if (nameArray.size() > 0)
							point.setName(nameArray.get(0).getAsString());
					}
				}

				// A point is kept only if it has a bitmap name or a non-empty name.
				if (!bitmapName.isEmpty() || !point.getName().isEmpty())
				{
					gisObjects.add(point);
					if (getLiveListener() != null)
						getLiveListener().onContentUpdate(this, point);
				}
			}
		}
	}

	@Override
	public void parseResponse(byte[] in, ArrayList<GISObject> gisObjects)
	{

	}
}
