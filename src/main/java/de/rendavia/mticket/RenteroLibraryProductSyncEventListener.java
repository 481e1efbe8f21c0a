package de.rendavia.mticket;

public interface RenteroLibraryProductSyncEventListener {
    void onProductSyncFinished();

    /**
     * @param httpResponseStatus the status code of the failed sync
     */
    void onProductSyncFailed(int httpResponseStatus);
}
