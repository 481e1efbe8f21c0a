/*
 * Request data carrying one optional htaccess string, which defaults to null.
 */
package de.rendavia.mobileservice.manifest.dto

data class ManifestRequestDto(
    val htaccess: String? = null
)
