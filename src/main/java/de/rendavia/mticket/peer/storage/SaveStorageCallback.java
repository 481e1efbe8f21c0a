package de.rendavia.mticket.peer.storage;

import de.rendavia.mticket.request.HttpResponseStatus;

/**
 * Told on the main thread whether the server took the saved values.
 */
public interface SaveStorageCallback<T> {
    void onSaved(T saved);

    void onRejected(T rejected, HttpResponseStatus status, String message);

    void onError(Throwable throwable);
}
