/*
 * Pairs a PolygoCard with two flags: whether it is the currently active card, and whether it was
 * entered by NFC scan. It is Parcelable so the pair can pass between Android components.
 * getTariffId uses the scan flag to pick which of the card's tariff ids to report. getDummy builds
 * a placeholder that holds no card and is marked only by the public isDummy flag.
 */
package com.ixvatro.stuttgartjourneyplanner.polygo.data;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Wrapper for the PolygoCard to save some additional data info regarding the user's card
 */
public class PolygoCardWrapper implements Parcelable {
  private PolygoCard polygoCard;
  private boolean isActive; // Whether this is the currently active user card
  private boolean wasEnteredByScan;
  public boolean isDummy = false; // Placeholder entry without a card

  /**
   * Reads in the order writeToParcel writes: the card, then one byte per flag, with any nonzero
   * byte read as true.
   */
  protected PolygoCardWrapper(Parcel in) {
    polygoCard = in.readParcelable(PolygoCard.class.getClassLoader());
    isActive = in.readByte() != 0;
    wasEnteredByScan = in.readByte() != 0;
  }

  public static final Creator<PolygoCardWrapper> CREATOR = new Creator<PolygoCardWrapper>() {
    @Override
    public PolygoCardWrapper createFromParcel(Parcel in) {
      return new PolygoCardWrapper(in);
    }

    @Override
    public PolygoCardWrapper[] newArray(int size) {
      return new PolygoCardWrapper[size];
    }
  };

  public PolygoCardWrapper(PolygoCard polygoCard, boolean isActive, boolean wasScanned) {
    this.polygoCard = polygoCard;
    this.isActive = isActive;
    this.wasEnteredByScan = wasScanned;
  }

  private PolygoCardWrapper(boolean isDummy){
    this.isDummy = isDummy;
  }

  /**
   * The dummy's card is null, so calling getTariffId on it throws NullPointerException.
   */
  public static PolygoCardWrapper getDummy(){
    return new PolygoCardWrapper(true);
  }

  @Override public int describeContents() {
    return 0;
  }

  @Override public void writeToParcel(Parcel dest, int flags) {
    dest.writeParcelable(polygoCard, flags);
    // Each flag is stored as a single byte, 1 for true and 0 for false, which the parcel
    // constructor reads back in the same order.
    dest.writeByte((byte) (isActive ? 1 : 0));
    dest.writeByte((byte) (wasEnteredByScan ? 1 : 0));
  }

  // Getters / Setters
  public PolygoCard getPolygoCard() {
    return polygoCard;
  }

  public void setPolygoCard(PolygoCard polygoCard) {
    this.polygoCard = polygoCard;
  }

  public boolean isActive() {
    return isActive;
  }

  public void setActive(boolean active) {
    isActive = active;
  }

  public boolean wasEnteredByScan() {
    return wasEnteredByScan;
  }

  public void setWasEnteredByScan(boolean value){
    this.wasEnteredByScan = value;
  }

  public int getTariffId (){
    return wasEnteredByScan ? polygoCard.getTariffId() :  polygoCard.getTariffIdWithZones();
  }
}
