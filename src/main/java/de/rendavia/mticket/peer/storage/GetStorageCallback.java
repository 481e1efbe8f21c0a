package de.rendavia.mticket.peer.storage;

/**
 * Receives a customer storage (or one of its items; null when there is none) on the main thread.
 */
public interface GetStorageCallback<T> {
    void onResult(T result);

    void onError(Throwable throwable);
}
