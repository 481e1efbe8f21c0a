/*
 * Resource storage: suspend lookups of all resources, those sharing a resource hash, or one by
 * identifier, and a whole-list replace.
 */
package de.rendavia.mticket.peer.resource

interface ResourceDao {

    suspend fun getAll(): List<ResourceEntity>

    suspend fun getAllByResourceHash(resourceHash: String): List<ResourceEntity>

    suspend fun getByIdentifier(identifier: String): ResourceEntity?

    /** Replaces the whole list. */
    suspend fun replaceAll(resources: List<ResourceEntity>)

    companion object {
        const val TABLE_NAME = "resource"
    }
}
