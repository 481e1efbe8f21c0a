/*
 * Receives either whether a subscription is available or a Throwable on failure.
 */
package de.rendavia.mticket;

public interface SubscriptionAvailableCallback {
    void onAvailabilityResult(boolean isSubscriptionAvailable);

    void onError(Throwable throwable);
}
