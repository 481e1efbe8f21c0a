package de.rendavia.mticket.peer.storage;

import de.rendavia.mticket.request.HttpResponseStatus;

/**
 * Told on the main thread how many values were deleted, or why not.
 */
public interface DeleteStorageCallback {
    void onDeleted(int count);

    void onError(HttpResponseStatus status);
}
