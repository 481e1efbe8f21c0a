/*
 * Receives events for each purchase's ticket download (start, finish, failure with a code), plus
 * one when all downloads end.
 */
package de.rendavia.mticket;

public interface RenteroLibraryTicketDownloadEventListener {
    void onTicketDownloadStarted(String purchaseId);

    void onTicketDownloadFinished(String purchaseId);

    void onTicketDownloadFailed(String purchaseId, int errorCode);

    void onAllTicketDownloadsFinished();
}
