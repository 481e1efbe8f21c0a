/*
 * Request data holding an optional htaccess string, which is null when omitted.
 */
package de.rendavia.mobileservice.product.dto

data class ProductStaticRequestDto(
    val htaccess: String? = null
)
