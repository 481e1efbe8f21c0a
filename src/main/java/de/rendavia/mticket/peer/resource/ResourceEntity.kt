/*
 * Immutable record of a resource's identifier, hashes, MIME type, size and URL.
 */
package de.rendavia.mticket.peer.resource

data class ResourceEntity(
    val identifier: String,
    val hash: String,
    val mimeType: String,
    val size: Int,
    val url: String,
    val resourceHash: String,
)
