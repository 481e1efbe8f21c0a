/*
 * Models one departure or arrival of a line at a stop: the stop as an Odv, the Line, mode codes,
 * platform, following stops, notes and reports. Planned and realtime times live on the departure
 * point, and line ID, name and destination are written through to the held Line. A second
 * constructor builds an instance from an offline first-departure record by resolving stop, place
 * and line through the DataManager singleton.
 */
package com.ixvatro.efa.basic;

import com.ixvatro.efa.social.disruptions.data.Report;
import com.ixvatro.offline.data.DataManager;
import com.ixvatro.offline.data.FirstDepartures;
import com.ixvatro.offline.data.Place;
import com.ixvatro.offline.data.Stop;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class Departure implements Serializable {

  /**
   * Final, so planned and realtime times, stop ID and coordinates are always read from and written
   * to this one Odv; the time getters and setters here delegate to it.
   */
  private final Odv departurePoint;
  private String fromText;
  private boolean isArrival;
  private boolean isOutfall;

  private boolean isRealtimeMonitored;

  private Line line;
  private int mot;
  private int subMot;
  private ArrayList<Long> nextRealtimeDepartures;
  /**
   * Stays -1 until a stamp is set, while nextRealtimeDepartures starts as null rather than an
   * empty list.
   */
  private long nextRealtimeDeparturesRequestStamp;
  private final ArrayList<Odv> nextStops;
  private final ArrayList<Note> notes;

  private Departure parentDeparture;

  private String platform;
  private final ArrayList<Report> reports;

  private String towardsText;
  private String tripCode;
  protected HashMap<String, String> genericAttributes;

  public Departure() {
    fromText = null;
    departurePoint = new Odv();

    isArrival = false;
    isOutfall = false;
    isRealtimeMonitored = false;
    // The Line must exist before any setter that writes through to it, such as setTowardsText or
    // setLineID, or those calls throw a NullPointerException.
    this.setLine(new Line());
    mot = -1;
    subMot = -1;
    nextRealtimeDepartures = null;
    nextRealtimeDeparturesRequestStamp = -1;
    nextStops = new ArrayList<Odv>();
    notes = new ArrayList<Note>();
    parentDeparture = null;
    platform = null;
    reports = new ArrayList<Report>();
    towardsText = null;
    tripCode = null;
    this.genericAttributes = new HashMap<String, String>();
  }

  public Departure(FirstDepartures.Departure departure) {
    this.fromText = null;
    this.departurePoint = new Odv();

    this.isArrival = false;
    this.isOutfall = false;
    this.isRealtimeMonitored = false;
    this.line = new Line();
    this.mot = -1;
    this.subMot = -1;
    this.nextRealtimeDepartures = null;
    this.nextRealtimeDeparturesRequestStamp = -1;
    this.nextStops = new ArrayList<Odv>();
    this.notes = new ArrayList<Note>();
    this.parentDeparture = null;
    this.platform = null;
    this.reports = new ArrayList<Report>();
    this.towardsText = null;
    this.tripCode = null;
    this.genericAttributes = new HashMap<String, String>();

    // The stop lookup may return null; then the departure point gets no name, ID or coordinates,
    // but still gets the times and line below.
    Stop originStop = DataManager.getInstance().getStop(departure.originStopID);
    if (originStop != null) {
      // The numeric stop id becomes the Odv ID as a string; the place name is added only when the
      // place is found too.
      departurePoint.setAsStop(originStop.name, originStop.id + "");
      Place place = DataManager.getInstance().getPlace(originStop.placeId);
      if (place != null) {
        departurePoint.setPlaceName(place.name);
      }
    }

    departurePoint.setRealTime(departure.departureTime);
    departurePoint.setPlannedTime(departure.departureTime);
    if (originStop != null) {
      departurePoint.setCoordX(originStop.realX);
      departurePoint.setCoordY(originStop.realY);
    }

    // Also sets the line's destination, since setTowardsText writes through to the Line created
    // above.
    setTowardsText(departure.directionTowardsText);

    com.ixvatro.offline.data.Line modelLine = DataManager.getInstance().getLine(departure.lineID);

    if (modelLine != null) {
      // The cast binds to modelLine.id before concatenation, so an id of 42 gives the line ID
      // "42".
      setLineID((int) modelLine.id + "");
      setLineName(modelLine.name);
      byte mot = modelLine.getMot();
      // the offline data swaps the mot codes 1 and 2
      if (mot == 1) {
        mot = 2;
      } else if (mot == 2) {
        mot = 1;
      }
      // Any code other than 1 or 2, such as 5, is stored unchanged; if the line is not found, mot
      // stays -1.
      setMot(mot);
    }
  }

  /**
   * Checks planned time, then the Line's equals, then fromText, then departure point ID; fromText
   * is compared only when this instance has one, so a departure without origin text matches one
   * with any text, not the reverse.
   */
  public boolean equals(Departure otherDeparture) {
    if (this.getPlannedDepartureTime() != otherDeparture.getPlannedDepartureTime()) {
      return false;
    }
    if (!this.getLine().equals(otherDeparture.getLine())) {
      return false;
    }
    if (this.fromText != null && !this.fromText.equals(otherDeparture.fromText)) {
      return false;
    }
    if (!this.getDeparturePoint().getID().equals(otherDeparture.getDeparturePoint().getID())) {
      return false;
    }

    return true;
  }

  public Odv getDeparturePoint() {
    return departurePoint;
  }

  public String getFromText() {
    return fromText;
  }

  public HashMap<String, String> getGenericAttributes() {
    return genericAttributes;
  }

  public Line getLine() {
    return line;
  }

  public String getLineID() {
    return line.getEfaLineID();
  }

  public String getLineName() {
    return line.getName();
  }

  /**
   * Prefers reports that reference at least one note, falls back to all reports when none do, and
   * returns null when there are no reports.
   */
  public Report getMostImportantReport() {
    List<Report> tmp = new ArrayList<Report>();
    for (Report r : getReports())
      if (r.getReferencedNotes().size() != 0) tmp.add(r);

    Report mostImportantReport = null;
    List<Report> searchList = tmp.isEmpty() ? getReports() : tmp;
    // A later CANCELED always replaces the current pick and a later HEAVILY_DELAYED replaces it
    // unless the pick is CANCELED, so for OTHER, HEAVILY_DELAYED, CANCELED, HEAVILY_DELAYED the
    // third wins.
    for (Report report : searchList) {
      if (mostImportantReport == null) { // if this is the first report
        mostImportantReport = report;
      } else { // else if mostImportantReport is not equal null and the "lastReport" is more important set the
               // "lastReport" as "mostImportantReport"
        if (report.getContent().equals("CANCELED"))
          mostImportantReport = report;
        else if (report.getContent().equals("HEAVILY_DELAYED")
            && !mostImportantReport.getContent().equals("CANCELED"))
          mostImportantReport = report;
      }
    }
    return mostImportantReport;
  }

  public int getMot() {
    return mot;
  }

  public int getSubMot() {
    return subMot;
  }

  public ArrayList<Long> getNextRealtimeDepartures() {
    return nextRealtimeDepartures;
  }

  public long getNextRealtimeDeparturesRequestStamp() {
    return nextRealtimeDeparturesRequestStamp;
  }

  public ArrayList<Odv> getNextStops() {
    return nextStops;
  }

  public ArrayList<Note> getNotes() {
    return notes;
  }

  public Departure getParentDeparture() {
    return parentDeparture;
  }

  /**
   * Changing planned or realtime time here also changes what getDeparturePoint returns, as both
   * live on that Odv.
   */
  public long getPlannedDepartureTime() {
    return this.departurePoint.getPlannedTime();
  }

  public String getPlatform() {
    return platform;
  }

  public long getRealtimeDepartureTime() {
    return this.departurePoint.getRealTime();
  }

  public ArrayList<Report> getReports() {
    return reports;
  }

  public String getTowardsText() {
    return towardsText;
  }

  public String getTripCode() {
    return tripCode;
  }

  public boolean isArrival() {
    return isArrival;
  }

  public boolean isOutfall() {
    return isOutfall;
  }

  public boolean isRealtimeMonitored() {
    return isRealtimeMonitored;
  }

  public void setArrival(boolean isArrival) {
    this.isArrival = isArrival;
  }

  public void setFromText(String fromText) {
    this.fromText = fromText;
  }

  public void setGenericAttributes(HashMap<String, String> genericAttributes) {
    this.genericAttributes = genericAttributes;
  }

  public void setLine(Line line) {
    this.line = line;
  }

  public void setLineID(String lineId) {
    line.setFromEfaID(lineId);
  }

  public void setLineName(String lineName) {
    line.setName(lineName);
  }

  public void setMot(int mot) {
    this.mot = mot;
  }

  public void setSubMot(int subMot) {
    this.subMot = subMot;
  }

  public void setNextRealtimeDepartures(ArrayList<Long> nextRealtimeDepartures) {
    this.nextRealtimeDepartures = nextRealtimeDepartures;
  }

  public void setNextRealtimeDeparturesRequestStamp(long nextRealtimeDeparturesRequestStamp) {
    this.nextRealtimeDeparturesRequestStamp = nextRealtimeDeparturesRequestStamp;
  }

  public void setOutfall(boolean isOutfall) {
    this.isOutfall = isOutfall;
  }

  public void setParentDeparture(Departure parentDeparture) {
    this.parentDeparture = parentDeparture;
  }

  public void setPlannedDepartureTime(long plannedDepartureTime) {
    this.departurePoint.setPlannedTime(plannedDepartureTime);
  }

  public void setPlatform(String platform) {
    this.platform = platform;
  }

  public void setRealtimeDepartureTime(long realtimeDepartureTime) {
    this.departurePoint.setRealTime(realtimeDepartureTime);
  }

  public void setRealtimeMonitored(boolean isRealtimeMonitored) {
    this.isRealtimeMonitored = isRealtimeMonitored;
  }

  /**
   * Writes both the local text and the Line's destination, so the two agree until the Line is
   * replaced with setLine.
   */
  public void setTowardsText(String towardsText) {
    this.towardsText = towardsText;
    this.line.setDestination(towardsText);
  }

  public void setTripCode(String tripCode) {
    this.tripCode = tripCode;
  }

}
