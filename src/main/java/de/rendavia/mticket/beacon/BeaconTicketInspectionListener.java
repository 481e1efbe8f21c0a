package de.rendavia.mticket.beacon;

/**
 * Told when a ticket inspection (a beacon of the inspection staff) comes near and when it has
 * gone; called on the main thread.
 */
public interface BeaconTicketInspectionListener {

    /**
     * @param result the closest beacon; called again when another beacon becomes the closest
     */
    void onTicketInspectionInProgress(BeaconScanResult result);

    void onTicketInspectionFinished();
}
