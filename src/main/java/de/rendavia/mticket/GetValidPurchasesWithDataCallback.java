package de.rendavia.mticket;

import java.util.Collection;

/**
 * Receives the valid purchases on the main thread.
 */
public interface GetValidPurchasesWithDataCallback<T> {
    void onResult(Collection<T> purchases);

    void onError(Throwable throwable);
}
