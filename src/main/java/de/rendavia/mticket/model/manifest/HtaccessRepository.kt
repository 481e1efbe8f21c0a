package de.rendavia.mticket.model.manifest

import java.net.URL

/**
 * The basic auth credentials of the manifest, by host, protocol and port.
 */
interface HtaccessRepository {

    suspend fun insertAll(entries: List<SimpleHtaccessStorageEntry>)

    suspend fun deleteAll()

    /** The entries for the URL's host, protocol and port; for callers off the main thread. */
    fun getAllWithMatchingURLBlocking(url: URL): List<SimpleHtaccessStorageEntry>

    suspend fun getAllWithMatchingHostAndRealm(host: String, realm: String?): List<SimpleHtaccessStorageEntry>
}
