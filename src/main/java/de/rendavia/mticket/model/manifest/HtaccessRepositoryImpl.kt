/*
 * Backs HtaccessRepository with HtaccessDao: inserts, deletes and host and realm lookups pass
 * straight through, while the URL lookup fetches the host's rows and narrows them by protocol and
 * port.
 */
package de.rendavia.mticket.model.manifest

import de.rendavia.mticket.peer.manifest.HtaccessDao
import java.net.URL
import javax.inject.Inject

class HtaccessRepositoryImpl @Inject constructor(
    private val htaccessDao: HtaccessDao,
) : HtaccessRepository {

    override suspend fun insertAll(entries: List<SimpleHtaccessStorageEntry>) = htaccessDao.insertAll(entries)

    override suspend fun deleteAll() = htaccessDao.deleteAll()

    override fun getAllWithMatchingURLBlocking(url: URL): List<SimpleHtaccessStorageEntry> {
        val port = if (url.port == -1) url.defaultPort else url.port
        return htaccessDao.getByHost(url.host).filter {
            it.protocol.equals(url.protocol, ignoreCase = true) && it.port == port
        }
    }

    override suspend fun getAllWithMatchingHostAndRealm(host: String, realm: String?): List<SimpleHtaccessStorageEntry> =
        htaccessDao.getByHostAndRealm(host, realm)
}
