/*
 * Carries one correction for a named date field, decoded as the "date" variant of CorrectionDto.
 */
package de.rendavia.mobileservice.cartPrice.dto

import de.rendavia.mobileservice.core.serilization.ProductIdentifierSerializer
import de.rendavia.mobileservice.product.dto.ProductIdentifierDto
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * "date" is the discriminator value that selects this subclass during polymorphic decoding.
 */
@Serializable
@SerialName("date")
data class DateCorrectionDto(
    @Serializable(with = ProductIdentifierSerializer::class)
    val productIdentifier: ProductIdentifierDto?,
    @SerialName("field_name")
    val fieldName: String,
    @SerialName("field_request_block")
    val fieldRequestBlock: String,
    val message: String,
    @SerialName("corrected_value")
    val correctedValue: String?,
) : CorrectionDto()
