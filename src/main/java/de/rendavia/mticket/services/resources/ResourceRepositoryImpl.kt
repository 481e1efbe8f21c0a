/*
 * Maps stored ResourceEntity rows to Resource models and back, field by field in the same order,
 * and leaves all storage to the DAO.
 */
package de.rendavia.mticket.services.resources

import de.rendavia.mticket.model.resource.Resource
import de.rendavia.mticket.peer.resource.ResourceDao
import de.rendavia.mticket.peer.resource.ResourceEntity
import javax.inject.Inject

class ResourceRepositoryImpl @Inject constructor(
    private val resourceDao: ResourceDao,
) : ResourceRepository {

    /**
     * Reads resourceHash from the first stored row only; with no rows the result is null.
     */
    override suspend fun getResourceHash(): String? = resourceDao.getAll().firstOrNull()?.resourceHash

    override suspend fun getAll(): List<Resource> = resourceDao.getAll().map { it.toModel() }

    override suspend fun getAllByResourceHash(resourceHash: String): List<Resource> =
        resourceDao.getAllByResourceHash(resourceHash).map { it.toModel() }

    override suspend fun getByIdentifier(identifier: String): Resource? = resourceDao.getByIdentifier(identifier)?.toModel()

    override suspend fun insertAll(resources: List<Resource>) {
        // The whole list goes to replaceAll in one call.
        resourceDao.replaceAll(resources.map {
            ResourceEntity(it.identifier, it.hash, it.mimeType, it.size, it.url, it.resourceHash)
        })
    }

    /**
     * Reverse of the mapping in insertAll.
     */
    private fun ResourceEntity.toModel() = Resource(identifier, hash, mimeType, size, url, resourceHash)
}
