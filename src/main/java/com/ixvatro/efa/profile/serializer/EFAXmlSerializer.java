/*
 * Converts EFA route-planning objects to and from a generic XmlElement tree that uses short tag
 * names. The toXml overloads build the tree from the top down: a trip delegates to its legs, a leg
 * to its points, line and route, and a via point to its point. The fromXml overloads fill objects
 * that the caller supplies, and they cover connections, favorites, lines, points and via points.
 * Each reader depends on the tag names its writer emits, and the connection reader also depends on
 * child order, since it reads origin and destination by position. Apart from constant tag names
 * the serializer keeps no state, but toXml(ViaPoint, String) changes the point's attribute map for
 * the length of the call.
 */
package com.ixvatro.efa.profile.serializer;

import com.ixvatro.common.util.DateTimeHelper;
import com.ixvatro.common.xml.serializer.XmlElement;
import com.ixvatro.efa.basic.Line;
import com.ixvatro.efa.basic.Note;
import com.ixvatro.efa.basic.Odv;
import com.ixvatro.efa.basic.PartialTrip;
import com.ixvatro.efa.basic.Route;
import com.ixvatro.efa.basic.RoutePoint;
import com.ixvatro.efa.basic.Ticket;
import com.ixvatro.efa.basic.Trip;
import com.ixvatro.efa.basic.TurnInstruction;
import com.ixvatro.efa.basic.ViaPoint;
import com.ixvatro.efa.profile.Connection;
import com.ixvatro.efa.profile.FavoriteConnection;
import com.ixvatro.efa.profile.FavoriteOdv;

import java.util.ArrayList;
import java.util.Map;

/** Provides mechanisms to write and read EFA specific object structures
 * from and to XML. The XmlElement class is used as an intermediate data structure.
 *
 */
public class EFAXmlSerializer {
	/**
	 * Tag names are shared by the writers and the readers, so changing a value here stops XML
	 * written with the old tag from being read back into the matching field.
	 */
	private final String TAG_TRIP = "tp";
	private final String TAG_ATTRIBUTES = "attrs";
	private final String TAG_ATTRIBUTE = "attr";
	private final String TAG_LEGS = "ls";
	private final String TAG_LEG = "l";
	private static final String TAG_DESCRIPTION = "de";
	private final String TAG_NAME = "n";
	private final String TAG_VALUE = "v";
	private static final String TAG_USAGE = "u";
	private static final String TAG_TIMESTAMP = "st";
	private static final String TAG_POINT = "p";
	
	/**
	 * Nothing needs setting up; every method works only on its arguments and the constant tags.
	 */
	public EFAXmlSerializer(){
		
	}
	
	// **********************************************************************
	// from XML
	// **********************************************************************

	public void fromXml(XmlElement root, Connection connection){
			// Origin and destination are taken by position from children 0 and 1, because
			// toXml(Connection) writes them first; their tag names are not checked, and a root
			// with fewer than two children throws IndexOutOfBoundsException.
			ViaPoint origin = new ViaPoint();
			fromXml(root.getChildren().get(0), origin);
			ViaPoint destination = new ViaPoint();
			fromXml(root.getChildren().get(1), destination);
			connection.setOrigin(origin);
			connection.setDestination(destination);
			
			// From index 2 on, only children tagged p become vias, so the label child that
			// toXml(FavoriteConnection) appends is skipped here; vias keep document order, which
			// is the via_0, via_1, ... order they were written in.
			for(int i = 2; i < root.getChildren().size(); i++ ){
				XmlElement child = root.getChildren().get(i);
				if(child.getName().equals(TAG_POINT)){
					ViaPoint via = new ViaPoint();
					fromXml(child, via);
					connection.getVias().add(via);
				}
			}
	}
	
	public void fromXml(XmlElement root, FavoriteConnection favConnection){
		this.fromXml(root, (Connection)favConnection);
		// The label is reset first so a missing or empty label child yields "" instead of keeping
		// an earlier value; if several label children exist, the last non-null one wins.
		favConnection.setLabel("");
		
		for(XmlElement element : root.getChildren()){
			if(element.getName().equals("label") && (element.getContent() != null)){
				favConnection.setLabel(element.getContent());
			}
		}
	}
	
	public void fromXml(XmlElement root, FavoriteOdv favOdv){
		this.fromXml(root, (Odv)favOdv);
		// Unlike the favorite connection reader, the label is left untouched when no label child
		// is present, and nothing is read unless the root is tagged p.
		if(root.getName().equals(TAG_POINT)){
			for(XmlElement element : root.getChildren()){
				if(element.getName().equals("label") && (element.getContent() != null)){
					favOdv.setLabel(element.getContent());
				}
			}
		}
	}
	
	/** Create a Line object from XML (NOTE: this must match toXML())
	 * 
	 * Branch and id are also rebuilt from the EFA encoded "li" value.
	 * 
	 * @param root node
	 * @param line
	 */
	public void fromXml(XmlElement root, Line line) {
		// Children are matched by name, so their order does not matter and unknown tags are
		// ignored; fields with no matching child keep their previous values, and a null or
		// non-numeric ty throws NumberFormatException.
		if (root.getName().equals("m")) {
			for (XmlElement child : root.getChildren() ) {
				if (child.getName().equals(TAG_NAME) ) {
					line.setName(child.getContent());
				} else if (child.getName().equals("nu")) {
					line.setNumber(child.getContent());
				} else if (child.getName().equals("ty")) {
					line.setMotType(Integer.parseInt(child.getContent()));
				} else if (child.getName().equals("des")) {
					line.setDestination(child.getContent());
				} else if (child.getName().equals(TAG_DESCRIPTION)) {
					line.setDescription(child.getContent());
				} else if (child.getName().equals("dv")) {
					for (XmlElement detailChild : child.getChildren() ) {
						if (detailChild.getName().equals("branch")) {
							line.setBranch(detailChild.getContent());
						}
						if (detailChild.getName().equals("li")) {
							String efaID = detailChild.getContent();
							if (efaID != null) {
								// toXml writes "li" as branch + id after "branch", so the branch
								// already read is stripped from the front to get the id. Without a
								// matching branch, the first two characters are taken as the branch
								// and the rest as the id; content shorter than two characters throws.
								// An empty branch is read back as null, and then "li" holds the id alone.
								String knownBranch = line.getBranch() != null || efaID.startsWith("null") ? String.valueOf(line.getBranch()) : "";
								// For branch "12" and id "345" the writer stores li as "12345";
								// the prefix "12" matches and the id becomes "345". For a null
								// branch, li is "null345", String.valueOf gives "null", and the id
								// is again "345".
								if (efaID.startsWith(knownBranch)) {
									line.setId(efaID.substring(knownBranch.length()));
								} else {
									line.setBranch(efaID.substring(0, 2));
									line.setId(efaID.substring(2, efaID.length()));
								}
							}
						}
						if (detailChild.getName().equals("su")) {
							line.setExtension(detailChild.getContent());
						}
						if (detailChild.getName().equals("pr")) {
							line.setProject(detailChild.getContent());
						}
						if (detailChild.getName().equals("dct")) {
							line.setDirection(detailChild.getContent());
						}
						if (detailChild.getName().equals("ne")) {
							line.setNet(detailChild.getContent());
						}
					}
				}
			}
		}
	}

	/** Create an ODV object from XML (NOTE: this must match toXML())
	 * 
	 */
	public void fromXml(XmlElement root, Odv odv){
		// Any root not tagged p leaves the odv unchanged; children are read in document order and
		// tags not listed below are ignored.
		if(root.getName().equals(TAG_POINT)){
			for(XmlElement element : root.getChildren()){
				String value = element.getContent();

				// A null name or type is stored as "" rather than null, whereas description and
				// the reference fields keep null content as it is.
				if(element.getName().equals(TAG_NAME)){
					// the name
					odv.setName(element.getContent() == null ? "" : element.getContent() );
					
				} else if(element.getName().equals(TAG_DESCRIPTION)){
					// the description
					odv.setDescription(value);
					
				} else if(element.getName().equals(TAG_USAGE)){
					// the usage
					odv.getAttributes().put("usage", value);
					
				} else if(element.getName().equals("ty")){
					// the type
					odv.setType(element.getContent() == null ? "" : element.getContent() );
					
				} else if(element.getName().equals(TAG_TIMESTAMP)){
					// the single element (for serialization see getTimeStamp(long, long))
					int date = 0;
					// Each part starts at 0 and stays 0 when its child is missing or unparsable,
					// so getStamp receives 0 for that date or time.
					int time = 0;
					int realDate = 0;
					int realTime = 0;
					
					for(XmlElement stElem : element.getChildren()){
						// A NumberFormatException only skips the offending child, so one bad value
						// does not stop the remaining timestamp parts from being read.
						try{
							if(stElem.getName().equals("da")){
								date = Integer.parseInt(stElem.getContent());
								
							} else if(stElem.getName().equals("t")){
								time = Integer.parseInt(stElem.getContent());
								
							} else if(stElem.getName().equals("rda")){
								realDate = Integer.parseInt(stElem.getContent());
								
							} else if(stElem.getName().equals("rt")){
								realTime = Integer.parseInt(stElem.getContent());
							}
							
						} catch(NumberFormatException ex){
							// happens when date or time object are not filled correctly
							continue;
						}
					}
					
					// The date is the yyyyMMdd digits and the time the HHmm digits written by
					// getTimeStamp, both parsed as ints; a time written as "0905" arrives here as
					// 905.
					odv.setPlannedTime(DateTimeHelper.getStamp(date, time));
					odv.setRealTime(DateTimeHelper.getStamp(realDate, realTime));
					
				} else if(element.getName().equals("r")){
					// the reference element
					for(XmlElement refe : element.getChildren()){
						// The same variable is reused for each reference child, and children with
						// null content are skipped, so the parse calls below only see non-null
						// text. Non-numeric omc, pid or ms text still throws
						// NumberFormatException, which nothing here catches, so the whole read
						// stops there.
						value = refe.getContent();
						
						if(value == null){
							// skip reference elements without content
							continue;
						}
						else if(refe.getName().equals("id")){
							odv.setID(refe.getContent() == null ? "" : refe.getContent());
							
						} else if(refe.getName().equals("gid")){
							String gid = refe.getContent() == null ? null : refe.getContent();
							odv.getAdditionalStopInformation().globalId = gid;
							
						} else if(refe.getName().equals("stateless")){
							odv.setStatelessID(refe.getContent());
							
						} else if(refe.getName().equals("omc")){
							odv.setOmc(Integer.parseInt(refe.getContent()));
							
						} else if(refe.getName().equals("pc")){
							odv.setPlaceName(refe.getContent());
							
						} else if(refe.getName().equals("pid")){
							odv.setPlaceID(Integer.parseInt(refe.getContent()));
							
						} else if(refe.getName().equals("a")){
							odv.setPlatformString(refe.getContent());
							
						} else if(refe.getName().equals("c")){
							// coordinates (x,y)
							String[] coords = refe.getContent().split(",");
							// The content is split at the comma written by toXml(Odv, String); for
							// example, "1234.5,678.0" gives x 1234.5 and y 678.0. Content without
							// a comma throws ArrayIndexOutOfBoundsException.
							odv.setCoords(Double.parseDouble(coords[0]), Double.parseDouble(coords[1]));
							
						} else if(refe.getName().equals("mt")){
							// map name
							odv.setMapName(refe.getContent() == null ? "" : refe.getContent());
							
						} else if(refe.getName().equals("ms")){
							// major mot
							odv.setMajorMot(Integer.parseInt(refe.getContent() == null ? "" : refe.getContent()));
						}
					}
					
				} else if(element.getName().equals(TAG_ATTRIBUTES)){
					// attributes
					String name = null;
					String fValue = null;
					
					for(XmlElement attrElem : element.getChildren()){
						// Name and value are reset for each attr element so a pair never borrows a
						// part from the previous one; an element lacking either part is dropped,
						// and a repeated name overwrites the earlier value. An attribute named
						// usage read here replaces the value taken from the u element, because the
						// writer puts u before attrs.
						name = null;
						fValue = null;
						
						for(XmlElement attrDetail : attrElem.getChildren()){
							if(attrDetail.getName().equals(TAG_NAME)){
								name = attrDetail.getContent();
								
							} else if(attrDetail.getName().equals(TAG_VALUE)){
								fValue = attrDetail.getContent();
							}
						}
						
						if(name != null && fValue != null){
							// finally add the attribute 
							odv.getAttributes().put(name, fValue);
						}
					}
				}
			}
		}
	}

	/** Create a ViaPoint from XML (NOTE: this must match toXML())
	 * 
	 *  @param root
	 *  @param viaPoint
	 */
	public void fromXml(XmlElement root, ViaPoint viaPoint) {
		// The point is read into a fresh Odv, and then the DwellTime and Mot attributes that
		// toXml(ViaPoint, String) added are moved into the via point's own fields.
		Odv odv = new Odv();
		fromXml(root, odv);
		
		// adapt the odv to ViaPoint transfer values
		viaPoint.setPoint(odv);
		// The entries are removed after parsing, so they do not come back as ordinary point
		// attributes when the point is written again. A non-numeric value throws
		// NumberFormatException before the removal.
		if(odv.getAttributes().containsKey("DwellTime")){
			viaPoint.setInterchangeDuration(Integer.parseInt(odv.getAttributes().get("DwellTime")));
			odv.getAttributes().remove("DwellTime");
		}
		if(odv.getAttributes().containsKey("Mot")){
			viaPoint.setMot(Integer.parseInt(odv.getAttributes().get("Mot")));
			odv.getAttributes().remove("Mot");
		}
	}

	
	// **********************************************************************
	// SUBELEMENT getters to XML (subroutines)
	// **********************************************************************
	
	protected XmlElement getGenericAttributes(Map<String, String> attributes){
		// A null map gives an empty attrs element. Each entry becomes an attr with n and v
		// children in the map's key iteration order, which is the same layout the attrs reader in
		// fromXml(XmlElement, Odv) expects.
		XmlElement root = new XmlElement(TAG_ATTRIBUTES);
		
		if(attributes != null){
			for( String name : attributes.keySet() ){
				XmlElement element = new XmlElement(TAG_ATTRIBUTE);
				String value = attributes.get(name);
				
				XmlElement elemName = new XmlElement(TAG_NAME);
				elemName.setContent(name);
				element.addChild(elemName);
				
				XmlElement elemValue = new XmlElement(TAG_VALUE);
				elemValue.setContent(value);
				element.addChild(elemValue);
				
				root.addChild(element);
			}
		}
		return root;
	}
	
	protected XmlElement getPassedStops(ArrayList<Odv> odvs){
		XmlElement root = new XmlElement("pss");

		// Each stop is packed into one semicolon-separated string: id;name;yyyyMMdd;HHmm;x:y:map;
		// with a trailing semicolon. The coordinates are cast to int, so 1234.9 and 567.2 are
		// written as "1234:567". A null list would throw NullPointerException here.
		for(Odv currentOdv : odvs){
			XmlElement stop = new XmlElement("s");

			stop.setContent(
				currentOdv.getID() + ";" +
				currentOdv.getName() + ";" +
				DateTimeHelper.getDateString(currentOdv.getPlannedTime(), "yyyyMMdd") + ";" +	
				DateTimeHelper.getTimeString(currentOdv.getPlannedTime(), "HHmm") + ";" +
				(int)currentOdv.getCoordX() + ":" + (int)currentOdv.getCoordY() + ":" + currentOdv.getMapName() + ";"
			);
			
            root.addChild(stop);
		}
		
		return root;
	}
	
	protected XmlElement getTimeStamp(long plan, long real){
		// Planned and real times are each split into a date string and a time string; the
		// timestamp branch of fromXml(XmlElement, Odv) parses the four child tags back into ints
		// and rebuilds both stamps.
		XmlElement root = new XmlElement("st");
		
		XmlElement date = new XmlElement("da");
		date.setContent(DateTimeHelper.getDateString(plan, "yyyyMMdd"));
		root.addChild(date);
		
		XmlElement time = new XmlElement("t");
		time.setContent(DateTimeHelper.getTimeString(plan, "HHmm"));
		root.addChild(time);
		
		XmlElement realDate = new XmlElement("rda");
		realDate.setContent(DateTimeHelper.getDateString(real, "yyyyMMdd"));
		root.addChild(realDate);
		
        XmlElement realTime = new XmlElement("rt");
        realTime.setContent(DateTimeHelper.getTimeString(real, "HHmm"));
        root.addChild(realTime);
		
		return root;
	}
	
	protected XmlElement getTurnInstructions(ArrayList<TurnInstruction> instructions){
		XmlElement turns = new XmlElement("ti");
		
		// add every instruction
		for(TurnInstruction currentTurn : instructions){
			XmlElement instruction = new XmlElement("i");
			
			XmlElement action = new XmlElement("di");
			action.setContent(currentTurn.getAction());
			instruction.addChild(action);
			
			XmlElement distance = new XmlElement("ds");
			// The distance is cast to int, so 12.7 is written as "12", while the coordinates keep
			// their full double text, joined by a comma.
			distance.setContent("" + (int)currentTurn.getDistance());
			instruction.addChild(distance);
			
			XmlElement location = new XmlElement(TAG_NAME);
			location.setContent(currentTurn.getLocationName());
			instruction.addChild(location);
			
			XmlElement coords = new XmlElement("c");
			coords.setContent(currentTurn.getX() + "," + currentTurn.getY());
			instruction.addChild(coords);
			
			// generic attribute handling
			instruction.addChild(this.getGenericAttributes(currentTurn.getAttributes()));
			
			// done, add it
			turns.addChild(instruction);
		}

		return turns;
	}
	
	protected XmlElement getNotes(ArrayList<Note> notes){
		XmlElement nTag = new XmlElement("ns");
	
		// add every note
		for(Note currentNote : notes){
			XmlElement note = new XmlElement("no");
			
			XmlElement tx = new XmlElement("tx");
			tx.setContent(currentNote.getText());
			note.addChild(tx);
			
			XmlElement priority = new XmlElement("pri");
			// Notes are written in list order, one no element each with text and priority; a null
			// list would throw NullPointerException.
			priority.setContent(currentNote.getPriority());
			note.addChild(priority);
			
			// done, add it
			nTag.addChild(note);
		}
	
		return nTag;
	}
	
	// **********************************************************************
	// to XML
	// **********************************************************************

	public XmlElement toXml(Connection connection) {
		XmlElement root = new XmlElement("connection");

		// Origin and destination are written first because fromXml(XmlElement, Connection) reads
		// them by position. Each point is written as a p element, with its usage name stored in
		// its u child.
		root.addChild(this.toXml(connection.getOriginAsViaPoint(), "origin"));
		root.addChild(this.toXml(connection.getDestinationAsViaPoint(), "destination"));
		
		if(connection.getVias() != null){
			// Vias get the usage names via_0, via_1, ... by list index, and a null via list simply
			// writes none.
			for(int i = 0; i < connection.getVias().size(); i++){
				root.addChild(this.toXml(connection.getVias().get(i), "via_" + i));
			}
		}
		
		return root;
	}
	
	public XmlElement toXml(FavoriteConnection connection) {
		// The label is appended after all the vias, and the connection reader ignores it while
		// collecting vias because its tag is not p.
		XmlElement root = this.toXml((Connection)connection);
		
		XmlElement labelElement = new XmlElement("label");
		labelElement.setContent(connection.getLabel());
		root.addChild(labelElement);
		
		return root;
	}
	
	public XmlElement toXml(FavoriteOdv odv, String usage) {
		// The label follows the point's attrs element, and fromXml(XmlElement, FavoriteOdv) finds
		// it by tag name.
		XmlElement root = toXml((Odv)odv, usage);
			
		XmlElement labelElement = new XmlElement("label");
		labelElement.setContent(odv.getLabel());
		root.addChild(labelElement);
			
		return root;
	}
	
	/** Create XML from a Line object (NOTE: this must match fromXML())
	 * 
	 * @param line
	 * @return XmlElement object
	 */
	public XmlElement toXml(Line line) {
		// The child order here is fixed, but the reader only needs branch to come before li inside
		// dv.
		XmlElement root = new XmlElement("m");

		XmlElement name = new XmlElement(TAG_NAME);
		name.setContent(line.getName());
		root.addChild(name);

		XmlElement number = new XmlElement("nu");
		number.setContent(line.getNumber());
		root.addChild(number);

		XmlElement motType = new XmlElement("ty");
		motType.setContent("" + line.getMotType());
		root.addChild(motType);

		XmlElement destination = new XmlElement("des");
		destination.setContent(line.getDestination());
		root.addChild(destination);

		XmlElement description = new XmlElement(TAG_DESCRIPTION);
		description.setContent(line.getDescription());
		root.addChild(description);

		XmlElement details = new XmlElement("dv");
		XmlElement branch = new XmlElement("branch");
		branch.setContent(line.getBranch());
		details.addChild(branch);
		// Java string concatenation writes a null branch or id as the text "null", so a null
		// branch with id "345" gives "null345", which the reader recognises by that prefix.
		XmlElement li = new XmlElement("li");
		li.setContent(line.getBranch() + line.getId()); // convenience help to reconstruct the EFA ID
		details.addChild(li);
		XmlElement su = new XmlElement("su");
		su.setContent(line.getExtension());
		details.addChild(su);
		XmlElement pr = new XmlElement("pr");
		pr.setContent(line.getProject());
		details.addChild(pr);
		XmlElement dct = new XmlElement("dct");
		dct.setContent(line.getDirection());
		details.addChild(dct);
		
		XmlElement ne = new XmlElement("ne");
		ne.setContent(line.getNet());
		details.addChild(ne);
		
		root.addChild(details);

		return root;
	}
	
	/** Create XML from an ODV object (NOTE: this must match fromXml(XmlElement, Odv))
	 * 
	 * @param odv (can be a stop, address or POI)
	 * @param usage odv usage, omitted if null
	 * @return XmlElement
	 */
	public XmlElement toXml(Odv odv, String usage) {
		XmlElement root = new XmlElement(TAG_POINT);
		
		XmlElement name = new XmlElement(TAG_NAME);
		// The name is written without its platform, and the platform goes separately into the a
		// reference child.
		name.setContent(odv.getNameWithoutPlatform());
		root.addChild(name);
		
		if(usage != null){
			XmlElement usageElement = new XmlElement(TAG_USAGE);
			usageElement.setContent(usage);
			root.addChild(usageElement);
		}

		XmlElement description = new XmlElement(TAG_DESCRIPTION);
		description.setContent(odv.getDescription());
		root.addChild(description);
		
		XmlElement type = new XmlElement("ty");
		type.setContent(odv.getType());
		root.addChild(type);
		
		XmlElement timeStamp = this.getTimeStamp(odv.getPlannedTime(), odv.getRealTime());
		
		root.addChild(timeStamp);
		
		XmlElement refElement = new XmlElement("r");
		XmlElement id = new XmlElement("id");
		id.setContent(odv.getID());
		refElement.addChild(id);
		
		// gid is only written when a global id exists; the reader then leaves the target's global
		// id unchanged.
		if (odv.getAdditionalStopInformation().globalId != null) {
	        XmlElement globalId = new XmlElement("gid");
	        globalId.setContent(odv.getAdditionalStopInformation().globalId);
	        refElement.addChild(globalId);
		}
		
		XmlElement stateLess = new XmlElement("stateless");
		stateLess.setContent(odv.getStatelessID());
		refElement.addChild(stateLess);
		
		XmlElement omc = new XmlElement("omc");
		// omc and pid are written as decimal text and read back with Integer.parseInt, so a round
		// trip keeps their int values.
		omc.setContent("" + odv.getOmc());
		refElement.addChild(omc);
		
		XmlElement placeName = new XmlElement("pc");
		placeName.setContent(odv.getPlaceName());
		refElement.addChild(placeName);
		
		XmlElement placeID = new XmlElement("pid");
		placeID.setContent("" + odv.getPlaceID());
		refElement.addChild(placeID);
		
		XmlElement platform = new XmlElement("a");
		platform.setContent(odv.getPlatformString());
		refElement.addChild(platform);
		
		XmlElement coords = new XmlElement("c");
		// Coordinates keep their full double text here, for example "1234.5,678.0", unlike passed
		// stops and routes, which cast them to int.
		coords.setContent(odv.getCoordX() + "," + odv.getCoordY());
		refElement.addChild(coords);
		
		XmlElement mapName = new XmlElement("mt");
		mapName.setContent(odv.getMapName());
		refElement.addChild(mapName);
		
		XmlElement majorMot = new XmlElement("ms");
		majorMot.setContent(String.valueOf(odv.getMajorMot()));
		refElement.addChild(majorMot);
		
		root.addChild(refElement);
		
		// generic attribute handling
		
		String curValue = null;
		// Every attribute entry becomes an attr element with n and v children. For a via point
		// this includes the DwellTime and Mot entries that toXml(ViaPoint, String) adds for the
		// length of the call.
		XmlElement attributeRoot = new XmlElement(TAG_ATTRIBUTES);
		XmlElement nameElement = null;
		XmlElement valueElement = null;
		XmlElement curAttributeRoot = null;
		root.addChild(attributeRoot);
		
		for(String key : odv.getAttributes().keySet()){
			curValue = odv.getAttributes().get(key);
			
			curAttributeRoot = new XmlElement(TAG_ATTRIBUTE);
			nameElement = new XmlElement(TAG_NAME);
			nameElement.setContent(key);
			curAttributeRoot.addChild(nameElement);
			valueElement = new XmlElement(TAG_VALUE);
			valueElement.setContent(curValue);
			curAttributeRoot.addChild(valueElement);
			
			attributeRoot.addChild(curAttributeRoot);
		}
		
		return root;
	}
	
	public XmlElement toXml(PartialTrip partialTrip) {
		// A leg holds its departure and arrival points in ps, a realtime flag written as "1" or
		// "0", then the line, the route, the passed stops, the turn instructions and the notes, in
		// that order.
		XmlElement root = new XmlElement(TAG_LEG);

		XmlElement points = new XmlElement("ps");
		points.addChild(toXml(partialTrip.getOrigin(), "departure"));
		points.addChild(toXml(partialTrip.getDestination(), "arrival"));
		
		root.addChild(points);
		
		XmlElement realtime = new XmlElement("realtime");
		realtime.setContent(partialTrip.isRealtimeMonitored() ? "1" : "0");
		root.addChild(realtime);
		
		root.addChild(toXml(partialTrip.getLine()));
		root.addChild(toXml(partialTrip.getRoute()));
		root.addChild(this.getPassedStops(partialTrip.getPassedStops()));
		// Print turn instructions
		root.addChild(this.getTurnInstructions(partialTrip.getTurnInstructions()));
		// Print notes
		root.addChild(this.getNotes(partialTrip.getNotes()));
		
		return root;
	}
	
	public XmlElement toXml(Route route) {
		// Each coordinate is cast to int, which drops the fraction toward zero, so points (10.7,
		// 20.2) and (30, 40) become "10,20 30,40". A route with no points gives empty content.
		StringBuilder rString = new StringBuilder();
		
		// The route points are written as a single space-separated list of
		// "x,y" pairs, so branches or returns to an earlier point are not
		// represented separately.

		for (int i = 0; i < route.getPoints().size(); i++) {
			RoutePoint p = route.getPoint(i);
			rString.append((int)p.x);
			rString.append(",");
			rString.append((int)p.y);
			if (i < route.getPoints().size()-1) 
				rString.append(" ");
		}
		
		XmlElement lineString = new XmlElement("pt");
		lineString.setContent(rString.toString());
 
		return lineString;
	}
	
	public XmlElement toXml(Trip trip) {
		XmlElement root = new XmlElement(TAG_TRIP);
		
		// Generic attributes and the label are only written when present, and legs are written in
		// partial-trip order.
		if(trip.getGenericAttributes() != null){
			root.addChild(this.getGenericAttributes(trip.getGenericAttributes()));
		}
		
		if(trip.getLabel() != null){
			XmlElement labelXml = new XmlElement("label");
			labelXml.setContent(trip.getLabel());
			root.addChild(labelXml);
		}
		
		XmlElement legs = new XmlElement(TAG_LEGS);
		for (PartialTrip partialTrip : trip.getPartialTrips())
			legs.addChild(toXml(partialTrip));
		root.addChild(legs);
		
		if(trip.getViaIndices() != null && trip.getViaIndices().size() > 0){
			XmlElement seqroutes = new XmlElement("seqroutes");
			// The via indices split the legs into consecutive 1-based ranges; with via indices [2,
			// 4] and 6 partial trips this writes "1-2", "3-4" and finally "5-6".
			int startIndex = 1;
			
			for(Integer num : trip.getViaIndices()){
				String seqroute = startIndex + "-" + num;
				XmlElement viaSeqroute = new XmlElement("sr");
				viaSeqroute.setContent(seqroute);
				seqroutes.addChild(viaSeqroute);
				startIndex = num + 1;
			}
			String seqroute = startIndex + "-" + trip.getPartialTripCount();
			XmlElement viaSeqroute = new XmlElement("sr");
			viaSeqroute.setContent(seqroute);
			seqroutes.addChild(viaSeqroute);
			
			root.addChild(seqroutes);
		}
		
		if(trip.getTickets() != null && trip.getTickets().size() > 0){
			XmlElement tickets = new XmlElement("tcs");
		
			for(Ticket ticket : trip.getTickets()) {
				XmlElement tc = new XmlElement("tc");
				
				XmlElement trafficNetwork = new XmlElement("net");
				trafficNetwork.setContent(ticket.getTrafficNetworkId());
				tc.addChild(trafficNetwork);
				
				XmlElement key = new XmlElement(TAG_NAME);
				key.setContent(ticket.getKey());
				tc.addChild(key);
				
				XmlElement fare = new XmlElement("fa");
				// The fare is written using Float.toString, so a fare of 2.5 appears as "2.5".
				fare.setContent(Float.toString(ticket.getFare()));
				tc.addChild(fare);
				
				XmlElement unit = new XmlElement("un");
				unit.setContent(ticket.getUnitName());
				tc.addChild(unit);
				
				tickets.addChild(tc);
			}
		
			root.addChild(tickets);
		}
		
		return root;
	}
	
	public XmlElement toXml(ViaPoint viaPoint, String usage) {
		// DwellTime and Mot are stored as generic attributes of the point
		Odv point = viaPoint.getPoint();
		// These attributes are put into the point's own attribute map while it is serialized, the
		// previous entries are put back afterwards, and fromXml(XmlElement, ViaPoint) takes them out again.
		Map<String, String> attributes = point.getAttributes();
		// put returns the previous value or null. For example, if the point already holds Mot "3"
		// and the via's Mot is 5, the XML carries 5 and "3" is put back afterwards; a key that was
		// absent before is removed again.
		String oldDwellTime = attributes.put("DwellTime", "" + viaPoint.getInterchangeDuration());
		String oldMot = attributes.put("Mot", "" + viaPoint.getMot());
		
		XmlElement root = toXml(point, usage);
		restoreAttribute(attributes, "DwellTime", oldDwellTime);
		restoreAttribute(attributes, "Mot", oldMot);
		return root;
	}
	
	private void restoreAttribute(Map<String, String> attributes, String key, String oldValue) {
		// A null previous value means the key was not present before, so it is removed to leave
		// the map as the caller had it.
		if (oldValue == null) {
			attributes.remove(key);
		} else {
			attributes.put(key, oldValue);
		}
	}
	
	
}
