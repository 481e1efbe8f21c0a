/*
 * Builds transport-location results from a streamed SAX coordinate-search response, one Odv per
 * "pi" element, appending each to a caller-owned list as it completes. startElement extends a
 * slash-joined path of local element names, clears the collected text and creates the nested
 * holder objects (details, station, real-time info, vehicle). endElement matches the path to copy
 * the collected text into the open objects, then removes the last path segment. When a "pi"
 * closes, fillOdvInformation derives the name, description and icon from its type and attributes,
 * and both listeners are told. abort() turns every later callback into a no-op.
 */
package com.ixvatro.efa.http.coord;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.Log;

import com.ixvatro.common.R;
import com.ixvatro.common.http.LiveUpdateListener;
import com.ixvatro.common.i18n.I18n;
import com.ixvatro.common.util.AppConfig;
import com.ixvatro.common.util.ImageHelper;
import com.ixvatro.efa.basic.Odv;
import com.ixvatro.efa.http.EfaResponseHandler;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public class CoordResponseHandler extends EfaResponseHandler {
	
	/**
	 * Used to load string resources and POI bitmaps while descriptions and icons are derived.
	 */
	protected final Context context;
	
	/**
	 * Shared with the caller: cleared when a document starts and appended to each time a "pi"
	 * element closes, so it fills up while parsing runs.
	 */
	private final ArrayList<Odv> possibleMatches;
	/**
	 * Notified with this handler itself after each new match, unlike liveListener, which receives
	 * the match.
	 */
	private final LiveUpdateListener listener;
	
	/**
	 * Once cleared by abort(), every SAX callback returns at once, so the list keeps only the
	 * matches added before the abort.
	 */
	private boolean active = true;
	
	/**
	 * Created when a "pi" starts and not cleared when it ends; a null value means no "pi" has been
	 * seen yet.
	 */
	protected Odv currentOdv;
	/**
	 * Reset at every element start, so on an element's end it holds only the text that arrived
	 * since the most recent start tag.
	 */
	private String innerText;
	/**
	 * Receives each finished Odv; it can only be set through the protected setter.
	 */
	private LiveUpdateListener liveListener = null;
	/**
	 * Read from the request section, which comes before the results, then copied onto each Odv
	 * when its coordinates are parsed.
	 */
	private String mapName = null;
	/**
	 * Absolute path of the open element, for example "/efa/ci/pis/pi/c"; grown in startElement and
	 * shortened in endElement, so both must run for every element.
	 */
	private String xPath = "";
	/**
	 * Name from the latest "attr/n", consumed by the following "attr/v" as the attribute key.
	 */
	private String currentAttribute;
	private Odv.CoordInfoDetails currentCoordInfoDetails;
	private Odv.VehicleSharingStation currentVehicleSharingStation;
	private Odv.RealTimeInfo currentRealTimeInfo;
	/**
	 * Slot group opened most recently ("car", "bike", "eBike" or "combined"); used as the map key
	 * for the slot counts.
	 */
	private String currentSlotType;
	private Odv.Vehicle currentVehicle;
	
	public CoordResponseHandler(ArrayList<Odv> possibleMatches, LiveUpdateListener listener, Context context) {
		this.possibleMatches = possibleMatches;
		this.listener = listener;
		this.context = context;
	}

	/**
	 * Stops processing: later callbacks return without touching the path, the open objects or the
	 * list.
	 */
	public void abort() {
		this.active = false;
	}
	
	@Override
	public void characters(char[] ch, int start, int length) throws SAXException {
		if (!active) { return ; }
		
		super.characters(ch, start, length);
		// Appended rather than assigned because a SAX parser may split one text node across
		// several characters() calls.
		this.innerText += new String(ch, start, length);
	}
	
	@Override
	public void endDocument() throws SAXException {
		if (!active) { return ; }
		
		Log.d("Xml Parsing", "Finished Xml parsing for COORD");
		super.endDocument();
	}
	
	@Override
	public void endElement(String namespaceURI, String localName, String qName) throws SAXException {
		if (!active) { return ; }
		
		super.endElement(namespaceURI, localName, qName);
		// The map name is taken before any "pi" exists, so this branch must come ahead of the null
		// check below.
		if (xPath.equals("/efa/ci/request/c/mapName")) {
			this.mapName = this.innerText;
		} else {
			// Before the first "pi" there is no object to fill, so only the path is shortened and
			// the rest is skipped.
			if (currentOdv == null) { 
				StringBuilder builder = new StringBuilder(xPath);
				builder.delete(xPath.lastIndexOf("/"), xPath.length());
				xPath = builder.toString();
				return ; 
			}
			if (xPath.equals("/efa/ci/pis/pi/de")) {
				if (this.innerText != null) {
					// Swaps a placeholder token in the display name for "(x)"; a null text is
					// passed through unchanged.
					this.innerText = this.innerText.replaceAll("\\$XINT\\$", "(x)");
				}
				currentOdv.setName(this.innerText);
			} else if (xPath.equals("/efa/ci/pis/pi/ty")) {
				currentOdv.setType(this.innerText.toLowerCase());
			} else if (xPath.equals("/efa/ci/pis/pi/id")) {
				// Pipe-separated ids carry extra stop data: "123|A|2" sets ID "123", area "A" and
				// platform "2", while "123|A" sets only the ID.
				if (this.innerText.contains("|")) {
					String[] values = this.innerText.split("\\|");
					currentOdv.setID(values[0]);
					if (values.length > 2) {
						currentOdv.getAdditionalStopInformation().area = values[1];
						currentOdv.getAdditionalStopInformation().divaPlatform = values[2];
					}
				} else {
					currentOdv.setID(this.innerText);
				}
			} else if (xPath.equals("/efa/ci/pis/pi/stateless")) {
				currentOdv.setStatelessID(this.innerText);
			} else if (xPath.equals("/efa/ci/pis/pi/locality")) {
				currentOdv.setPlaceName(this.innerText);
			} else if (xPath.equals("/efa/ci/pis/pi/omc")) {
				currentOdv.setPlaceID(Integer.parseInt(this.innerText));
			} else if (xPath.equals("/efa/ci/pis/pi/c")) {
				// Text is "x,y" with longitude first: "9.18,48.78" gives lon 9.18 and lat 48.78.
				String[] coords = this.innerText.split(",");
				double lon = Double.parseDouble(coords[0]);
				double lat = Double.parseDouble(coords[1]);
				currentOdv.setCoords(lon, lat);
				currentOdv.setMapName(this.mapName);
			} else if (xPath.equals("/efa/ci/pis/pi/attrs/attr/n")) {
				currentAttribute = this.innerText;
			} else if (xPath.equals("/efa/ci/pis/pi/attrs/attr/v")) {
				// Repeated POI_HIERARCHY_KEY values are chained: the first, "A", goes through the
				// last branch, and a second, "B", makes the stored value "A-.-B", which
				// fillOdvInformation splits again.
				if (currentAttribute.equalsIgnoreCase("POI_HIERARCHY_KEY") && currentOdv.getAttributes() != null && currentOdv.getAttributes().containsKey(currentAttribute)) {
					String key = currentOdv.getAttributes().get(currentAttribute) + "-.-" + this.innerText;
					currentOdv.getAttributes().put(currentAttribute, key);
				} else if (currentAttribute.equalsIgnoreCase("STOP_POINT_REFERED_NAME") && currentOdv.getAttributes() != null && !currentOdv.getAttributes().containsKey(currentAttribute)) {
					currentOdv.setName(this.innerText);
					currentOdv.setPlaceName("");
					currentOdv.getAttributes().put(currentAttribute, this.innerText);
				} else {
					currentOdv.getAttributes().put(currentAttribute, this.innerText);
				}
			} else if (xPath.equals("/efa/ci/pis/pi/coordInfoDetails")) {
				// Closing the details element hands the filled object to the Odv and drops the
				// reference, so the next "pi" starts without one.
				currentOdv.setCoordInfoDetails(this.currentCoordInfoDetails);
				this.currentCoordInfoDetails = null;
			} else if (xPath.equals("/efa/ci/pis/pi/coordInfoDetails/type")) {
				this.currentCoordInfoDetails.type = this.innerText;
			} else if (xPath.equals("/efa/ci/pis/pi/coordInfoDetails/providerID")) {
				this.currentCoordInfoDetails.providerID = this.innerText;
			} else if (xPath.equals("/efa/ci/pis/pi/coordInfoDetails/operatingAreaID")) {
				this.currentCoordInfoDetails.operatingAreaID = this.innerText;
			} else if (xPath.equals("/efa/ci/pis/pi/coordInfoDetails/station/addr")) {
				this.currentVehicleSharingStation.address = this.innerText;
			} else if (xPath.equals("/efa/ci/pis/pi/coordInfoDetails/station/stNum")) {
				this.currentVehicleSharingStation.stationNumber = this.innerText;
			} else if (xPath.endsWith("/slots/totalSlots")) {
				if (this.currentSlotType != null) {
					if (this.currentVehicleSharingStation.totalSlots == null) { this.currentVehicleSharingStation.totalSlots = new HashMap<String, Integer>(); }
					try {
						this.currentVehicleSharingStation.totalSlots.put(this.currentSlotType, Integer.parseInt(this.innerText));
					} catch (NumberFormatException e) {
						this.currentVehicleSharingStation.totalSlots.put(this.currentSlotType, 0);
					}
				}
			} else if (xPath.endsWith("/slots/emptySlots")) {
				if (this.currentSlotType != null) {
					if (this.currentVehicleSharingStation.emptySlots == null) { this.currentVehicleSharingStation.emptySlots = new HashMap<String, Integer>(); }
					try { 
						this.currentVehicleSharingStation.emptySlots.put(this.currentSlotType, Integer.parseInt(this.innerText));
					} catch (NumberFormatException e) {
						this.currentVehicleSharingStation.emptySlots.put(this.currentSlotType, 0);
					}
				}
			} else if (xPath.endsWith("/slots/freeVehicles")) {
				if (this.currentSlotType != null) {
					if (this.currentVehicleSharingStation.freeVehicles == null) { this.currentVehicleSharingStation.freeVehicles = new HashMap<String, Integer>(); }
					try {
						this.currentVehicleSharingStation.freeVehicles.put(this.currentSlotType, Integer.parseInt(this.innerText));
					} catch (NumberFormatException e) {
						this.currentVehicleSharingStation.freeVehicles.put(this.currentSlotType, 0);
					}
				}
			} else if (xPath.equals("/efa/ci/pis/pi/coordInfoDetails/station/vehDetails/vehDetail")) {
				// A vehicle inside a station's list is added to that station; a vehicle placed
				// directly under the details replaces the single vehicle field instead.
				this.currentVehicleSharingStation.vehicles.add(this.currentVehicle);
			} else if (xPath.equals("/efa/ci/pis/pi/coordInfoDetails/vehDetail")) {
				this.currentCoordInfoDetails.vehicle = this.currentVehicle;
			} else if (xPath.endsWith("/vehDetail/id")) {
				this.currentVehicle.id = this.innerText;
			} else if (xPath.endsWith("/vehDetail/addr")) {
				this.currentVehicle.address = this.innerText;
			} else if (xPath.endsWith("/vehDetail/charging")) {
				// A non-numeric charge is stored as -1.
				try { 
					this.currentVehicle.charge = Integer.parseInt(this.innerText);
				} catch (NumberFormatException e) {
					this.currentVehicle.charge = -1;
				}
			} else if (xPath.endsWith("/vehDetail/vehType")) {
				this.currentVehicle.vehicleType = this.innerText.toLowerCase();
			} else if (xPath.endsWith("/vehDetail/carClass")) {
				this.currentVehicle.vehicleClass = this.innerText.toLowerCase();
			} else if (xPath.endsWith("/vehDetail/bikeClass")) {
				this.currentVehicle.vehicleClass = this.innerText.toLowerCase();
			} else if (xPath.endsWith("/vehDetail/capacity")) {
				// Non-numeric capacity becomes 0, which fillCarDescription treats as unknown and
				// leaves out.
				try {
					this.currentVehicle.capacity = Integer.parseInt(this.innerText);
				} catch (NumberFormatException e) {
					this.currentVehicle.capacity = 0;
				}
			} else if (xPath.endsWith("/vehDetail/catId")) {
				this.currentVehicle.categoryId = this.innerText;
			} else if (xPath.endsWith("/vehDetail/catName")) {
				this.currentVehicle.categoryName = this.innerText;
			} else if (xPath.endsWith("/vehDetail/dLAndroid")) {
				this.currentVehicle.deepLink = this.innerText;
			} else if (xPath.endsWith("/vehDetail/engine")) {
				this.currentVehicle.engineType = this.innerText.toLowerCase();
			} else if (xPath.endsWith("/vehDetail/gearshift")) {
				this.currentVehicle.gearshiftType = this.innerText.toLowerCase();
			} else if (xPath.endsWith("/vehDetail/plate")) {
				this.currentVehicle.plate = this.innerText;
			} else if (xPath.endsWith("/vehDetail/pos")) {
				this.currentVehicle.position = this.innerText;
			} else if (xPath.endsWith("/vehDetail/phone")) {
				this.currentVehicle.phoneNumber = this.innerText;
			} else if (xPath.endsWith("/vehDetail/fuelLevel")) {
				// -1 marks an unreadable fuel level; fillCarDescription prints the level only when
				// it is 0 or more.
				try {
					this.currentVehicle.fuelLevel = Integer.parseInt(this.innerText);
				} catch (NumberFormatException e) {
					this.currentVehicle.fuelLevel = -1;
				}
			} else if (xPath.endsWith("/vehDetail/int")) {
				this.currentVehicle.interiorState = this.innerText;
			} else if (xPath.endsWith("/vehDetail/ext")) {
				this.currentVehicle.exteriorState = this.innerText;
			} else if (xPath.equals("/efa/ci/pis/pi/coordInfoDetails/station")) {
				// Closing the station attaches it to the open details and clears the reference for
				// the next station.
				this.currentCoordInfoDetails.station = this.currentVehicleSharingStation;
				this.currentVehicleSharingStation = null;
			} else if (xPath.equals("/efa/ci/pis/pi/coordInfoDetails/realtimeInfo/freePlaces")) {
				this.currentRealTimeInfo.freePlaces = Integer.parseInt(this.innerText);
			} else if (xPath.equals("/efa/ci/pis/pi/coordInfoDetails/realtimeInfo/occ")) {
				this.currentRealTimeInfo.occupiedPlaces = Integer.parseInt(this.innerText);
			} else if (xPath.equals("/efa/ci/pis/pi/coordInfoDetails/realtimeInfo/occTrend")) {
				this.currentRealTimeInfo.occupiedTrend = Integer.parseInt(this.innerText);
			} else if (xPath.equals("/efa/ci/pis/pi/coordInfoDetails/realtimeInfo/occLOS")) {
				this.currentRealTimeInfo.occupiedLevel = Integer.parseInt(this.innerText);
			} else if (xPath.equals("/efa/ci/pis/pi/coordInfoDetails/realtimeInfo")) {
				// Closing the real-time block attaches it to the open details and clears the
				// reference.
				this.currentCoordInfoDetails.realTimeInfo = this.currentRealTimeInfo;
				this.currentRealTimeInfo = null;
			} else if (xPath.equals("/efa/ci/pis/pi/addname")) {
				currentOdv.setAdditionalName(this.innerText);
			} else if (currentOdv.getType().equals("call_a_bike") &&  xPath.equals("/efa/ci/pis/pi/layer")) {
				currentOdv.addTag(this.innerText);
			} else if (xPath.equals("/efa/ci/pis/pi")) {								
				// ODV VERVOLLSTÄNDIGEN
				this.fillOdvInformation(currentOdv);
				
				// Details are filled before the match is added, so both listeners only ever see
				// completed Odvs.
				possibleMatches.add(currentOdv);
				
				if (this.listener != null) {
					this.listener.onContentUpdate(null, this);
				}
				
				if (this.getLiveListener() != null) {
					liveListener.onContentUpdate(null, currentOdv);
				}
			}
		}
		// Drops the last path segment, for example "/efa/ci/pis/pi/c" becomes "/efa/ci/pis/pi";
		// this runs for every branch except the early return above, which does the same itself.
		StringBuilder builder = new StringBuilder(xPath);
		builder.delete(xPath.lastIndexOf("/"), xPath.length());
		xPath = builder.toString();
	}
	
	/**
	 * Called first by fillOdvInformation, before any default handling by type.
	 */
	protected void fillOdvInformationCustom(Odv odv) {
		// hook for subclasses
	}
	
	/**
	 * Lines are joined with leading line breaks, so the text begins with "\n" when the vehicle
	 * class is missing.
	 */
	protected String fillBikeDescription(Odv.Vehicle v) {
		if (v == null) { return ""; }
		
		String ret = "";
		
		if (v.vehicleClass != null) {
			ret += context.getResources().getString(R.string.vehicle_class) + ": " + I18n.getVehicleClass( v.vehicleClass.toUpperCase());
		}
		if (v.position != null) {
			ret += "\n" + I18n.get("Vehicle_Position") + ": " + v.position;
		}
		if (v.phoneNumber != null) {
			ret += "\n" + I18n.get("Vehicle_PhoneNumber") + ": " + v.phoneNumber;
		}
		
		return ret;
	}
	
	/**
	 * Each field is added only when known: capacity above 0, fuel level 0 or more, and text fields
	 * non-null.
	 */
	protected String fillCarDescription(Odv.Vehicle v) {
		if (v == null) { return ""; }
		
		String ret = "";
		
		if (v.vehicleClass != null) {
			ret += I18n.get("Vehicle_Class") + ": " + I18n.getVehicleClass(v.vehicleClass.toUpperCase());
		}
		if (v.capacity > 0) {
			ret += "\n" + I18n.get("Vehicle_NumberOfSeats") + ": " + v.capacity;
		}
		if (v.plate != null) {
			ret += "\n" + I18n.get("Vehicle_Plate") + ": " + v.plate;
		}
		if (v.engineType != null) {
			// The engine label is looked up by a built key: engine "electric" looks up
			// "Vehicle_EngineType_ELECTRIC".
			ret += "\n" + I18n.get("Vehicle_EngineType") + ": " + I18n.get("Vehicle_EngineType_" + v.engineType.toUpperCase());
		}
		if (v.fuelLevel >= 0) {
			ret += "\n" + context.getResources().getString(R.string.vehicle_fuel_Level) + ": " + v.fuelLevel + "%";
		}
		if (v.interiorState != null) {
			ret += "\n" + context.getResources().getString(R.string.vehicle_interior_state) + ": " + I18n.getVehicleState(v.interiorState.toUpperCase());
		}
		if (v.exteriorState != null) {
			ret += "\n" + context.getResources().getString(R.string.vehicle_exterior_state) + ": " + I18n.getVehicleState(v.exteriorState.toUpperCase());
		}
		
		return ret;
	}
	
	/**
	 * Chooses defaults by the Odv's type; it reads currentOdv but writes POI descriptions through
	 * the parameter, and both are the same object when called from endElement.
	 */
	protected void fillOdvInformation(Odv odv) {				
		fillOdvInformationCustom(odv);
		
		if (this.currentOdv.getType().startsWith("poi")) { 
			int maxHierarchyLevel = -1, l, i;
			String hierarchyValue, encodedString;
			String description = null;
			boolean iconFound = false;
			
			HashMap<String, String> attrs = this.currentOdv.getAttributes();
			
			// relevant: POI_DRAW_CLASS, POI_ADDRESS and POI_HIERARCHY_x
			
			// first find the max Hierarchy received, so that we can display the highest level 
			// category in the description
			if (attrs != null) {
				// Finds the highest numeric level among POI_HIERARCHY_n keys: with _0 and _2
				// present the result is 2. POI_HIERARCHY_KEY has a non-numeric suffix and is
				// skipped by the catch.
				for(Map.Entry<String, String> entry : currentOdv.getAttributes().entrySet()) {
				    if (entry.getKey().startsWith("POI_HIERARCHY_")) {
				    	int lastIdx = entry.getKey().lastIndexOf("_");
				    	String hierarchyLevelStr = entry.getKey().substring(lastIdx + 1, entry.getKey().length());
				    	try {
					    	l = Integer.parseInt(hierarchyLevelStr);
					    	if (l > maxHierarchyLevel) {
					    		maxHierarchyLevel = l;
					    	}
				    	} catch (NumberFormatException e) {
				    		
				    	}
				    }
				}
				
				// fill the description with the highest available hierarchy level
				if (maxHierarchyLevel > -1) { 
					// The most specific category, followed by a line break, becomes the first
					// description line.
					description = (currentOdv.getAttributes().get("POI_HIERARCHY_" + String.valueOf(maxHierarchyLevel)) + "\n");
				}
			}
			
			// fill the icons from highest to lowest hierarchy level. We want to use most
			// unique icons
			for (i = maxHierarchyLevel; i >= 0; i--) {				
				if (currentOdv.getAttributes().containsKey("POI_HIERARCHY_" + String.valueOf(i))) {
					// Turns the category into a resource name: "Öffentliche Toiletten" becomes
					// "öffentliche_toiletten", then "oeffentliche_toiletten", looked up as
					// "poi_oeffentliche_toiletten".
					hierarchyValue = currentOdv.getAttributes().get("POI_HIERARCHY_" + String.valueOf(i)).toLowerCase().replaceAll(" ", "_").replaceAll("/", "").replaceAll("ü", "ue").replaceAll("ä", "ae").replaceAll("ö", "oe").replaceAll("__", "_").replaceAll("&", "_");
					// The generic POI bitmap is tried first; a category-specific bitmap is used
					// only when no generic one loads.
					Bitmap bmp = ImageHelper.getBitmap(context, "map_type_poi");
					if (bmp == null) {
						bmp = ImageHelper.getBitmap(context, "poi_" + hierarchyValue);
					}
					
					if (bmp != null) {		
						currentOdv.setIcon(bmp);						
						iconFound = true;						
						break;
					}
				}
			}
			
			// also try the items given by POI_HIERARCHY_KEYs
			if (this.currentOdv.getAttributes().containsKey("POI_HIERARCHY_KEY")) {			
				// split takes a regular expression here, so the "." between the dashes matches any
				// character; "A-.-B" still yields "A" and "B". This loop runs even after an icon
				// was found and replaces it on a match.
				String[] keyValues = this.currentOdv.getAttributes().get("POI_HIERARCHY_KEY").split("-.-");
				for (String keyValue : keyValues) {
					Bitmap bmp = ImageHelper.getBitmap(context, "map_type_poi");
					if (bmp == null) {
						bmp = ImageHelper.getBitmap(context, "poi_" + keyValue.toLowerCase());
					}
					
					if (bmp != null) {
						currentOdv.setIcon(bmp);						
						iconFound = true;
						break;					
					}
				}
			}
			
			// The category line is dropped when the app config suppresses categories in
			// descriptions; the address follows directly after it.
			if (description != null && !AppConfig.getInstance().Odv_SuppressCategoryInDescription) {
				encodedString = description;
			} else {
				encodedString = "";
			}
			
			if (this.currentOdv.getAttributes().containsKey("POI_ADDRESS")) {
				encodedString = encodedString + this.currentOdv.getAttributes().get("POI_ADDRESS");
			}

			// The draw class is a last resort, tried only when neither hierarchy pass produced an
			// icon.
			if (this.currentOdv.getAttributes().containsKey("POI_DRAW_CLASS") && context != null && !iconFound) {
				hierarchyValue = this.currentOdv.getAttributes().get("POI_DRAW_CLASS").toLowerCase();
				Bitmap bmp = ImageHelper.getBitmap(context, "map_type_poi");
				if (bmp == null) {
					bmp = ImageHelper.getBitmap(context, "poi_" + hierarchyValue);
				}
				
				if (bmp != null) {
					currentOdv.setIcon(bmp);
				}
			}
			
			if (this.currentOdv.getAttributes().containsKey("POI_LINK") && AppConfig.getInstance().Odv_ShowPoiLinksInDescription) {			
				// A link adds a localized hint line, with a line break only when text already
				// precedes it.
				encodedString = encodedString + (encodedString.length() > 0 ? "\n" : "") + I18n.get("AdditionalInformation");
			}
			
			odv.setDescription(encodedString);			
		} else if (this.currentOdv.getType().equals("stop")) {
			// The major transport mode is parsed from the attribute; a non-numeric value leaves it
			// unset and prints the stack trace.
			if (this.currentOdv.getAttributes().containsKey("STOP_MAJOR_MEANS")) {
				try {
					int majorMot =  Integer.parseInt(this.currentOdv.getAttributes().get("STOP_MAJOR_MEANS"));
					this.currentOdv.setMajorMot(majorMot);
				} catch (NumberFormatException e) {
					e.printStackTrace();
				}
			}
		} else if (this.currentOdv.getType().equalsIgnoreCase("call_a_bike")) {
			// Adds the additional name after a slash, for example "Main St" and "12" give "Main
			// St/12"; a missing or empty name falls back to a fixed label.
			if (this.currentOdv.getAdditionalName() != null) {
				this.currentOdv.setName(this.currentOdv.getName() + "/" + this.currentOdv.getAdditionalName());
			} else if (this.currentOdv.getName() != null && this.currentOdv.getName().length() > 0) {
				this.currentOdv.setName(this.currentOdv.getName());
			} else {
				this.currentOdv.setName("Call a Bike");
			}
			
			String description = "";
			if (this.currentOdv.getCoordInfoDetails() != null && this.currentOdv.getCoordInfoDetails().vehicle != null) {
				description = fillBikeDescription(this.currentOdv.getCoordInfoDetails().vehicle);
			}	
			
			// Bike and slot counts are appended only when both attributes are present, right after
			// any vehicle text.
			if (this.currentOdv.getAttributes().containsKey("CAB_AVAILABLE_BIKES") && this.currentOdv.getAttributes().containsKey("CAB_FREE_SLOTS")) {
				description += I18n.get("CallABike.AvailableBikes") + " " + this.currentOdv.getAttributes().get("CAB_AVAILABLE_BIKES") + "\n";
				description += I18n.get("CallABike.FreeSlots") + " " + this.currentOdv.getAttributes().get("CAB_FREE_SLOTS");
				this.currentOdv.setDescription(description);
			}
			this.currentOdv.setDescription(description);
		} else if (this.currentOdv.getType().equalsIgnoreCase("drivenow")) {
			if (this.currentOdv.getAdditionalName() != null) {
				this.currentOdv.setName(this.currentOdv.getName() + "/" + this.currentOdv.getAdditionalName());
			} else if (this.currentOdv.getName() != null && this.currentOdv.getName().length() > 0) {
				this.currentOdv.setName(this.currentOdv.getName());
			} else {
				this.currentOdv.setName("DriveNow");
			}
			
			// Sets a description only when vehicle details were parsed; otherwise the Odv keeps
			// whatever description it already had.
			if (this.currentOdv.getCoordInfoDetails() != null && this.currentOdv.getCoordInfoDetails().vehicle != null) {
				this.currentOdv.setDescription(fillCarDescription(this.currentOdv.getCoordInfoDetails().vehicle));
			}
		} else if (this.currentOdv.getType().equalsIgnoreCase("car2go")) {
			if (this.currentOdv.getAdditionalName() != null) {
				this.currentOdv.setName(this.currentOdv.getName() + "/" + this.currentOdv.getAdditionalName());
			} else if (this.currentOdv.getName() != null && this.currentOdv.getName().length() > 0) {
				this.currentOdv.setName(this.currentOdv.getName());
			} else {
				this.currentOdv.setName("Car2Go");
			}
			
			if (this.currentOdv.getCoordInfoDetails() != null && this.currentOdv.getCoordInfoDetails().vehicle != null) {
				this.currentOdv.setDescription(fillCarDescription(this.currentOdv.getCoordInfoDetails().vehicle));
			}
		} else if (this.currentOdv.getType().equalsIgnoreCase("jcdecaux")) {
			String description = "";
			// Uses the same bike and slot labels but reads the FreeVehicles and EmptySlots
			// attributes; without both the description is empty.
			if (this.currentOdv.getAttributes().containsKey("FreeVehicles") && this.currentOdv.getAttributes().containsKey("EmptySlots")) {
				description += I18n.get("CallABike.AvailableBikes") + " " + this.currentOdv.getAttributes().get("FreeVehicles") + "\n";
				description += I18n.get("CallABike.FreeSlots") + " " + this.currentOdv.getAttributes().get("EmptySlots");
				this.currentOdv.setDescription(description);
			} 
			this.currentOdv.setDescription(description);
		} else if (this.currentOdv.getType().equalsIgnoreCase("publibike")) {
			String description = "";
			
			if (this.currentOdv.getCoordInfoDetails() != null && this.currentOdv.getCoordInfoDetails().station != null) {
				Odv.VehicleSharingStation station = this.currentOdv.getCoordInfoDetails().station;
				
				int ab = 0, abe = 0;
				// Counts default to 0 when a slot type is missing from the station maps.
				if (station.freeVehicles != null && station.freeVehicles.containsKey("bike")) { ab = station.freeVehicles.get("bike"); }
				if (station.freeVehicles != null && station.freeVehicles.containsKey("eBike")) { abe = station.freeVehicles.get("eBike"); }
				
				// With 3 free bikes and 1 free e-bike this produces "Publibike", "3 …" and "1 …"
				// on separate lines, followed by the two empty-slot lines.
				description = "Publibike\n" + ab + " " + I18n.get("publibike.FreeBikes");
				description += "\n" + abe + " " + I18n.get("publibike.FreeEBikes");
							
				ab = 0;
				abe = 0;
				if (station.emptySlots != null && station.emptySlots.containsKey("bike")) { ab = station.emptySlots.get("bike"); }
				if (station.emptySlots != null && station.emptySlots.containsKey("eBike")) { abe = station.emptySlots.get("eBike"); }
				
				description += "\n" + ab + " " + I18n.get("publibike.EmptyBikeSlots");
				description += "\n" + abe + " " + I18n.get("publibike.EmptyEBikeSlots");
			}
			this.currentOdv.setDescription(description);
		} else if (this.currentOdv.getType().equalsIgnoreCase("mobisys")) {
			// Gets one fixed localized description whatever its attributes.
			this.currentOdv.setDescription(I18n.get("Mobility_OdvDescription"));
		}
	}
	
	protected LiveUpdateListener getLiveListener() {
		return this.liveListener;
	}
		
	public boolean isActive() {
		return this.active;
	}
	
	protected void setLiveListener(LiveUpdateListener listener) {
		this.liveListener = listener;
	}
	
	@Override
	public void startDocument() throws SAXException {
		if (!active) { return ; }
		
		super.startDocument();
		// Clears the caller's list at the start of each parse, so results from an earlier response
		// never mix with the new ones.
		possibleMatches.clear();
		Log.d("Xml Parsing", "Starting Xml parsing for COORD");
	}
	
	@Override
	public void startElement(String namespaceURI, String localName, String qName, Attributes atts) throws SAXException {
		if (!active) { return ; }
		
		super.startElement(namespaceURI, localName, qName, atts);
		this.innerText = "";
		// Built from the local name, so matching depends on the parser reporting local names
		// without namespace prefixes.
		xPath = xPath + "/" + localName;
		if (xPath.equals("/efa/ci/pis/pi")) {
			currentOdv = new Odv();
		} else if (xPath.equals("/efa/ci/pis/pi/coordInfoDetails")) {
			// Nested holders are inner instances bound to the open Odv, which must already exist;
			// each of these paths lies below "pi".
			this.currentCoordInfoDetails = currentOdv.new CoordInfoDetails();
		} else if (xPath.equals("/efa/ci/pis/pi/coordInfoDetails/station")) {
			this.currentVehicleSharingStation = currentOdv.new VehicleSharingStation();
		} else if (xPath.equals("/efa/ci/pis/pi/coordInfoDetails/realtimeInfo")) {
			this.currentRealTimeInfo = currentOdv.new RealTimeInfo();
		} else if (xPath.equals("/efa/ci/pis/pi/coordInfoDetails/station/vehDetails/vehDetail")) {
			// Two layouts exist: a vehicle inside a station's vehicle list, or a single vehicle
			// placed directly under the details.
			this.currentVehicle = currentOdv.new Vehicle();
		} else if (xPath.equals("/efa/ci/pis/pi/coordInfoDetails/vehDetail")) {
			this.currentVehicle = currentOdv.new Vehicle();
		} else if (xPath.equals("/efa/ci/pis/pi/coordInfoDetails/station/carSlots")) {
			// Picks the map key used for the counts inside this slot group; it keeps that value
			// until another slot group opens.
			this.currentSlotType = "car";
		} else if (xPath.equals("/efa/ci/pis/pi/coordInfoDetails/station/bikeSlots")) {
			this.currentSlotType = "bike";
		} else if (xPath.equals("/efa/ci/pis/pi/coordInfoDetails/station/eBikeSlots")) {
			this.currentSlotType = "eBike";
		} else if (xPath.equals("/efa/ci/pis/pi/coordInfoDetails/station/combinedSlots")) {
			this.currentSlotType = "combined";
		}
	}
}
