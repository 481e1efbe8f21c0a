package de.rendavia.mticket.services.resources

import de.rendavia.mticket.model.resource.Resource

/**
 * The list of downloadable resources (logos, ticket colours) of the manifest.
 */
interface ResourceRepository {

    /** The hash of the stored list, or null when none is stored. */
    suspend fun getResourceHash(): String?

    suspend fun getAll(): List<Resource>

    suspend fun getAllByResourceHash(resourceHash: String): List<Resource>

    suspend fun getByIdentifier(identifier: String): Resource?

    /** Replaces the stored list. */
    suspend fun insertAll(resources: List<Resource>)
}
