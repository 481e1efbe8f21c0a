/*
 * Response body whose JSON layout_blocks array is deserialized into a list of LayoutBlockDto
 * entries.
 */
package de.rendavia.mobileservice.tconnect.dto

import de.rendavia.mobileservice.core.model.LayoutBlockDto
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class TConnectListResponseDto(
    @SerialName("layout_blocks")
    val layoutBlocks: List<LayoutBlockDto>,
)
