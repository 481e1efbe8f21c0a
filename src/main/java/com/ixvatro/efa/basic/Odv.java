/*
 * Holds one place used in route and departure requests, such as a stop, address, point of
 * interest, locality, trip or bare coordinate, together with its coordinates, names, platform,
 * ids, attributes and real-time details. The string in type selects how the place is compared in
 * equalsForEFA and how getParameterString encodes it as URL query parameters. Display names are
 * built by filling static, mutable name patterns, so changing those patterns changes the output of
 * every instance at once. Equality follows equalsIgnoreName, and hashCode hashes only the fields
 * that method requires to match. Distances are plain Euclidean in the coordinate units, except for
 * "MRCV" points, which are converted to WGS84 and measured by Location.
 */
package com.ixvatro.efa.basic;

import android.graphics.Bitmap;
import android.location.Location;
import android.util.Log;

import com.ixvatro.efa.util.coords.transformation.Coordinate;
import com.ixvatro.efa.util.coords.transformation.CoordinateTransformer;

import java.io.Serializable;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class Odv implements Serializable {

	/**
	 * Non-static inner class, so an instance needs an enclosing Odv (odv.new
	 * VehicleSharingStation()), and serializing it also serializes that Odv. The three count maps
	 * stay null until assigned; only vehicles starts as an empty list.
	 */
	public class VehicleSharingStation implements Serializable {
		public static final String BIKE = "bike";
		public static final String CAR = "car";
		public static final String EBIKE = "eBike";
		public static final String COMBINED = "combined";
		public String address = null;
		public HashMap<String, Integer> emptySlots;
		public HashMap<String, Integer> freeVehicles;
		public HashMap<String, Integer> totalSlots;
		public String stationNumber = null;
		public List<Vehicle> vehicles = new ArrayList<>();
	}

	public class Vehicle implements Serializable {
		public String address = null;
		public String categoryId;
		public String categoryName;
		/**
		 * charge, capacity and fuelLevel start at -1 until set, so a reading of 0 stays distinct
		 * from a value that was never filled in.
		 */
		public int charge = -1;
		public int capacity = -1;
		public String deepLink;
		public String engineType;
		public String exteriorState;
		public String gearshiftType;
		public String id;
		public String interiorState;
		public String phoneNumber = null;
		public String plate = null;
		public String position = null;
		public int fuelLevel = -1;
		public String vehicleClass;
		public String vehicleType;
	}

	/**
	 * Times start at -1 and the area and platform start as empty strings, while globalId and
	 * pointGlobalId start as null. A non-null globalId makes getParameterString address a stop by
	 * that id. copy() transfers every field here except pointGlobalId.
	 */
	public class AdditionalStopInformation implements Serializable {
		public String area = "";
		public long arrivalPlannedTime = -1;
		public long arrivalRealTime = -1;
		public long departurePlannedTime = -1;
		public long departureRealTime = -1;
		public String divaPlatform = "";
		public String globalId = null;
		public String pointGlobalId = null;
	}

	/**
	 * realTimeInfo starts as null and is created on demand by setRealTimeDescription; the
	 * real-time getters check for a null container at each level.
	 */
	public class CoordInfoDetails implements Serializable {
		public RealTimeInfo realTimeInfo;
		public VehicleSharingStation station = null;
		public Vehicle vehicle = null;
		public String operatingAreaID = "";
		public String providerID = "";
		public String type = "";
	}

	public class RealTimeInfo implements Serializable {
		public String realTimeDescription;
		public int freePlaces = -1;
		public int occupiedPlaces = -1;
		public int occupiedTrend = -1;
		public int occupiedLevel = -1;
	}

	/**
	 * Not final, so changing it affects only Odvs created afterwards through the no-argument or
	 * coordinate constructors. distanceToMRCV writes the same string directly as its conversion
	 * target.
	 */
	public static String DEFAULT_MAP_TYPE = "WGS84[DD.ddddd]";
	/**
	 * Tag values are stored with addTag and checked with hasTag; copy() and copyPropertiesOf carry
	 * them over.
	 */
	public static final String TAG_CONTEXT_MENU_PIVOT = "TAG_CONTEXT_MENU_PIVOT";
	public static final String TAG_DISRUPTION = "TAG_DISRUPTION";
	public static final String TAG_INTERCHANGE_POINT = "TAG_INTERCHANGE_POINT";
	public static final String TAG_DONT_SAVE_IN_PROFILE = "DONT_SAVE_IN_PROFILE";
	public static final String TAG_ORIGIN = "TAG_ORIGIN";
	public static final String TAG_DESTINATION = "TAG_DESTINATION";
	public static final String TAG_VIA = "TAG_VIA";
	public static final String TAG_PARKING = "TAG_PARKING";
	public static final String TAG_VEHICLE_SHARING = "TAG_VEHICLE_SHARING";
	public static String ENCODING = "ISO_8859_1";
	public static String TYPE_HEADER = "header";
	/**
	 * Type strings are compared with equals() in equalsForEFA, getParameterString and isStop. The
	 * default type "coord" is the same string as TYPE_ODV_COORD.
	 */
	public static final String TYPE_ODV_ADDRESS = "address";
	public static final String TYPE_ODV_COORD = "coord";
	public static final String TYPE_ODV_STOP = "stop";
	public static final String TYPE_ODV_POI = "poi";
	public static final String TYPE_ODV_POI_AREA = "poi_area";
	public static final String TYPE_ODV_POI_POINT = "poi_point";
	public static final String TYPE_ODV_CONTACT = "contact";
	public static final String TYPE_ODV_BUS_POINT = "bus_point";
	public static final String TYPE_ODV_POSTCODE = "postcode";
	public static final String TYPE_ODV_CROSSING = "crossing";
	public static final String TYPE_ODV_STREET = "street";
	public static final String TYPE_ODV_LOCATION = "loc";
	public static final String TYPE_ODV_LOCATOR = "locator";
	public static final String TYPE_ODV_TRIP = "trip";
	public static final String TYPE_ODV_ANY = "any";
	public static final String TYPE_ODV_ANY_POI = "any_poi";
	public static final String TYPE_ODV_ANY_STOP = "any_stop";
	public static final String TYPE_ODV_CURRENT_POSITION = "current_position";
	public static final String TYPE_ODV_BUILDINGNAME = "buildingname";
	public static final String TYPE_ODV_SINGLEHOUSE = "singlehouse";
	/**
	 * Placeholders filled by getFullName. With name "Central Station", place "Springfield" and
	 * platform "3", this gives "Central Station, Springfield 3". All these pattern fields are
	 * static and mutable.
	 */
	public static String FULL_NAME_PATTERN = "<name><separator><place><platformseparator><platform>";
	public static String FULL_NAME_PATTERN_WITHOUT_PLATFORM = "<name><separator><place>";
	public static String FULL_NAME_PLATFORM_SEPARATOR = " ";
	public static String FULL_NAME_SEPARATOR = ", ";
	/**
	 * When true, getParameterString skips its global-id or stateless-id branch and falls through
	 * to the type-based encoding.
	 */
	public static boolean IGNORE_GLOBAL_ID = false;
	public static boolean IGNORE_STATELESS_ID = false;

	/**
	 * The float literal -1F is widened to the double -1.0.
	 */
	private double accuracy = -1F;
	private String additionalName = null;
	private AdditionalStopInformation additionalStopInformation = new AdditionalStopInformation();
	private final HashMap<String, String> attributes = new HashMap<String, String>();
	private final ArrayList<Integer> availableMots = new ArrayList<Integer>();
	private final ArrayList<Integer> availableMotsOfAssignedStops = new ArrayList<Integer>();
	private CoordInfoDetails coordInfoDetails = null;
	/**
	 * -1 marks an unset coordinate; hasValidCoordinates rejects both -1 and 0 on either axis.
	 */
	protected double coordX = -1;
	protected double parentCoordX = -1;
	protected double coordY = -1;
	protected double parentCoordY = -1;
	private String description = null;
	private String area = null;
	private String divaPlatform = null;
	private PushProperty pushProperty;
	private String foreignKey = null;
	/**
	 * Transient, so a deserialized Odv has a null icon. copy() shares the same Bitmap reference.
	 */
	private transient Bitmap icon = null;
	private String id = "";
	private final ArrayList<TurnInstruction> indoorInstruction = new ArrayList<TurnInstruction>();
	private boolean isVisible = true;
	private int level = 0;
	private List<Link> links = new ArrayList<Link>();
	private int majorMot = -1;
	private String mapName = null;
	private int matchQuality = 0; // Qualität des Matches
	private String name = null;
	private int omc = -1;
	private int placeID = -1;
	private String placeName = null;
	private long plannedTime = -1L;
	private String platformString = null;
	private int poolIndex = -1;
	private long realTime = -1L;
	/**
	 * Kept as a string; the int overload of setRoutedDistanceToOrigin converts with
	 * String.valueOf.
	 */
	private String routedDistanceToOrigin = "0";
	private ArrayList<Line> servingLines = new ArrayList<Line>();
	private String statelessID = null;
	private final ArrayList<String> tags = new ArrayList<>();
	private ArrayList<String> tariffZones = new ArrayList<>();
	/**
	 * With this default, getParameterString encodes a fresh Odv through its final coordinate
	 * branch.
	 */
	private String type = "coord";
	private boolean isMonitored = false;

	public Odv() {
		this.mapName = Odv.DEFAULT_MAP_TYPE;
	}

	public Odv(double coordX, double coordY) {
		mapName = Odv.DEFAULT_MAP_TYPE;
		setCoords(coordX, coordY);
	}

	/**
	 * Unlike the other constructors, mapName is taken as given and may be null. distanceTo and
	 * distanceToDecimal call equals on this side's map name, so it must be non-null there.
	 */
	public Odv(String mapName) {
		this.mapName = mapName;
	}

	/**
	 * An existing value under the same name is overwritten.
	 */
	public void addAttribute(String name, String value) {
		attributes.put(name, value);
	}

	/**
	 * Duplicates are kept here; getAvailableMots() removes them when it merges both lists.
	 */
	public void addAvailableMot(int mot) {
		availableMots.add(mot);
	}

	public void addAvailableMotOfAssignedStop(int mot) {
		availableMotsOfAssignedStops.add(mot);
	}

	public void addServingLine(Line line) {
		servingLines.add(line);
	}

	public void addTag(String tag) {
		tags.add(tag);
	}

	public void addTariffZone(String tariffZone) {
		tariffZones.add(tariffZone);
	}

	/**
	 * Clones the properties of this odv
	 */
	public Odv copy() {
		Odv odv = new Odv();
		odv.additionalName = this.additionalName;
		odv.additionalStopInformation.globalId = this.additionalStopInformation.globalId;
		odv.additionalStopInformation.departurePlannedTime = this.additionalStopInformation.departurePlannedTime;
		odv.additionalStopInformation.arrivalPlannedTime = this.additionalStopInformation.arrivalPlannedTime;
		odv.additionalStopInformation.arrivalRealTime = this.additionalStopInformation.arrivalRealTime;
		odv.additionalStopInformation.departureRealTime = this.additionalStopInformation.departureRealTime;
		odv.additionalStopInformation.area = this.additionalStopInformation.area;
		odv.additionalStopInformation.divaPlatform = this.additionalStopInformation.divaPlatform;
		odv.area = this.area;
		odv.attributes.putAll(this.getAttributes());
		odv.availableMots.addAll(this.availableMots);
		odv.availableMotsOfAssignedStops.addAll(this.availableMotsOfAssignedStops);
		odv.coordX = this.coordX;
		odv.coordY = this.coordY;
		odv.parentCoordX = this.parentCoordX;
		odv.parentCoordY = this.parentCoordY;
		odv.divaPlatform = this.divaPlatform;
		odv.level = this.level;
		odv.description = this.description;
		odv.icon = this.icon;
		odv.id = this.id;
		odv.indoorInstruction.addAll(this.indoorInstruction);
		odv.isVisible = this.isVisible;
		odv.getLinks().addAll(this.getLinks());
		odv.majorMot = this.majorMot;
		odv.mapName = this.mapName;
		odv.matchQuality = this.matchQuality;
		odv.name = this.name;
		odv.omc = this.omc;
		odv.placeID = this.placeID;
		odv.placeName = this.placeName;
		odv.poolIndex = this.poolIndex;
		odv.plannedTime = this.plannedTime;
		odv.platformString = this.platformString;
		odv.realTime = this.realTime;
		odv.statelessID = this.statelessID;
		odv.servingLines.addAll(this.servingLines);
		odv.tags.addAll(this.tags);
		odv.type = this.type;
		return odv;
	}

	/**
	 * attributes, indoorInstruction and tags are cleared before refilling, but links are appended
	 * to the existing list. Unlike copy(), this leaves additionalStopInformation, area,
	 * divaPlatform, platformString, servingLines and both mot lists unchanged.
	 */
	public void copyPropertiesOf(Odv odv) {
		this.additionalName = odv.additionalName;
		this.attributes.clear();
		this.attributes.putAll(odv.getAttributes());
		this.coordX = odv.coordX;
		this.coordY = odv.coordY;
		this.parentCoordX = odv.parentCoordX;
		this.parentCoordY = odv.parentCoordY;
		this.level = odv.level;
		this.description = odv.description;
		this.icon = odv.icon;
		this.id = odv.id;
		this.indoorInstruction.clear();
		this.indoorInstruction.addAll(odv.indoorInstruction);
		this.isVisible = odv.isVisible;
		this.getLinks().addAll(odv.getLinks());
		this.majorMot = odv.majorMot;
		this.mapName = odv.mapName;
		this.matchQuality = odv.matchQuality;
		this.name = odv.name;
		this.omc = odv.omc;
		this.placeID = odv.placeID;
		this.placeName = odv.placeName;
		this.poolIndex = odv.poolIndex;
		this.plannedTime = odv.plannedTime;
		this.realTime = odv.realTime;
		this.statelessID = odv.statelessID;
		this.tags.clear();
		this.tags.addAll(odv.tags);
		this.type = odv.type;
	}

	/**
	 * Does no map-name or validity check and truncates toward zero. Measured from (0,0), the point
	 * (3,4) gives dx=3 and dy=4, so sqrt(25) = 5.
	 */
	public int distanceTo(double x, double y) {
		double dx = getCoordX() - x;
		double dy = getCoordY() - y;
		return (int)Math.sqrt(dx*dx+dy*dy);
	}

	/**
	 * Returns the distance between this odv and the passed odv
	 *
	 * @return -1 if the map names differ or any coordinate isn't valid
	 */
	public int distanceTo(Odv other) {
		// Map names are compared case-sensitively here, so "MRCV" against "mrcv" returns -1 before
		// the case-insensitive MRCV test is reached.
		if (!getMapName().equals(other.getMapName()))
			return -1;

		if (!hasValidCoordinates() || !other.hasValidCoordinates())
			return -1;

		if (getMapName().equalsIgnoreCase("MRCV")) // MRCV coordinates are converted to WGS84 first
			return (int)distanceToMRCV(other);
		else {
			// plain euclidean distance in units of the coordinate system
			double dx = getCoordX() - other.getCoordX();
			double dy = getCoordY() - other.getCoordY();
			// The double-to-long cast truncates the fraction, so a distance of 7.9 becomes 7.
			return (int)(long)(Math.sqrt(dx * dx + dy * dy));
		}
	}

	/**
	 * Same checks and -1 result as distanceTo(Odv), but keeps the fractional part.
	 */
	public double distanceToDecimal(Odv other) {
		if (!getMapName().equals(other.getMapName()))
			return -1;

		if (!hasValidCoordinates() || !other.hasValidCoordinates())
			return -1;

		if (getMapName().equalsIgnoreCase("MRCV")) // MRCV coordinates are converted to WGS84 first
			return distanceToMRCV(other);
		else {
			// plain euclidean distance in units of the coordinate system
			double dx = getCoordX() - other.getCoordX();
			double dy = getCoordY() - other.getCoordY();
			return Math.sqrt(dx * dx + dy * dy);
		}
	}

	/**
	 * A new transformer is built on each call. Y becomes the latitude and X the longitude, and
	 * Location.distanceTo returns the result in meters.
	 */
	private double distanceToMRCV(Odv other) {
		// converts both points to WGS84 and lets Location compute the distance
		CoordinateTransformer transformer = new CoordinateTransformer("MRCV", "WGS84[DD.ddddd]");

		Coordinate thisConverted = transformer.transformCoordinate(new Coordinate(getCoordX(), getCoordY()));
		Coordinate otherConverted = transformer.transformCoordinate(new Coordinate(other.getCoordX(), other.getCoordY()));

		Location thisLocation = new Location("");
		thisLocation.setLatitude(thisConverted.getY());
		thisLocation.setLongitude(thisConverted.getX());

		Location otherLocation = new Location("");
		otherLocation.setLatitude(otherConverted.getY());
		otherLocation.setLongitude(otherConverted.getX());

		return thisLocation.distanceTo(otherLocation);
	}

	/**
	 * Returns the distance between this odv and the passed odv as int Array [distance / 1000,
	 * distance % 1000]
	 */
	public int[] distanceToKmAM(Odv other) {
		// 2345 becomes [2, 345]. When distanceTo reports -1, Java's truncating division gives [0,
		// -1], so check the second element to detect failure.
		int[] distanceArr = new int[2];
		int distanceTo = distanceTo(other);
		distanceArr[0] = distanceTo / 1000;
		distanceArr[1] = distanceTo % 1000;
		return distanceArr;
	}

	/**
	 * Delegates to equalsIgnoreName, so names and ids never affect hashCode. Every field hashed
	 * there is one that equalsIgnoreName requires to be equal.
	 */
	@Override
	public boolean equals(Object object) {
		if (object instanceof Odv)
			return equalsIgnoreName((Odv)object);
		else
			return false;
	}

	/**
	 * Checks run in order, and the first decisive one wins. If both sides carry a stateless id,
	 * only those ids decide. If both share a stop or POI type, only the ids decide. For addresses
	 * and streets, matching id, placeID and omc returns true; otherwise they fall through to the
	 * final coordinate test. So two addresses with different ids but identical coordinates still
	 * compare equal.
	 */
	public boolean equalsForEFA(Odv odv) {
		if (odv == null)
			return false;

		if (getStatelessID() != null && odv.getStatelessID() != null) {
			if (getStatelessID().equals(odv.getStatelessID()))
				return true;
			else
				return false;
		}

		if (getType().equals(odv.getType())) {
			if (getType().equals(Odv.TYPE_ODV_STOP) || getType().equals(Odv.TYPE_ODV_ANY_STOP) || getType().equals(Odv.TYPE_ODV_POI) || getType().equals(Odv.TYPE_ODV_ANY_POI)
					|| getType().equals(Odv.TYPE_ODV_POI_AREA) || getType().equals(Odv.TYPE_ODV_POI_POINT)) {
				if (getID().equals(odv.getID()))
					return true;
				else
					return false;
			} else if (getType().equals(Odv.TYPE_ODV_ADDRESS) || getType().equals(Odv.TYPE_ODV_STREET)) {
				if (getID().equals(odv.getID()) && getPlaceID() == odv.getPlaceID() && getOmc() == odv.getOmc())
					return true;
			} else if (getType().equals(Odv.TYPE_ODV_LOCATION)) {
				if (getCoordX() == odv.getCoordX() && getCoordY() == odv.getCoordY())
					return true;
			}
		}
		if (getCoordX() == odv.getCoordX() && getCoordY() == odv.getCoordY())
			return true;
		else
			return false;
	}

	/**
	 * Compares type, ids, coordinates, map and place; the name is ignored
	 */
	public boolean equalsIgnoreName(Odv odv) {
		if (odv == null)
			return false;

		// A null ID on either side counts as a match, and coordinates are compared with exact ==.
		// A stateless ID is checked only when both sides have one; if either side lacks it, it is
		// not compared.
		if (getType().equals(odv.getType()) && (getID() == null || odv.getID() == null || getID().equals(odv.getID())) && getCoordX() == odv.getCoordX() && getCoordY() == odv.getCoordY()
				&& getOmc() == odv.getOmc() && getPlaceID() == odv.getPlaceID() && getPoolIndex() == odv.getPoolIndex()) {
			// Map name and place name must either both be null or be equal strings. The first
			// check of each pair rejects the case where only one side is null, before equals is
			// called.
			if ((getMapName() != null && odv.getMapName() == null) || (getMapName() == null && odv.getMapName() != null))
				return false;
			if (getMapName() != null && !getMapName().equals(odv.getMapName()))
				return false;
			if ((getPlaceName() != null && odv.getPlaceName() == null) || (getPlaceName() == null && odv.getPlaceName() != null))
				return false;
			if (getPlaceName() != null && !getPlaceName().equals(odv.getPlaceName()))
				return false;
			if (getStatelessID() != null && odv.getStatelessID() != null && !getStatelessID().equals(odv.getStatelessID()))
				return false;
			return true;
		}
		return false;
	}

	public double getAccuracy() {
		return accuracy;
	}

	public String getAdditionalName() {
		return additionalName;
	}

	public AdditionalStopInformation getAdditionalStopInformation() {
		return additionalStopInformation;
	}

	public String getArea() {
		return area;
	}

	/**
	 * Returns "" only when the key is absent; a key stored with a null value yields null.
	 */
	public String getAttribute(String name) {
		if (attributes.containsKey(name))
			return attributes.get(name);
		else
			return "";
	}

	/**
	 * Returns the live map, so changes made through it alter this Odv.
	 */
	public HashMap<String, String> getAttributes() {
		return attributes;
	}

	/**
	 * Merges both lists through a HashSet, so duplicates collapse and the order is unspecified.
	 * With [3,1,3] and [1,5], the result holds 1, 3 and 5 once each.
	 */
	public ArrayList<Integer> getAvailableMots() {
		ArrayList<Integer> concatMots = new ArrayList<Integer>();
		Set<Integer> availableMotsSet = new HashSet<Integer>();
		availableMotsSet.addAll(availableMots);
		availableMotsSet.addAll(availableMotsOfAssignedStops);
		concatMots.addAll(availableMotsSet);
		return concatMots;
	}

	public PushProperty getPushProperty() {
		return pushProperty;
	}

	/**
	 * When false, returns a plain copy of availableMots that keeps duplicates and insertion order.
	 */
	public ArrayList<Integer> getAvailableMots(boolean includeAssignedStops) {
		ArrayList<Integer> concatMots = new ArrayList<Integer>();
		if (includeAssignedStops == true) {
			Set<Integer> availableMotsSet = new HashSet<Integer>();
			availableMotsSet.addAll(availableMots);
			availableMotsSet.addAll(availableMotsOfAssignedStops);
			concatMots.addAll(availableMotsSet);
		} else {
			concatMots.addAll(availableMots);
		}
		return concatMots;
	}

	public ArrayList<Integer> getAvailableMotsOfAssignedStops() {
		return availableMotsOfAssignedStops;
	}

	public CoordInfoDetails getCoordInfoDetails() {
		return coordInfoDetails;
	}


	public double getParentCoordX() {
		return parentCoordX;
	}

	public double getParentCoordY() {
		return parentCoordY;
	}

	public double getCoordX() {
		return coordX;
	}

	public double getCoordY() {
		return coordY;
	}

	public String getDescription() {
		return description;
	}

	public String getDivaPlatform() {
		return divaPlatform;
	}

	public String getForeignKey() { return foreignKey; }

	public String getFullName() {
		String tempfullNamSeparator = FULL_NAME_SEPARATOR;
		String tempfullNamePlaceSeparator = FULL_NAME_PLATFORM_SEPARATOR;
		String tempfullName = FULL_NAME_PATTERN;
		/*
		 * placeholders:
		 * <name>: this is replaced by the name of a stop, address, etc. without platform
		 * <place>: this is replaced by the placename of a stop, address, etc. if available
		 * <separator>: this is replaced by FULL_NAME_SEPARATOR, or removed if name or place is missing
		 * <platform>: this is replaced by the platform of a stop
		 * <platformseparator>: this is replaced by FULL_NAME_PLATFORM_SEPARATOR if a platform is set
		 */
		if (FULL_NAME_PATTERN.contains("<name>")) {
			// <name> uses the name without platform; an empty or missing name also clears the
			// separator, so "Springfield 3" is produced instead of ", Springfield 3".
			if (getNameWithoutPlatform() != null && getNameWithoutPlatform().length() > 0) {
				tempfullName = tempfullName.replace("<name>", this.getNameWithoutPlatform());
			} else {
				tempfullName = tempfullName.replace("<name>", "");
				tempfullNamSeparator = "";
			}
		}

		if (FULL_NAME_PATTERN.contains("<place>")) {
			// getName() includes the platform, so the substring test runs against "name platform".
			// With name "Springfield Hbf" and place "Springfield", the place is dropped and the
			// result is "Springfield Hbf 3".
			boolean nameContainsPlace = getName() == null || getPlaceName() == null || !getName().contains(getPlaceName()) ? false : true;
			// Postcode entries never show a place.
			if (!this.getType().equals(Odv.TYPE_ODV_POSTCODE) && getPlaceName() != null && getPlaceName().length() > 0 && !nameContainsPlace) {
				boolean placenameNeeded = true;
				if (this.getName() != null) {
					String[] nameSplit = this.getName().split(" ");
					for (String singleSplit : nameSplit) {
						if (singleSplit.equals(this.getPlaceName())) {
							placenameNeeded = false;
						}
					}
				}

				if (placenameNeeded)
					tempfullName = tempfullName.replace("<place>", this.getPlaceName());
				else {
					tempfullName = tempfullName.replace("<place>", "");
					tempfullNamSeparator = "";
				}
			} else {
				// the place isn't valid
				tempfullName = tempfullName.replace("<place>", "");
				tempfullNamSeparator = "";
			}
		}

		// An empty platform also removes the platform separator, so no trailing space is left.
		if (FULL_NAME_PATTERN.contains("<platform>")) {
			if (getPlatformString() != null && getPlatformString().length() > 0) {
				tempfullName = tempfullName.replace("<platform>", this.getPlatformString());
			} else {
				tempfullName = tempfullName.replace("<platform>", "");
				tempfullNamePlaceSeparator = "";
			}

		}
		// Separators are replaced last because the branches above may have blanked them.
		tempfullName = tempfullName.replace("<separator>", tempfullNamSeparator);
		tempfullName = tempfullName.replace("<platformseparator>", tempfullNamePlaceSeparator);
		return tempfullName;
	}

	public String getFullNameWithoutPlatform() {
		String tempfullNamSeparator = FULL_NAME_SEPARATOR;
		String tempfullName = FULL_NAME_PATTERN_WITHOUT_PLATFORM;
		// Whether a placeholder is filled depends on FULL_NAME_PATTERN, while the text comes from
		// FULL_NAME_PATTERN_WITHOUT_PLATFORM, so both patterns need the same <name> and <place>
		// placeholders for them to be filled.
		if (FULL_NAME_PATTERN.contains("<name>")) {
			if (this.getNameWithoutPlatform() != null && this.getNameWithoutPlatform().length() > 0) {
				tempfullName = tempfullName.replace("<name>", this.getNameWithoutPlatform());
			} else {
				tempfullName = tempfullName.replace("<name>", "");
				tempfullNamSeparator = "";
			}
		}

		if (FULL_NAME_PATTERN.contains("<place>")) {
			// Unlike getFullName, the place is checked against the name without its platform.
			// <platformseparator> is not handled here.
			if (this.getType().equals(Odv.TYPE_ODV_POSTCODE) || getPlaceName() == null || getPlaceName().length() <= 0 || (this.getNameWithoutPlatform() != null && this.getNameWithoutPlatform().contains(getPlaceName()))) {
				tempfullName = tempfullName.replace("<place>", "");
				tempfullNamSeparator = "";
			} else {
				boolean placeFound = true;
				String[] nameSplit = this.getNameWithoutPlatform() == null ? new String[0] : this.getNameWithoutPlatform().split(" ");
				for (String singleSplit : nameSplit) {
					if (singleSplit.equals(this.getPlaceName())) {
						placeFound = false;
					}
				}

				if (placeFound)
					tempfullName = tempfullName.replace("<place>", this.getPlaceName());
				else {
					tempfullName = tempfullName.replace("<place>", "");
					tempfullNamSeparator = "";
				}
			}
		}

		tempfullName = tempfullName.replace("<separator>", tempfullNamSeparator);
		return tempfullName;
	}

	public String getFullNameWithPattern(String fullName_pattern, String fullName_separator) {
		String tempfullNamSeparator = fullName_separator;
		String tempfullName = fullName_pattern;
		if (fullName_pattern.contains("<name>")) {
			if (this.getNameWithoutPlatform() != null && this.getNameWithoutPlatform().length() > 0) {
				tempfullName = tempfullName.replace("<name>", this.getNameWithoutPlatform());
			} else {
				tempfullName = tempfullName.replace("<name>", "");
				tempfullNamSeparator = "";
			}
		}

		if (fullName_pattern.contains("<place>")) {
			// The place is dropped only when it equals getName() exactly, and getName() includes
			// the platform. With name and place "Springfield" and no platform, the result is
			// "Springfield"; with platform "2", it is "Springfield, Springfield".
			if (this.getType().equals(Odv.TYPE_ODV_POSTCODE) || getPlaceName() == null || getPlaceName().length() <= 0 || getPlaceName().equals(this.getName())) {
				tempfullName = tempfullName.replace("<place>", "");
				tempfullNamSeparator = "";
			} else {
				tempfullName = tempfullName.replace("<place>", this.getPlaceName());
			}
		}

		tempfullName = tempfullName.replace("<separator>", tempfullNamSeparator);
		return tempfullName;
	}

	public Bitmap getIcon() {
		return icon;
	}

	public String getID() {
		return id;
	}

	/**
	 * Returns the live list, which copy() and copyPropertiesOf read directly.
	 */
	public ArrayList<TurnInstruction> getIndoorInstruction() {
		return indoorInstruction;
	}

	public int getLevel() {
		return level;
	}

	public List<Link> getLinks() {
		return links;
	}

	public int getMajorMot() {
		return majorMot;
	}

	public String getMapName() {
		return mapName;
	}

	public int getMatchQuality() {
		return matchQuality;
	}

	/**
	 * Java string concatenation turns a null name with platform "2" into "null 2".
	 */
	public String getName() {
		if (platformString != null)
			return name + " " + platformString;
		else
			return name;
	}

	/**
	 * Replaces any existing PushProperty with a new one.
	 */
	public void initPushProperty() {
		this.pushProperty = new PushProperty();
	}

	public String getNameWithoutPlatform() {
		return name;
	}

	public int getOmc() {
		return omc;
	}

	/**
	 * Defaults: no DIVA platform parameters, global id allowed.
	 */
	public String getParameterString(String run, String encoding) {
		return getParameterString(run, encoding, false, true);
	}

	public String getParameterString(String run, String encoding, boolean addDivaRequest) {
		return getParameterString(run, encoding, addDivaRequest, true);
	}

	/**
	 * Builds an &-joined query fragment in which every key ends in run, so several places can
	 * share one request. With run "origin", a stop with id "5000" gives
	 * "name_origin=5000&type_origin=stop". Colons are written as %3A by hand. When URLEncoder
	 * rejects the encoding name, each branch falls back to the one-argument encode, which uses the
	 * platform default charset.
	 */
	public String getParameterString(String run, String encoding, boolean addDivaRequest, boolean addGlobalID) {
		if (type == null) {
			Log.e("Odv", "Could not generate parameter string, because the type is not set!");
			return "";
		}
		StringBuffer buffer = new StringBuffer();
		// A stop's global id takes priority over every other form, unless addGlobalID is false or
		// IGNORE_GLOBAL_ID is set.
		if (addGlobalID && !Odv.IGNORE_GLOBAL_ID && (type.equals(Odv.TYPE_ODV_STOP) || type.equals(Odv.TYPE_ODV_ANY_STOP)) && additionalStopInformation.globalId != null) {
			try {
				buffer.append("name_" + run + "=" + URLEncoder.encode(additionalStopInformation.globalId, encoding));
			} catch (Exception e) {
				buffer.append("name_" + run + "=" + URLEncoder.encode(additionalStopInformation.globalId));
			}
			buffer.append("&");
			buffer.append("type_" + run + "=stop");
		} else if (!Odv.IGNORE_STATELESS_ID && statelessID != null && statelessID.length() > 0) {
			try {
				buffer.append("name_" + run + "=" + URLEncoder.encode(statelessID, encoding));
			} catch (Exception e) {
				buffer.append("name_" + run + "=" + URLEncoder.encode(statelessID));
			}
			buffer.append("&");
			buffer.append("type_" + run + "=any");
		} else if (type.equals(TYPE_ODV_ANY)) {
			try {
				buffer.append("name_" + run + "=" + URLEncoder.encode(name, encoding));
			} catch (Exception e) {
				buffer.append("name_" + run + "=" + URLEncoder.encode(name));
			}
			buffer.append("&");
			buffer.append("type_" + run + "=any");
		} else if (type.equals(TYPE_ODV_CONTACT)) {
			// Without a place name, only the type parameter is emitted.
			if (placeName != null) {
				try {
					buffer.append("name_" + run + "=" + URLEncoder.encode(placeName, encoding));
				} catch (Exception e) {
					buffer.append("name_" + run + "=" + URLEncoder.encode(placeName));
				}
				buffer.append("&");
			}
			buffer.append("type_" + run + "=any");
		} else if (type.equals(TYPE_ODV_LOCATOR)) {
			// The locator id and poolIndex are inserted unencoded.
			buffer.append("name_" + run + "=" + getID());
			buffer.append("&");
			buffer.append("type_" + run + "=locator");
			buffer.append("&");
			buffer.append("poolIndex_" + run + "=" + poolIndex);
		} else if (type.equals(TYPE_ODV_LOCATION)) {
			// With omc 12 and placeID 5, this gives "place_origin=placeID%3A12%3A5".
			buffer.append("place_" + run + "=placeID%3A" + getOmc() + "%3A" + getPlaceID());
			buffer.append("&");
			buffer.append("type_" + run + "=place");
		} else if (type.equals(Odv.TYPE_ODV_STREET)) {
			buffer.append("name_" + run + "=streetID%3A" + getID() + "%3A%3A" + getOmc());
			buffer.append("&");
			buffer.append("type_" + run + "=address");
		} else if (type.equals(Odv.TYPE_ODV_STOP) || type.equals(Odv.TYPE_ODV_ANY_STOP)) {
			buffer.append("name_" + run + "=" + getID());
			buffer.append("&");
			buffer.append("type_" + run + "=stop");
			// Adds the platform key and area as given, including "null" when either is unset.
			if (addDivaRequest) {
				buffer.append("&plSpec_" + run + "=1");
				buffer.append("&nameKey_" + run + "=" + this.getDivaPlatform());
				buffer.append("&nameArea_" + run + "=" + this.getArea());
			}
		} else if (type.equals(Odv.TYPE_ODV_BUS_POINT)) {
			buffer.append("name_" + run + "=" + getID());
			buffer.append("&");
			buffer.append("type_" + run + "=stop");
		} else if ((type.equals(Odv.TYPE_ODV_POI) || type.equals(Odv.TYPE_ODV_ANY_POI)) && omc != -1) {
			buffer.append("name_" + run + "=" + getID());
			buffer.append("&");
			buffer.append("type_" + run + "=poiID");
			buffer.append("&");
			buffer.append("placeInfo_" + run + "=" + omc + "%3A" + placeID);
		} else if (type.equals(Odv.TYPE_ODV_CROSSING) || type.equals(Odv.TYPE_ODV_POSTCODE)) {
			// Coordinates use Java's double formatting, such as "10.5" or "3509000.0", and mapName
			// is not encoded; only the name is.
			buffer.append("name_" + run + "=coord%3A" + getCoordX() + "%3A" + getCoordY() + "%3A" + mapName + "%3A");
			try {
				buffer.append(URLEncoder.encode(name, encoding));
			} catch (Exception e) {
				buffer.append(URLEncoder.encode(name));
			}
			buffer.append("&");
			buffer.append("type_" + run + "=any");
		} else if (type.equals(Odv.TYPE_ODV_ADDRESS) || type.equals(Odv.TYPE_ODV_BUILDINGNAME) || type.equals(Odv.TYPE_ODV_SINGLEHOUSE)) {
			buffer.append("name_" + run + "=coord%3A" + getCoordX() + "%3A" + getCoordY() + "%3A" + mapName + "%3A");
			try {
				// The STRNAME_ prefix added here is the one setName strips, so a name read back
				// from such an id round-trips.
				buffer.append(URLEncoder.encode("STRNAME_" + name, encoding));
			} catch (Exception e) {
				buffer.append(URLEncoder.encode("STRNAME_" + name));
			}
			buffer.append("&");
			buffer.append("type_" + run + "=any");
		} else if (type.equals(TYPE_ODV_TRIP)) {
			try {
				// The id built by setAsTrip, "server:short", is encoded, so its colon becomes %3A.
				buffer.append("name_" + run + "=" + URLEncoder.encode(id, encoding));
			} catch (Exception e) {
				buffer.append("name_" + run + "=" + URLEncoder.encode(id));
			}
			buffer.append("&type_" + run + "=trip");
		} else {
			// Coordinates (10.5, 20.25) on map "WGS84[DD.ddddd]" with run "dm" give
			// "name_dm=coord%3A10.5%3A20.25%3AWGS84[DD.ddddd]%3A&type_dm=any".
			buffer.append("name_" + run + "=coord%3A" + getCoordX() + "%3A" + getCoordY() + "%3A" + mapName + "%3A");
			buffer.append("&");
			buffer.append("type_" + run + "=any");
		}
		// Level 0 is treated as the default and adds no niveau parameter.
		if (level != 0)
			buffer.append("&niveau_" + run + "=" + level);
		return buffer.toString();
	}

	public int getPlaceID() {
		return placeID;
	}

	public String getPlaceName() {
		return placeName;
	}

	public long getPlannedTime() {
		return plannedTime;
	}

	public String getPlatformString() {
		return platformString;
	}

	public int getPoolIndex() {
		return poolIndex;
	}

	public long getRealTime() {
		return realTime;
	}

	public String getRoutedDistanceToOrigin() {
		return routedDistanceToOrigin;
	}

	public ArrayList<Line> getServingLines() {
		return servingLines;
	}

	public String getStatelessID() {
		return statelessID;
	}

	public ArrayList<String> getTags() {
		return tags;
	}

	public ArrayList<String> getTariffZones() {
		return tariffZones;
	}

	public String getType() {
		return type;
	}
	
	public boolean isMonitored() {
		return isMonitored;
	}

	public boolean hasRealTimeDescription() {
		if (coordInfoDetails == null)
			return false;
		if (coordInfoDetails.realTimeInfo == null)
			return false;
		// True only when both containers exist and the description is non-empty.
		return coordInfoDetails.realTimeInfo.realTimeDescription != null && !coordInfoDetails.realTimeInfo.realTimeDescription.isEmpty() ? true : false;
	}

	/**
	 * Returns "" when a container is missing, but returns null when realTimeInfo exists with no
	 * description.
	 */
	public String getRealTimeDescription() {
		if (coordInfoDetails == null)
			return "";
		if (coordInfoDetails.realTimeInfo == null)
			return "";
		return coordInfoDetails.realTimeInfo.realTimeDescription;
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		long temp;
		temp = Double.doubleToLongBits(coordX);
		// Folds each double's 64 bits into an int by XORing its high and low halves, then combines
		// the fields with multiplier 31.
		result = prime * result + (int)(temp ^ (temp >>> 32));
		temp = Double.doubleToLongBits(coordY);
		result = prime * result + (int)(temp ^ (temp >>> 32));
		result = prime * result + ((mapName == null) ? 0 : mapName.hashCode());
		result = prime * result + omc;
		result = prime * result + placeID;
		result = prime * result + ((placeName == null) ? 0 : placeName.hashCode());
		result = prime * result + poolIndex;
		result = prime * result + ((type == null) ? 0 : type.hashCode());
		return result;
	}

	public boolean hasLinkOfType(String linkType) {
		for (Link l : links) {
			// The link type is matched case-insensitively.
			if (l.getType().equalsIgnoreCase(linkType))
				return true;
		}
		return false;
	}

	public boolean hasTag(String tag) {
		return tags.contains(tag);
	}

	public boolean hasValidCoordinates() {
		// A point with either coordinate exactly 0 or -1 counts as invalid, so (0, 51.5) returns
		// false.
		return getCoordX() != -1 && getCoordY() != -1 && getCoordX() != 0 && getCoordY() != 0;
	}

	public boolean isVisible() {
		return isVisible;
	}

	public boolean isStop() {
		// Bus points count as stops here; POIs do not.
		return type.equals(TYPE_ODV_ANY_STOP) || type.equals(TYPE_ODV_STOP) || type.equals(TYPE_ODV_BUS_POINT);
	}

	public void setAccuracy(double accuracy) {
		this.accuracy = accuracy;
	}

	public void setAdditionalName(String additionalName) {
		this.additionalName = additionalName;
	}

	public void setAdditionalStopInformation(AdditionalStopInformation additionalStopInformation) {
		this.additionalStopInformation = additionalStopInformation;
	}

	public void setArea(String area) {
		this.area = area;
	}

	/**
	 * The setAs* methods assign name directly, so unlike setName they do not strip "STRNAME_".
	 */
	public void setAsLocation(String name, int omc, int placeID) {
		type = Odv.TYPE_ODV_LOCATION;
		this.name = name;
		this.omc = omc;
		this.placeID = placeID;
	}

	/**
	 * The preselected value becomes the id, which the locator branch of getParameterString emits
	 * with poolIndex.
	 */
	public void setAsLocator(String address, String preselected, int poolIndex) {
		type = Odv.TYPE_ODV_LOCATOR;
		name = address;
		id = preselected;
		this.poolIndex = poolIndex;
	}

	/**
	 * requestID is stored as omc, so getParameterString uses the POI form only when requestID is
	 * not -1.
	 */
	public void setAsPoi(String name, String poiID, int requestID, int placeID) {
		type = Odv.TYPE_ODV_POI;
		this.name = name;
		id = poiID;
		omc = requestID;
		this.placeID = placeID;
	}

	public void setAsStop(String name, String id) {
		type = Odv.TYPE_ODV_STOP;
		this.name = name;
		this.id = id;
	}

	/**
	 * Sets only type and id; name and coordinates keep their previous values.
	 */
	public void setAsTrip(String serverID, String shortTripID) {
		type = TYPE_ODV_TRIP;
		this.id = serverID + ":" + shortTripID;
	}

	public void setCoordInfoDetails(CoordInfoDetails coordInfoDetails) {
		this.coordInfoDetails = coordInfoDetails;
	}

	public void setPushProperty(PushProperty pushProp) {
		this.pushProperty = pushProp;
	}

	public void setCoords(double coordX, double coordY) {
		this.coordX = coordX;
		this.coordY = coordY;
	}

	public void setCoordX(double coordX) {
		this.coordX = coordX;
	}

	public void setCoordY(double coordY) {
		this.coordY = coordY;
	}


	public void setParentCoords(double coordX, double coordY) {
		this.parentCoordX = coordX;
		this.parentCoordY = coordY;
	}

	public void setParentCoordX(double parentCoordX) {
		this.parentCoordX = parentCoordX;
	}

	public void setParentCoordY(double parentCoordY) {
		this.parentCoordY = parentCoordY;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public void setDivaPlatform(String divaPlatform) {
		this.divaPlatform = divaPlatform;
	}

	public void setForeignKey(String foreignKey) {
		this.foreignKey = foreignKey;
	}

	public void setIcon(Bitmap image) {
		this.icon = image;
	}

	public void setID(String id) {
		this.id = id;
	}

	public void setLevel(int level) {
		this.level = level;
	}

	/**
	 * Stores the caller's list itself, so copyPropertiesOf on this Odv and copy() of another Odv
	 * built from it add links to that same list.
	 */
	public void setLinks(List<Link> links) {
		this.links = links;
	}

	public void setMajorMot(int majorMot) {
		this.majorMot = majorMot;
	}

	public void setMapName(String mapName) {
		this.mapName = mapName;
	}

	public void setMatchQuality(int matchQuality) {
		this.matchQuality = matchQuality;
	}

	public void setName(String name) {
		if (name == null)
			this.name = null;
		else
			this.name = name.replaceAll("STRNAME_", "");
	}

	public void setOmc(int omc) {
		this.omc = omc;
	}

	public void setPlaceID(int placeID) {
		this.placeID = placeID;
	}

	public void setPlaceName(String placeName) {
		this.placeName = placeName;
	}

	public void setPlannedTime(long plannedTime) {
		this.plannedTime = plannedTime;
	}

	public void setPlatformString(String platformString) {
		this.platformString = platformString;
	}

	public void setPoolIndex(int poolIndex) {
		this.poolIndex = poolIndex;
	}

	public void setRealTime(long realTime) {
		this.realTime = realTime;
	}

	public void setRoutedDistanceToOrigin(int distance) {
		this.routedDistanceToOrigin = String.valueOf(distance);
	}

	public void setRoutedDistanceToOrigin(String distance) {
		this.routedDistanceToOrigin = distance;
	}

	public void setServingLines(ArrayList<Line> lines) {
		// A shallow clone: later changes to the caller's list do not reach this Odv, but the Line
		// objects are shared.
		servingLines = (ArrayList<Line>)lines.clone();
	}

	public void setStatelessID(String statelessID) {
		this.statelessID = statelessID;
	}

	public void setType(String type) {
		this.type = type;
	}

	public void setTariffZones(ArrayList<String> zones) {
		// Stores the caller's list itself, unlike setServingLines.
		tariffZones = zones;
	}

	public void setVisible(boolean visible) {
		this.isVisible = visible;
	}
	
	public void setMonitored(boolean monitored) {
		this.isMonitored = monitored;
	}

	public void setRealTimeDescription(String realTimeDescription) {
		// Creates the missing containers first, so the description always has somewhere to go; the
		// inner classes are built with this Odv as their enclosing instance.
		if (coordInfoDetails == null)
			coordInfoDetails = new CoordInfoDetails();
		if (coordInfoDetails.realTimeInfo == null)
			coordInfoDetails.realTimeInfo = new RealTimeInfo();
		coordInfoDetails.realTimeInfo.realTimeDescription = realTimeDescription;
	}

	@Override
	public String toString() {
		// A null name prints as 'null'.
		return "\'" + name + "\' (" + type + ":" + id + ") at " + coordX + "," + coordY;
	}

	public boolean descriptionIsInteractive() {
		return false;
	}
}
