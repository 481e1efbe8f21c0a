/*
 * Holds the origin and destination Odv of an interchange, its footpath details and name-value
 * attributes, plus a flag set by initialize; a static helper builds a key string for a stop.
 */
package com.ixvatro.efa.basic;

import java.util.ArrayList;

public class InterchangeInfo {

  private Odv destination;
  private Odv origin;
  private boolean initialized = false;
  private ArrayList<FootPathInfo> footPathInfos = new ArrayList<InterchangeInfo.FootPathInfo>();
  private ArrayList<Attribute> genericAttributes = new ArrayList<Attribute>();

  public InterchangeInfo() {

  }

  public void initialize() {
    initialized = true;
  }

  public boolean isInitialized() {
    return initialized;
  }

  public ArrayList<FootPathInfo> getFootPathInfos() {
    return footPathInfos;
  }

  public ArrayList<Attribute> getAttributes() {
    return genericAttributes;
  }

  public Odv getOrigin() {
    return origin;
  }

  public Odv getDestination() {
    return destination;
  }

  public void setOrigin(Odv origin) {
    this.origin = origin;
  }

  public void setDestination(Odv destination) {
    this.destination = destination;
  }

  public static String calculateInterchangeIdentifier(Odv odv) {
    return calculateInterchangeIdentifier(odv, false);
  }

  /**
   * Null gives an empty string, a telephone station gives the bare ID, otherwise ID and area are
   * joined by a colon, so ID 123 with area 2 gives 123:2.
   */
  public static String calculateInterchangeIdentifier(Odv odv, boolean isTelephoneStation) {
    if (odv == null) return "";
    if (isTelephoneStation) return odv.getID();
    return odv.getID() + ":" + odv.getArea();
  }

  /**
   * Inner, not static, so each instance needs an enclosing InterchangeInfo.
   */
  public class FootPathInfo {
    public String distance;
    public String duration;
    public ArrayList<String> footPathPartInfoTypes = new ArrayList<String>();
  }

  public class Attribute {
    public String name;
    public String value;
  }

}
