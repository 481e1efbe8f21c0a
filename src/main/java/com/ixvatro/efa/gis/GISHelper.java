/*
 * Holds per-draw-class styling for map areas, streets and points in shared static maps and answers
 * style queries for them. loadConfig(String) fills the maps from a JSON document whose areaStyles,
 * lineStyles and pointStyles sections are keyed by class numbers. The deprecated loadConfig()
 * fills some of the same maps using named classes instead. The style getters read an object's
 * DRAW_CLASS attribute, look it up in one map or list, and return a fixed default when the class
 * has no entry, so every lookup gives its default until a load call runs. The restriction setters
 * decide which classes shouldDraw lets through.
 */
package com.ixvatro.efa.gis;

import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.PathEffect;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.HashMap;

public class GISHelper {
	// ListValues for GIS Classes and Layers
	private static ArrayList<String> areaDrawClassRestrictions = null;
	private static ArrayList<String> lineDrawClassRestrictions = null;

	// Values from Config
	private static ArrayList<String> drawClassAreaIsIndoor = new ArrayList<String>();
	private static ArrayList<String> drawClassPointIsIndoor = new ArrayList<String>();
	private static ArrayList<String> drawClassLineIsIndoor = new ArrayList<String>();

	/**
	 * Keys are DRAW_CLASS values. They are decimal strings "0" to "120" when filled from JSON, or
	 * names such as "StreetXL" when filled by the deprecated loadConfig().
	 */
	private static final HashMap<String, Integer> drawClassPointColor = new HashMap<String, Integer>();
	private static final HashMap<String, Integer> drawClassPointBorderColor = new HashMap<String, Integer>();
	private static final HashMap<String, Integer> drawClassPointSignatureColor = new HashMap<String, Integer>();
	private static final HashMap<String, Integer> drawClassAreaColor = new HashMap<String, Integer>();
	private static final HashMap<String, Integer> drawClassAreaTextColor = new HashMap<String, Integer>();
	private static final HashMap<String, Integer> drawClassLineTextColor = new HashMap<String, Integer>();
	private static final HashMap<String, Integer> drawClassAreaTextSize = new HashMap<String, Integer>();
	private static final HashMap<String, Integer> drawClassLineTextSize = new HashMap<String, Integer>();
	/**
	 * Scale bounds per class. The JSON loader stores an entry for every configured area or line
	 * class, using 9999999 for missing max values and 0 for missing min values, the same numbers
	 * the getters return for unknown classes.
	 */
	private static final HashMap<String, Double> drawClassAreaTextMaxScale = new HashMap<String, Double>();
	private static final HashMap<String, Double> drawClassLineTextMaxScale = new HashMap<String, Double>();
	private static final HashMap<String, Double> drawClassAreaMaxScale = new HashMap<String, Double>();
	private static final HashMap<String, Double> drawClassAreaMinScale = new HashMap<String, Double>();
	private static final HashMap<String, Double> drawClassLineMaxScale = new HashMap<String, Double>();
	private static final HashMap<String, Double> drawClassLineMinScale = new HashMap<String, Double>();
	private static final HashMap<String, Double> drawClassLineBorderMaxScale = new HashMap<String, Double>();
	private static final HashMap<String, Double> drawClassAreaBorderMaxScale = new HashMap<String, Double>();

	private static final HashMap<String, Integer> drawClassLineColor = new HashMap<String, Integer>();
	private static final HashMap<String, Integer> drawClassAreaSignaturecolor = new HashMap<String, Integer>();
	private static final HashMap<String, Integer> drawClassLineSignaturecolor = new HashMap<String, Integer>();
	private static final HashMap<String, Integer> drawClassAreaBorderColor = new HashMap<String, Integer>();
	private static final HashMap<String, Integer> drawClassLineBorderColor = new HashMap<String, Integer>();

	/**
	 * The JSON loader requires lineWidth for every line class and reads it as an int before
	 * widening it to float.
	 */
	private static final HashMap<String, Float> drawClassLineWidth = new HashMap<String, Float>();
	private static final HashMap<String, Float> drawClassBorderWidth = new HashMap<String, Float>();
	private static final HashMap<String, Float> drawClassPointLineWidth = new HashMap<String, Float>();
	private static final HashMap<String, Float> drawClassPointLineBorderWidth = new HashMap<String, Float>();
	/**
	 * Both loaders build these effects with phase 5. getEffect returns null for classes that have
	 * no entry here.
	 */
	private static final HashMap<String, PathEffect> drawClassLineEffect = new HashMap<String, PathEffect>();

	/**
	 * Holds the same dash and gap pair as drawClassLineEffect, kept as plain numbers. It is filled
	 * only when a JSON line class has a dash array.
	 */
	private static final HashMap<String, GISDash> drawClassLineGISDashValues = new HashMap<String, GISDash>();
	private static final HashMap<String, Float> drawClassDashOnSolidValues = new HashMap<String, Float>();

	/**
	 * Colon-separated indoor class ids, built alongside the matching indoor lists; for example,
	 * indoor areas 3 and 17 give "3:17".
	 */
	private static String drawClassIDsIndoorAreas = "";
	private static String drawClassIDsIndoorPoints = "";
	private static String drawClassIDsIndoorLines = "";

	public static ArrayList<String> getAreaDrawClassRestrictions() {
		return areaDrawClassRestrictions;
	}

	/**
	 * A class with no entry yields Color.BLACK. Classes loaded from JSON always have an entry,
	 * because the loader stores black when textColor is missing.
	 */
	public static int getTextColor(Area area) {
		String id = area.getAttributes().get("DRAW_CLASS");

		return drawClassAreaTextColor.containsKey(id) ? drawClassAreaTextColor
				.get(id) : Color.BLACK;
	}

	public static int getTextColor(Street street) {
		String id = street.getAttributes().get("DRAW_CLASS");

		return drawClassLineTextColor.containsKey(id) ? drawClassLineTextColor
				.get(id) : Color.BLACK;
	}

	/**
	 * The default of 10 matches the fontSize default the JSON loader stores, so a configured class
	 * without fontSize and an unknown class get the same size.
	 */
	public static int getTextSize(Area area) {
		String id = area.getAttributes().get("DRAW_CLASS");

		return drawClassAreaTextSize.containsKey(id) ? drawClassAreaTextSize
				.get(id) : 10;
	}

	public static int getTextSize(Street street) {
		String id = street.getAttributes().get("DRAW_CLASS");

		return drawClassLineTextSize.containsKey(id) ? drawClassLineTextSize
				.get(id) : 10;
	}

	/**
	 * 9999999 is both the fallback here and the value stored for configured lines that lack
	 * maxScaleText.
	 */
	public static double getTextMaxScale(Street street) {
		String id = street.getAttributes().get("DRAW_CLASS");

		return drawClassLineTextMaxScale.containsKey(id) ? drawClassLineTextMaxScale
				.get(id).doubleValue() : 9999999;
	}

	public static double getTextMaxScale(Area area) {
		String id = area.getAttributes().get("DRAW_CLASS");

		return drawClassAreaTextMaxScale.containsKey(id) ? drawClassAreaTextMaxScale
				.get(id).doubleValue() : 9999999;
	}

	/**
	 * Configured areas without maxScaleBorder store 9999999, the same value as this fallback.
	 */
	public static double getBorderMaxScale(Area area) {
		String id = area.getAttributes().get("DRAW_CLASS");

		return drawClassAreaBorderMaxScale.containsKey(id) ? drawClassAreaBorderMaxScale
				.get(id).doubleValue() : 9999999;
	}

	public static double getBorderMaxScale(Street street) {
		String id = street.getAttributes().get("DRAW_CLASS");

		return drawClassLineBorderMaxScale.containsKey(id) ? drawClassLineBorderMaxScale
				.get(id).doubleValue() : 9999999;
	}

	/**
	 * Paired with getMinScale(Street); with no configuration the range runs from 0 to 9999999.
	 */
	public static double getMaxScale(Street street) {
		String id = street.getAttributes().get("DRAW_CLASS");

		return drawClassLineMaxScale.containsKey(id) ? drawClassLineMaxScale
				.get(id).doubleValue() : 9999999;
	}

	public static double getMaxScale(Area area) {
		String id = area.getAttributes().get("DRAW_CLASS");

		return drawClassAreaMaxScale.containsKey(id) ? drawClassAreaMaxScale
				.get(id).doubleValue() : 9999999;
	}

	/**
	 * Areas absent from the config, or configured without minScale, give 0.
	 */
	public static double getMinScale(Area area) {
		String id = area.getAttributes().get("DRAW_CLASS");

		return drawClassAreaMinScale.containsKey(id) ? drawClassAreaMinScale
				.get(id).doubleValue() : 0;
	}

	public static double getMinScale(Street street) {
		String id = street.getAttributes().get("DRAW_CLASS");

		return drawClassLineMinScale.containsKey(id) ? drawClassLineMinScale
				.get(id).doubleValue() : 0;
	}

	/**
	 * Configured areas always have a border entry (black unless borderColor is given), so
	 * 0xffdddddd only reaches classes absent from the JSON config.
	 */
	public static int getBorderColor(Area area) {
		String drawClass = area.getAttributes().get(
				"DRAW_CLASS");

		return drawClassAreaBorderColor.containsKey(drawClass) ? drawClassAreaBorderColor
				.get(drawClass).intValue()
				: 0xffdddddd;
	}

	/**
	 * As for areas, JSON-configured lines always have a border entry, so the grey fallback only
	 * reaches unconfigured classes.
	 */
	public static int getBorderColor(Street street) {
		String id = street.getAttributes().get("DRAW_CLASS");

		return drawClassLineBorderColor.containsKey(id) ? drawClassLineBorderColor
				.get(id).intValue() : 0xffdddddd;
	}

	/**
	 * Configured points always store a border colour, black by default.
	 */
	public static int getBorderColor(GISPoint point) {
		String id = point.getAttributes().get("DRAW_CLASS");

		return drawClassPointBorderColor.containsKey(id) ? drawClassPointBorderColor
				.get(id).intValue() : 0xffdddddd;
	}

	/**
	 * Area fill falls back to Color.BLACK, while street and point fills fall back to 0xffdddddd.
	 * The JSON loader stores a fill only when lineColor or color is present.
	 */
	public static int getColor(Area area) {
		String id = area.getAttributes().get("DRAW_CLASS");

		return drawClassAreaColor.containsKey(id) ? drawClassAreaColor.get(id)
				: Color.BLACK;
	}

	public static int getColor(Street street) {
		String id = street.getAttributes().get("DRAW_CLASS");

		return drawClassLineColor.containsKey(id) ? drawClassLineColor.get(id)
				: 0xffdddddd;
	}

	public static int getColor(GISPoint point) {
		String id = point.getAttributes().get("DRAW_CLASS");

		return drawClassPointColor.containsKey(id) ? drawClassPointColor.get(id)
				: 0xffdddddd;
	}

	/**
	 * Stored only when signatureColor is configured, so configured classes without one also get
	 * white.
	 */
	public static int getSignatureColor(Area area) {
		String id = area.getAttributes().get("DRAW_CLASS");

		return drawClassAreaSignaturecolor.containsKey(id) ? drawClassAreaSignaturecolor
				.get(id) : Color.WHITE;
	}

	public static int getSignatureColor(Street street) {
		String id = street.getAttributes().get("DRAW_CLASS");

		return drawClassLineSignaturecolor.containsKey(id) ? drawClassLineSignaturecolor
				.get(id) : Color.WHITE;
	}


	/**
	 * Returns a new GISDash(0, 0) on each miss rather than a shared instance. An entry exists only
	 * when the JSON line class had a dash array.
	 */
	public static GISDash getDash(Street street) {
		String id = street.getAttributes().get("DRAW_CLASS");

		return drawClassLineGISDashValues.containsKey(id) ? drawClassLineGISDashValues
				.get(id) : new GISDash(0f, 0f);
	}

	/**
	 * Every JSON-configured line class has an entry, 0 when dashOnSolid is absent, so those lines
	 * and unknown classes both give 0.
	 */
	public static float getDashOnSolid(Street street) {
		String id = street.getAttributes().get("DRAW_CLASS");

		return drawClassDashOnSolidValues.containsKey(id) ? drawClassDashOnSolidValues
				.get(id) : 0f;
	}


	/**
	 * Returns null for classes with no dash. The deprecated loader sets effects for the Track
	 * classes, and the JSON loader sets them for lines with a dash array.
	 */
	public static PathEffect getEffect(Street street) {
		String id = street.getAttributes().get("DRAW_CLASS");

		return drawClassLineEffect.containsKey(id) ? drawClassLineEffect
				.get(id) : null;
	}

	/**
	 * Derived from the fill colour: only an area whose getColor result is exactly 0xffdea639 gets
	 * 20, for example "PoiSchool" after the deprecated loadConfig(). Any other colour, including
	 * the black default, gives 0.
	 */
	public static float getHeight(Area area) {
		return getColor(area) == 0xffdea639 ? 20f : 0f;
	}

	/**
	 * Built by loadConfig(String); empty until an indoor area class is loaded.
	 */
	public static String getIndoorAreaDrawClassIDs() {
		return drawClassIDsIndoorAreas;
	}

	public static String getIndoorLineDrawClassIDs() {
		return drawClassIDsIndoorLines;
	}

	/**
	 * May be null, which means no line restriction is set.
	 */
	public static ArrayList<String> getLineDrawClassRestrictions() {
		return lineDrawClassRestrictions;
	}

	public static float[] getRGB(Area area) {
		return getRGB(getColor(area));
	}

	/**
	 * Splits an ARGB int into red, green and blue fractions of 255 and drops alpha. Each channel
	 * is masked before shifting, so the sign bit of an opaque colour does not leak in. Example:
	 * 0xff84c7f7 gives 0x84=132/255≈0.518, 0xc7=199/255≈0.780, 0xf7=247/255≈0.969.
	 */
	public static float[] getRGB(int color) {

		return new float[] { ((color & 0x00ff0000) >> 16) / 255.0f,
				((color & 0x0000ff00) >> 8) / 255.0f,
				((color & 0x000000ff)) / 255.0f };
	}

	public static float[] getRGB(Street street) {
		return getRGB(getColor(street));

	}

	/**
	 * Unknown classes get width 1. The deprecated loader maps named street classes to widths from
	 * 2 up to 16.
	 */
	public static float getWidth(Street street) {
		String id = street.getAttributes().get("DRAW_CLASS");

		return drawClassLineWidth.containsKey(id) ? drawClassLineWidth
				.get(id).floatValue() : 1f;
	}

	/**
	 * Point border width defaults to 0 and is stored only when lineWidthBorder is configured.
	 */
	public static float getBorderWidth(GISPoint point) {
		String id = point.getAttributes().get("DRAW_CLASS");

		return drawClassPointLineBorderWidth.containsKey(id) ? drawClassPointLineBorderWidth
				.get(id).floatValue() : 0f;
	}

	/**
	 * Stored only when a point class has lineWidth; otherwise the width is 1.
	 */
	public static float getWidth(GISPoint point) {
		String id = point.getAttributes().get("DRAW_CLASS");

		return drawClassPointLineWidth.containsKey(id) ? drawClassPointLineWidth
				.get(id).floatValue() : 1f;
	}

	/**
	 * Stored only when a JSON line class has lineWidthBorder; otherwise the width is 0.
	 */
	public static float getBorderWidth(Street street) {
		String id = street.getAttributes().get("DRAW_CLASS");

		return drawClassBorderWidth.containsKey(id) ? drawClassBorderWidth
				.get(id).floatValue() : 0f;
	}

	/**
	 * True only for classes the JSON loader added to the indoor list. The deprecated loader marks
	 * none, so its named classes always give false.
	 */
	public static boolean isIndoor(Area area) {
		String drawClass = area.getAttributes().get("DRAW_CLASS");

		return drawClassAreaIsIndoor.contains(drawClass);
	}

	public static boolean isIndoor(Street street) {
		String id = street.getAttributes().get("DRAW_CLASS");

		return drawClassLineIsIndoor.contains(id);
	}

	/**
	 * Fills line widths, line colours, Track dash effects and area fill colours for named classes.
	 * It sets no text, scale, border or indoor values, so those getters return their defaults for
	 * these classes.
	 */
	@Deprecated
	public static void loadConfig() {
		// Color preparation
		int white = 0xffffffff;

		int grey = 0xffcccccc;
		int POIGreen = 0xffa5e39c;

		// Width presets reused below; for example, StreetXXL gets 16 and the Track classes get 2.
		float verySmallwidth = 2f;
		float smallwidth = 6f;
		float mediumwidth = 10f;
		float mediumLargewidth = 12f;
		float largeWidth = 14f;
		float veryLargeWidth = 16f;

		// Line width mapping
		drawClassLineWidth.put("Default", mediumLargewidth);
		drawClassLineWidth.put("StreetXXL", veryLargeWidth);
		drawClassLineWidth.put("StreetXL", largeWidth);
		drawClassLineWidth.put("StreetAccessXXL", largeWidth);
		drawClassLineWidth.put("StreetAccessXL", mediumLargewidth);
		drawClassLineWidth.put("StreetL", largeWidth);
		drawClassLineWidth.put("StreetM", mediumLargewidth);
		drawClassLineWidth.put("StreetS", mediumLargewidth);
		drawClassLineWidth.put("StreetXS", mediumwidth);
		drawClassLineWidth.put("BikeHike", smallwidth);
		drawClassLineWidth.put("PedestrianHidden", smallwidth);
		drawClassLineWidth.put("PedestrianZone", smallwidth);
		drawClassLineWidth.put("PedestrianZoneXL", mediumwidth);
		drawClassLineWidth.put("TrackRail", verySmallwidth);
		drawClassLineWidth.put("Track1", verySmallwidth);
		drawClassLineWidth.put("Track2", verySmallwidth);
		drawClassLineWidth.put("Track3", verySmallwidth);

		// Line color mapping
		drawClassLineColor.put("Default", white);
		drawClassLineColor.put("StreetXXL", 0xffffbe39);
		drawClassLineColor.put("StreetXL", 0xffffff8c);
		drawClassLineColor.put("StreetAccessXXL", 0xffffbe39);
		drawClassLineColor.put("StreetAccessXL", 0xffffff8c);
		drawClassLineColor.put("StreetL", 0xffffff8c);
		drawClassLineColor.put("StreetM", white);
		drawClassLineColor.put("StreetS", white);
		drawClassLineColor.put("StreetXS", white);
		drawClassLineColor.put("BikeHike", grey);
		drawClassLineColor.put("PedestrianHidden", grey);
		drawClassLineColor.put("PedestrianZone", grey);
		drawClassLineColor.put("PedestrianZoneXL", grey);
		// Dash pattern of 5 on and 5 off, with phase 5.
		drawClassLineEffect.put("TrackRail", new DashPathEffect(
				new float[] { 5, 5 }, 5));
		drawClassLineEffect.put("Track1", new DashPathEffect(
				new float[] { 5, 5 }, 5));
		drawClassLineEffect.put("Track2", new DashPathEffect(
				new float[] { 5, 5 }, 5));
		drawClassLineEffect.put("Track3", new DashPathEffect(
				new float[] { 5, 5 }, 5));

		// PolygonMapping
		drawClassAreaColor.put("PoiNature", 0xffdea639);
		drawClassAreaColor.put("PoiCamping", POIGreen);
		drawClassAreaColor.put("PoiHistoric", 0xffdea639);
		drawClassAreaColor.put("PoiGeneral", 0xffdea639);
		drawClassAreaColor.put("PoiPublicTransport", 0xffdea639);
		drawClassAreaColor.put("PoiWater", 0xff84c7f7);
		drawClassAreaColor.put("PoiPublicBuilding", 0xffdea639);
		drawClassAreaColor.put("PoiSchool", 0xffdea639);
		drawClassAreaColor.put("PoiPostBank", 0xffdea639);
		drawClassAreaColor.put("PoiCulture", 0xffdea639);
		drawClassAreaColor.put("PoiGovernment", 0xffdea639);
		drawClassAreaColor.put("PoiShopping", 0xffdea639);
		drawClassAreaColor.put("PoiNature", POIGreen);
		drawClassAreaColor.put("PoiReligion", 0xffdea639);
		drawClassAreaColor.put("PoiMedicine", 0xffdea639);
		drawClassAreaColor.put("PoiSport", 0xffdea639);
		drawClassAreaColor.put("PoiParking", 0xffdea639);
		drawClassAreaColor.put("PoiFair", 0xffdea639);
		drawClassAreaColor.put("PoiGastro", 0xffdea639);
		drawClassAreaColor.put("PoiIndustry", 0xffdea639);
		drawClassAreaColor.put("PoiHotel", 0xffdea639);
		drawClassAreaColor.put("PoiPark", POIGreen);
		drawClassAreaColor.put("PoiHistoShip", 0xffdea639);
		drawClassAreaColor.put("PoiAirportGround", 0xffdea639);
		drawClassAreaColor.put("PoiWaterFacility", 0xff84c7f7);
		drawClassAreaColor.put("PoiCemetry", 0xffdea639);
		drawClassAreaColor.put("PoiDepot", 0xffdea639);
		drawClassAreaColor.put("PoiCoastProtection", 0xffdea639);
		drawClassAreaColor.put("PoiAirportPublic", 0xffdea639);
		drawClassAreaColor.put("PoiMilitary", 0xffdea639);
		drawClassAreaColor.put("PoiAirportInternal", 0xffdea639);
		drawClassAreaColor.put("PoiTrafficSpecial", 0xffdea639);
		drawClassAreaColor.put("PoiOthers", 0xffdea639);
		drawClassAreaColor.put("PoiPlace", 0xffdea639);
		drawClassAreaColor.put("PoiInformation", 0xffdea639);
		drawClassAreaColor.put("PoiSwimming", 0xffdea639);
		drawClassAreaColor.put("PoiYouthHostel", 0xffdea639);
		drawClassAreaColor.put("PoiLandmark", 0xffdea639);

		// No class here uses 0xffdea639, so these areas keep a height of 0.
		drawClassAreaColor.put("Building", 0xff444444);
		drawClassAreaColor.put("BuildingContour", 0xff444444);
		drawClassAreaColor.put("Industry", 0xff666666);
		drawClassAreaColor.put("City", 0xffBBBBBB);
		drawClassAreaColor.put("County", 0xffDDDDDD);
		drawClassAreaColor.put("Green", POIGreen);
		drawClassAreaColor.put("TariffZone", 0xffDDDDDD);
		drawClassAreaColor.put("Track", 0xffffffff);
		drawClassAreaColor.put("Test", 0xffff00ff);

	}

	/**
	 * Parses the JSON and fills the style maps for area, line and point classes "0" to "120". The
	 * root must contain areaStyles, lineStyles and pointStyles objects, because a missing section
	 * comes back null and the loop over it throws NullPointerException. Map entries for the same
	 * id are overwritten, while the indoor lists and id strings are appended to.
	 */
	public static void loadConfig(String json) {

		JsonParser parser = new JsonParser();
		JsonObject obj = parser.parse(json).getAsJsonObject();

		JsonObject areaStyles = obj.getAsJsonObject("areaStyles");
		// Probes every id from 0 to 120 inclusive; keys outside this range, or not written as
		// plain decimals, are never read.
		for (int i = 0; i <= 120; i++) {
			// getAsJsonObject returns null for an absent key, so gaps in the numbering are
			// skipped. A present key whose value is not an object throws ClassCastException.
			JsonObject area = areaStyles.getAsJsonObject("" + i);
			if (area != null) {

				String id = "" + i;
				int color;
				// Fill color
				if (area.has("lineColor")) {
					color = Color.parseColor(area.get("lineColor")
							.getAsString());
					drawClassAreaColor.put(id, color);
				} else if (area.has("color")) {
					color = Color.parseColor(area.get("color").getAsString());
					drawClassAreaColor.put(id, color);
				}
				if (area.has("signatureColor")) {
					color = Color.parseColor(area.get("signatureColor")
							.getAsString());
					drawClassAreaSignaturecolor.put(id, color);
				}

				// The border colour is always stored and defaults to opaque black, so
				// getBorderColor's grey fallback never applies to a configured class.
				color = Color.parseColor("#000000");

				if (area.has("borderColor")) {
					color = Color.parseColor(area.get("borderColor")
							.getAsString());
				}
				drawClassAreaBorderColor.put(id, color);

			
				// The text colour is always stored, black unless textColor is given.
				color = Color.parseColor("#000000");
				if (area.has("textColor")) {
					color = Color.parseColor(area.get("textColor").getAsString());
				}
				drawClassAreaTextColor.put(id, color);
				
				int fontSize=10;
				if (area.has("fontSize")) {
					fontSize= area.get("fontSize").getAsInt();
				}
				drawClassAreaTextSize.put(id,fontSize);
				
				// Missing scale keys store the same numbers the getters use as fallbacks: 9999999
				// for max values and 0 for min values.
				double maxScale= 9999999;
				if (area.has("maxScaleText")) {
					maxScale = area.get("maxScaleText").getAsDouble();
				}
				
				drawClassAreaTextMaxScale.put(id,maxScale);
				
				double maxScaleBorder= 9999999;
				if (area.has("maxScaleBorder")) {
					maxScaleBorder = area.get("maxScaleBorder").getAsDouble();
				}
				drawClassAreaBorderMaxScale.put(id,maxScaleBorder);
				
				maxScale= 9999999;
				if (area.has("maxScale")) {
					maxScale = area.get("maxScale").getAsDouble();
				}
				drawClassAreaMaxScale.put(id,maxScale);
				double minScale= 0;
				if (area.has("minScale")) {
					minScale = area.get("minScale").getAsDouble();
				}
				drawClassAreaMinScale.put(id,minScale);


				
				// checkIndoor treats an absent key as false. Ids are joined with ':' in ascending
				// order because the loop counts upward.
				if (checkIndoor(area.get("isIndoor"))) {
					drawClassAreaIsIndoor.add("" + i);
					if (drawClassIDsIndoorAreas.length() > 0)
						drawClassIDsIndoorAreas += ":";
					drawClassIDsIndoorAreas += i;
				}

			}
		}
		JsonObject lineStyles = obj.getAsJsonObject("lineStyles");
		for (int i = 0; i <= 120; i++) {
			JsonObject line = lineStyles.getAsJsonObject("" + i);
			if (line != null) {
				String id = "" + i;
				// lineWidth is required for every line class: a missing key makes get return null,
				// and calling getAsInt on it throws NullPointerException.
				float width = line.get("lineWidth").getAsInt();
				drawClassLineWidth.put(id, width);
				// Stored only when present, so getBorderWidth(Street) falls back to 0 otherwise.
				if (line.has("lineWidthBorder")) {
					float bordeWidth = line.get("lineWidthBorder").getAsFloat();
					drawClassBorderWidth.put(id, bordeWidth);
				}
				// Fill Color
				int color;
				// Same lineColor-over-color priority as for areas; with neither, getColor(Street)
				// falls back to 0xffdddddd.
				if (line.has("lineColor")) {
					color = Color.parseColor(line.get("lineColor")
							.getAsString());
					drawClassLineColor.put(id, color);
				} else if (line.has("color")) {
					color = Color.parseColor(line.get("color").getAsString());
					drawClassLineColor.put(id, color);
				}
				if (line.has("signatureColor")) {
					color = Color.parseColor(line.get("signatureColor")
							.getAsString());
					drawClassLineSignaturecolor.put(id, color);
				}
				// The border colour defaults to opaque black and is always stored for a configured
				// line.
				color = Color.parseColor("#000000");

				// Border Color


				if (line.has("borderColor")) {
					color = Color.parseColor(line.get("borderColor")
							.getAsString());
				}
				drawClassLineBorderColor.put(id, color);

				color = Color.parseColor("#000000");
				if (line.has("textColor")) {
					color = Color.parseColor(line.get("textColor").getAsString());
				}
				drawClassLineTextColor.put(id, color);

				int fontSize =10;
				if (line.has("fontSize")) {
					fontSize = line.get("fontSize").getAsInt();
				}
				drawClassLineTextSize.put(id,fontSize);

				double maxScale = 9999999;
				if (line.has("maxScaleText")) {
					maxScale = line.get("maxScaleText").getAsDouble();
				}
				drawClassLineTextMaxScale.put(id,maxScale);

				double maxScaleLine = 9999999;
				if (line.has("maxScaleBorder")) {
					maxScaleLine = line.get("maxScaleBorder").getAsDouble();
				}
				drawClassLineBorderMaxScale.put(id,maxScaleLine);
				double maxScaleLineMax = 9999999;
				if (line.has("maxScale")) {
					maxScaleLineMax = line.get("maxScale").getAsDouble();
				}
				drawClassLineMaxScale.put(id,maxScaleLineMax);

				double minScaleLine= 0;
				if (line.has("minScale")) {
					minScaleLine = line.get("minScale").getAsDouble();
				}
				drawClassLineMinScale.put(id,minScaleLine);


				// Always stored for a configured line, 0 when dashOnSolid is absent.
				float dashOnSolid= 0f;
				if (line.has("dashOnSolid")) {
					dashOnSolid = line.get("dashOnSolid").getAsFloat();
				}
				drawClassDashOnSolidValues.put(id,(Float) dashOnSolid);

				
				// The dash array needs at least two numbers, dash then gap, and any further
				// elements are ignored. The same pair becomes a DashPathEffect with phase 5 for
				// getEffect and a GISDash for getDash.
				if (line.has("dash")) {
					JsonArray array = line.get("dash").getAsJsonArray();
					float dash0 = array.get(0).getAsFloat();
					float dash1 = array.get(1).getAsFloat();
					DashPathEffect path = new DashPathEffect(new float[] {
							dash0, dash1 }, 5);
					drawClassLineEffect.put(id, path);
					GISDash dash= new GISDash(dash0, dash1);
					drawClassLineGISDashValues.put(id, dash);
				}
				// Indoor line ids are collected the same way as area ids, into
				// drawClassLineIsIndoor and a colon-joined string.
				if (checkIndoor(line.get("isIndoor"))) {
					drawClassLineIsIndoor.add("" + i);
					if (drawClassIDsIndoorLines.length() > 0)
						drawClassIDsIndoorLines += ":";
					drawClassIDsIndoorLines += i;
				}
			}
		}

		// Point classes use the same 0 to 120 probing. Widths, fill, signature and border colours,
		// and the indoor flag go into the point maps and lists.
		JsonObject pointStyles = obj.getAsJsonObject("pointStyles");
		for (int i = 0; i <= 120; i++) {
			JsonObject line = pointStyles.getAsJsonObject("" + i);
			if (line != null) {
				String id = "" + i;
				float width;
				// Unlike line classes, lineWidth is optional here; without it, getWidth(GISPoint)
				// returns 1.
				if (line.has("lineWidth")) {
					width = line.get("lineWidth").getAsInt();
					drawClassPointLineWidth.put(id, width);
				}
				float bordeWidth;
				if (line.has("lineWidthBorder")) {
					bordeWidth = line.get("lineWidthBorder").getAsFloat();
					drawClassPointLineBorderWidth.put(id, bordeWidth);
				}
				// Fill Color
				int color;
				// Without lineColor or color, getColor(GISPoint) falls back to 0xffdddddd.
				if (line.has("lineColor")) {
					color = Color.parseColor(line.get("lineColor")
							.getAsString());
					drawClassPointColor.put(id, color);
				} else if (line.has("color")) {
					color = Color.parseColor(line.get("color").getAsString());
					drawClassPointColor.put(id, color);
				}
				if (line.has("signatureColor")) {
					color = Color.parseColor(line.get("signatureColor")
							.getAsString());
					drawClassPointSignatureColor.put(id, color);
				}
				color = Color.parseColor("#000000");

				// Border Color


				if (line.has("borderColor")) {
					color = Color.parseColor(line.get("borderColor")
							.getAsString());
				}
				drawClassPointBorderColor.put(id, color);

				color = Color.parseColor("#000000");
				if (line.has("textColor")) {
					color = Color.parseColor(line.get("textColor").getAsString());
				}

				int fontSize;
				if (line.has("fontSize")) {
					fontSize = line.get("fontSize").getAsInt();
				}

				double maxScale;
				if (line.has("maxScaleText")) {
					maxScale = line.get("maxScaleText").getAsDouble();
				}

				double maxScaleLine;
				if (line.has("maxScaleBorder")) {
					maxScaleLine = line.get("maxScaleBorder").getAsDouble();
				}
				double maxScaleLineMax;
				if (line.has("maxScale")) {
					maxScaleLineMax = line.get("maxScale").getAsDouble();
				}

				double minScaleLine;
				if (line.has("minScale")) {
					minScaleLine = line.get("minScale").getAsDouble();
				}
				
				// Indoor point ids are joined with ':' in ascending order, like areas and lines.
				if (checkIndoor(line.get("isIndoor"))) {
					drawClassPointIsIndoor.add("" + i);
					if (drawClassIDsIndoorPoints.length() > 0) {
						drawClassIDsIndoorPoints += ":";
						
					
					}
					drawClassIDsIndoorPoints += i;
				}
			}
		}

	}

	/**
	 * True only when the element exists and getAsBoolean yields true. An explicit JSON null
	 * arrives as JsonNull, whose getAsBoolean throws UnsupportedOperationException.
	 */
	private static boolean checkIndoor(JsonElement element) {

		return element != null && element.getAsBoolean();
	}

	/**
	 * Stores the caller's list reference, so later changes to that list change what
	 * shouldDraw(Area) accepts. Passing null lifts the restriction.
	 */
	public static void setAreaDrawClassRestrictions(
			ArrayList<String> areaDrawClassRestrictions) {
		GISHelper.areaDrawClassRestrictions = areaDrawClassRestrictions;
	}

	/**
	 * Stores the caller's list reference for shouldDraw(Street); null lifts the restriction.
	 */
	public static void setLineDrawClassRestrictions(
			ArrayList<String> lineDrawClassRestrictions) {
		GISHelper.lineDrawClassRestrictions = lineDrawClassRestrictions;
	}

	/**
	 * With null restrictions every area is drawn. A non-null list, even an empty one, allows only
	 * the classes it contains, so an empty list draws no areas.
	 */
	public static boolean shouldDraw(Area area) {
		String drawClass = area.getAttributes().get("DRAW_CLASS");

		if ((areaDrawClassRestrictions == null)
				|| (areaDrawClassRestrictions.contains(drawClass))) {
			return true;
		}
		return false;
	}

	/**
	 * Same rule as for areas, using the line restriction list.
	 */
	public static boolean shouldDraw(Street street) {
		String drawClass = street.getAttributes().get("DRAW_CLASS");

		if ((lineDrawClassRestrictions == null)
				|| (lineDrawClassRestrictions.contains(drawClass)))
			return true;
		return false;
	}

}
