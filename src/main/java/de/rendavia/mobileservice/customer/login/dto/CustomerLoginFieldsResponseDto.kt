/*
 * Maps the JSON key layout_blocks to a list of layout blocks for kotlinx.serialization.
 */
package de.rendavia.mobileservice.customer.login.dto

import de.rendavia.mobileservice.core.model.LayoutBlockDto
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * With no default value, decoding fails when layout_blocks is absent.
 */
@Serializable
data class CustomerLoginFieldsResponseDto(
    @SerialName("layout_blocks")
    val layoutBlocks: List<LayoutBlockDto>,
)
