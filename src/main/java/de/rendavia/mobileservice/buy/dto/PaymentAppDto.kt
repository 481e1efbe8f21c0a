/*
 * Serializable payment app entry holding an id and a package name, the latter read from the JSON
 * key package_name.
 */
package de.rendavia.mobileservice.buy.dto

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class PaymentAppDto(
    val id: String,
    @SerialName("package_name") val packageName: String,
)
