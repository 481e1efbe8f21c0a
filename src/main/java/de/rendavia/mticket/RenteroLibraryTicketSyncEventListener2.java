package de.rendavia.mticket;

import de.rendavia.mticket.request.HttpResponseStatus;

import java.util.List;

public interface RenteroLibraryTicketSyncEventListener2 {
    void onTicketSyncFinished(boolean isDeleted);

    void onTicketSyncFailed(HttpResponseStatus status);

    /**
     * For listeners that show a loading state (the dashboard); the default does nothing.
     */
    default void setLoading() {
    }

    void onTicketMetaDownloadStarted(int count);

    void onTicketMetaDownloadFinished(List<String> purchaseIds);

    void onTicketMetaDownloadFailed(HttpResponseStatus httpResponseStatus, List<String> purchaseIds);

    void onTicketMetaDownloadStopped();
}
