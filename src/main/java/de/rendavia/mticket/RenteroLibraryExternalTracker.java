package de.rendavia.mticket;

import java.util.Map;

/**
 * Receives the shop's tracking events for a backend.
 */
public interface RenteroLibraryExternalTracker {
    void trackEvent(String event, Map<String, String> parameters);
}
