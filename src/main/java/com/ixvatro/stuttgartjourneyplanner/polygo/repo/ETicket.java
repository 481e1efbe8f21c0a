/*
 * Decodes two raw NFC records of a ticket into dates, ids, price and zones. All decoding runs once
 * in the constructor. The first record is read at fixed byte offsets for the order id, product id,
 * tariff id and validity dates. The second record is turned into a hex string and searched for
 * marker sequences to find the price, zone count and zone ids. The getters only return stored
 * results, and fields whose marker is not found keep their defaults.
 */
package com.ixvatro.stuttgartjourneyplanner.polygo.repo;

import com.ixvatro.stuttgartjourneyplanner.polygo.activities.NfcScanActivity;
import com.ixvatro.stuttgartjourneyplanner.polygo.utils.DateTimeCompact;

import java.util.ArrayList;
import java.util.Date;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Etickets & Tarifftype
 */
public class ETicket {
  /**
   * Sentinel for a marker not found exactly once, and also the lone zone id returned when the zone
   * sequence is unusable.
   */
  private static final int UNKOWN_POSITION_VALUE = -1;

  private Date startDate;
  private Date endDate;
  private Long price;
  private String endCustomerName;
  private Long numOfZones;
  private Long productId;
  private Long orderId;
  private int tariffId;
  /**
   * Stays [0] unless a single byte-aligned DC is found in the second record.
   */
  private int[] zoneIds = new int[1];
  private boolean isDtTicket = false;

  public ETicket(ArrayList<byte[]> data) {
    initETicket(data);
  }

  /**
   * Needs at least two records, and the first must hold at least 22 bytes because the end date
   * ends at offset 21; otherwise get or arraycopy throws.
   */
  private void initETicket(ArrayList<byte[]> data) {
    decodeTag1Data(data.get(0));
    decodeTag2Data(data.get(1));
  }

  private void decodeTag1Data(byte[] data) {
    // Extract and process order Id
    byte[] orderIdHex = new byte[6];
    System.arraycopy(data, 2, orderIdHex, 0, orderIdHex.length);
    // Bytes 2 to 7, parsed as base 16 with the first byte most significant; six bytes always fit
    // in a long.
    orderId = Long.parseLong(NfcScanActivity.byteArrayToHexString(orderIdHex), 16);

    // Extracting data objects I care about - productId & tariffId
    byte[] tariffIdHex = new byte[4];
    System.arraycopy(data, 8, tariffIdHex, 0, tariffIdHex.length);
    // Bytes 8 to 11 form productId, and tariffId below reuses only bytes 8 and 9. With 00 05 12 34
    // there, productId is 0x51234 = 332340 and tariffId is 5.
    productId = Long.parseLong(NfcScanActivity.byteArrayToHexString(tariffIdHex), 16);

    tariffIdHex = new byte[2];
    System.arraycopy(data, 8, tariffIdHex, 0, tariffIdHex.length);
    tariffId = Integer.parseInt(NfcScanActivity.byteArrayToHexString(tariffIdHex), 16);

    // Process start Date
    byte[] startDateCompact = new byte[4];
    System.arraycopy(data, 14, startDateCompact, 0, startDateCompact.length);
    startDate = new DateTimeCompact(startDateCompact).getCalendar().getTime();

    // Process end Date
    byte[] endDateCompact = new byte[4];
    System.arraycopy(data, 18, endDateCompact, 0, endDateCompact.length);
    endDate = new DateTimeCompact(endDateCompact).getCalendar().getTime();
  }

  private void decodeTag2Data(byte[] data) {

    //Prepare search for ZonesIds (DC) and Price/Numzones hexSequence (DA11)
    String dataHexString = NfcScanActivity.byteArrayToHexString(data);
    // Price and zone count are read at fixed offsets, not relative to where DA11 sits, and both
    // stay null if DA11 is missing or repeated. For example, bytes 12 to 14 of 00 01 F4 give a
    // price of 500.
    if ((getMatchedTagStartPosition("DA11", dataHexString) != UNKOWN_POSITION_VALUE)) {
      byte[] priceHex = new byte[3];
      System.arraycopy(data, 12, priceHex, 0, 3);
      price = Long.parseLong(NfcScanActivity.byteArrayToHexString(priceHex),16);

      byte[] numZonesHex = new byte[1];
      System.arraycopy(data, 17, numZonesHex, 0, 1);
      numOfZones = Long.parseLong(NfcScanActivity.byteArrayToHexString(numZonesHex), 16);
    }

    if (getMatchedTagStartPosition("DC", dataHexString)!=UNKOWN_POSITION_VALUE){
      // This should contain the zones I care about
      zoneIds = extractZoneIds(dataHexString);
    }

  }

  /**
   * Uses the last 185A occurrence at any alignment. Without one, any 1388 marks the ticket as DT
   * and yields all eight zones; otherwise the result is [-1].
   */
  private int[] extractZoneIds(String data) {

    ArrayList<Integer> matchSequenceStartPositions = new ArrayList<>();
    int[] zoneIds = new int[1];
    Matcher pattern;

    pattern = Pattern.compile("185A").matcher(data);
    while (pattern.find()) {
      matchSequenceStartPositions.add(pattern.start());
    }

    String idSequence = "";
    if (!matchSequenceStartPositions.isEmpty()) {
      int matchSequenceStartPosition =
          matchSequenceStartPositions.get(matchSequenceStartPositions.size() - 1);
      // The last four hex digits, two bytes, are excluded from the sequence.
      idSequence = data.substring(
          matchSequenceStartPosition + 4,
          data.length() - 4
      );

      String startingZoneId = data.substring(matchSequenceStartPosition - 2,
          matchSequenceStartPosition);

      // When the two hex digits before the marker are 05 and the sequence is exactly 000001, the
      // result expands to all eight zones.
      if (idSequence.equals("000001") && startingZoneId.equals("05")) {
        return new int[] { 1, 2, 3, 4, 5, 6, 7, 8 };
      }
      // If the six hex digits after the marker contain no 00000, they are skipped and the sequence
      // starts three bytes later.
      String lengthValuePart = data.substring(matchSequenceStartPosition + 4,
          matchSequenceStartPosition + 10);

      matchSequenceStartPositions.clear();
      pattern = Pattern.compile("00000").matcher(lengthValuePart);
      while (pattern.find())
        matchSequenceStartPositions.add(pattern.start());

      if (matchSequenceStartPositions.isEmpty()) {
        idSequence =
            data.substring(matchSequenceStartPosition + 10, data.length() - 4);
      }
    } else {
      pattern = Pattern.compile("1388").matcher(data);
      while (pattern.find()) {
        matchSequenceStartPositions.add(pattern.start());
      }
      if (!matchSequenceStartPositions.isEmpty()) {
        this.isDtTicket = true;
        // DT ticket is a whole tariff
        return new int[] { 1, 2, 3, 4, 5, 6, 7, 8 };
      }

    }

    // The zone sequence must be a non-empty multiple of six hex digits
    if (idSequence.length() < 6 || idSequence.length() % 6 != 0) {
      zoneIds[0] = UNKOWN_POSITION_VALUE;
      return zoneIds;
    }

    // Every 0 is dropped and each remaining digit becomes one zone. For example, the marker
    // followed by 000001000002 and two trailing bytes keeps that 12-digit sequence, which becomes
    // [1, 2].
    idSequence =  idSequence.replaceAll("0", "");
    zoneIds = new int[idSequence.length()];
    for (int i = 0; i < idSequence.length();i++){
      zoneIds[i]=(int) idSequence.charAt(i)-'0';
    }

    return zoneIds;
  }

  /**
   * Counts only matches at even offsets, which are byte-aligned in the hex string, and returns
   * that offset only when exactly one exists; none or several give -1.
   */
  private int getMatchedTagStartPosition(String tagPattern, String data){
    ArrayList<Integer> matchPositions = new ArrayList<>();
    Matcher m = Pattern.compile(tagPattern).matcher(data);
    while (m.find()) {
      if (m.start() % 2 == 0) {
        matchPositions.add(m.start());
      }
    }
    if (matchPositions.isEmpty() || matchPositions.size() != 1) {
      return UNKOWN_POSITION_VALUE;
    }

    return matchPositions.get(0);
  }

  // Getters / Setters
  public Date getStartDate() {
    return startDate;
  }


  public Date getEndDate() {
    return endDate;
  }


  public Long getPrice() {
    return price;
  }

  public String getEndCustomerName() {
    return endCustomerName;
  }


  public Long getNumOfZones() {
    return numOfZones;
  }

  public Long getProductId() {
    return productId;
  }

  public Long getOrderId() {
    return orderId;
  }

  public int getTariffId() {
    return tariffId;
  }

  public int[] getZoneIds() {
    return zoneIds;
  }

  public boolean isDtTicket() {
    return isDtTicket;
  }
}
