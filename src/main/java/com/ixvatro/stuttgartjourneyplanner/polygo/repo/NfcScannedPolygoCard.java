package com.ixvatro.stuttgartjourneyplanner.polygo.repo;

import com.ixvatro.stuttgartjourneyplanner.polygo.utils.DateTimeCompact;

import java.util.ArrayList;
import java.util.Date;

/**
 * Corresponds to physical polygo card used. This encapsulates the detailed information obtained
 * from processing the nfc chip data
 */
public class NfcScannedPolygoCard {
  public static final String TAG = "PolygoCard";

  private ETicket eTicket;
  private ArrayList<byte[]> eTicketData;
  private Date periodStartDate; // 35Y
  private Date periodEndDate; // 35Y
  // Contains the complete extracted raw data from 35Y field
  private byte[] applicationInformationData;

  /**
   * Copies ai_data. The list clone is shallow, so the byte arrays inside stay shared with the
   * caller.
   */
  public NfcScannedPolygoCard(byte[] ai_data, ArrayList<byte[]> eTicket_data) {
    applicationInformationData = new byte[ai_data.length];
    eTicketData = (ArrayList<byte[]>) eTicket_data.clone();
    System.arraycopy(ai_data, 0, applicationInformationData, 0, applicationInformationData.length);

    readApplicationInfo(applicationInformationData);
    // Decoding runs in the constructor, so malformed chip data throws here.
    eTicket = new ETicket(eTicketData);
  }

  private void readApplicationInfo(byte[] data) {
    // Tag 35Y
    // Starting Date
    byte[] startDateCompact = new byte[4];
    // Period dates are four-byte compact values at bytes 16 to 19 and 20 to 23, so ai_data needs
    // at least 24 bytes.
    System.arraycopy(data, 16, startDateCompact, 0, startDateCompact.length);
    periodStartDate = new DateTimeCompact(startDateCompact).getCalendar().getTime();

    // End Date
    byte[] endDateCompact = new byte[4];
    System.arraycopy(data, 20, endDateCompact, 0, endDateCompact.length);
    periodEndDate = new DateTimeCompact(endDateCompact).getCalendar().getTime();
  }

  // Getters / Setters
  public ETicket getETicket() {
    return eTicket;
  }

  public Date getPeriodStartDate() {
    return periodStartDate;
  }

  public Date getPeriodEndDate() {
    return periodEndDate;
  }
}
