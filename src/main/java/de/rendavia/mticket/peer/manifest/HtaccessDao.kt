/*
 * Credential entries per host: insert and clear suspend, getByHost returns directly, and
 * getByHostAndRealm suspends and also filters by realm.
 */
package de.rendavia.mticket.peer.manifest

import de.rendavia.mticket.model.manifest.SimpleHtaccessStorageEntry

interface HtaccessDao {

    suspend fun insertAll(entries: List<SimpleHtaccessStorageEntry>)

    suspend fun deleteAll()

    fun getByHost(host: String): List<SimpleHtaccessStorageEntry>

    suspend fun getByHostAndRealm(host: String, realm: String?): List<SimpleHtaccessStorageEntry>

    companion object {
        const val TABLE_NAME = "htaccess"
    }
}
