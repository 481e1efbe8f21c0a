/*
 * Receives the htaccess entries found by an asynchronous host and realm lookup.
 */
package de.rendavia.mticket.model.manifest;

import java.util.List;

public interface HtaccessLoadedCallback {
    void onHtaccessLoaded(List<? extends SimpleHtaccessStorageEntry> htaccessStorageEntries);
}
