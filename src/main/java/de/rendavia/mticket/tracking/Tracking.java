/*
 * Routes the shop's events to an external tracker, one per backend key. The single ShopTracker
 * builds a kind name and a parameter map for each event, then calls send. send looks up the active
 * backend at call time, so events follow backend switches. Trackers set through setExternalTracker
 * live in a map that is read on every send.
 */
package de.rendavia.mticket.tracking;

import android.app.Activity;

import de.rendavia.mticket.RenteroLibraryExternalTracker;
import de.rendavia.mticket.backend.BackendManager;
import de.rendavia.mticket.backend.structure.Backend;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The shop's tracker: its events go to the tracker the host registered for the active backend,
 * named with the backend's event prefix, when the backend has tracking.
 */
public final class Tracking {

    /**
     * ConcurrentHashMap lets trackers be set and events be sent from different threads. It rejects
     * null values, so setExternalTracker removes the entry instead of storing a null tracker.
     */
    private static final Map<String, RenteroLibraryExternalTracker> sExternalTrackers = new ConcurrentHashMap<>();

    private static final ShopTracker sTracker = new ShopTracker() {
        @Override
        public void trackPageEvent(Activity activity, String page) {
            send("page", param("page", page));
        }

        @Override
        public void trackButtonEvent(String button) {
            send("button", param("button", button));
        }

        @Override
        public void trackListItemEvent(String listItem, String value) {
            final Map<String, String> params = param("list_item", listItem);
            if (value != null) {
                params.put("value", value);
            }
            send("list_item", params);
        }

        @Override
        public void trackErrorEvent(String field, String message) {
            final Map<String, String> params = param("field", field);
            if (message != null) {
                params.put("message", message);
            }
            send("error", params);
        }

        @Override
        public void trackCartEvent(String event, TrackingProduct product) {
            // A null identifier or name is sent as the text "null" through String.valueOf.
            // Currency is added only when there is a price.
            final Map<String, String> params = param("event", event);
            params.put("product", String.valueOf(product.getIdentifier()));
            params.put("name", String.valueOf(product.getName()));
            if (product.getPrice() != null) {
                // toPlainString keeps exponent notation out of the value; for example, a price of
                // 1E+1 is sent as "10".
                params.put("price", product.getPrice().toPlainString());
                params.put("currency", String.valueOf(product.getCurrency()));
            }
            send("cart", params);
        }
    };

    private Tracking() {
    }

    public static ShopTracker getTracker() {
        return sTracker;
    }

    public static void setExternalTracker(String backendKey, RenteroLibraryExternalTracker tracker) {
        if (tracker == null) {
            sExternalTrackers.remove(backendKey);
        } else {
            sExternalTrackers.put(backendKey, tracker);
        }
    }

    /**
     * The map is a mutable HashMap so that callers can add optional keys after the first one.
     */
    private static Map<String, String> param(String key, String value) {
        final Map<String, String> params = new HashMap<>();
        params.put(key, value);
        return params;
    }

    /**
     * The event is dropped in three cases: no backend is active, the backend has no tracking
     * feature, or no tracker is registered under its key. Otherwise the kind is appended to the
     * backend's event prefix.
     */
    private static void send(String kind, Map<String, String> params) {
        final Backend backend = BackendManager.getActiveBackendOrNull();
        if (backend == null || !backend.hasFeatureTracking()) {
            return;
        }
        final RenteroLibraryExternalTracker tracker = sExternalTrackers.get(backend.getKey());
        if (tracker != null) {
            tracker.trackEvent(backend.getTrackerEventPrefix() + kind, params);
        }
    }
}
