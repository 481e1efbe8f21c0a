package de.rendavia.mobileservice.product.dto

import de.rendavia.mobileservice.core.model.LayoutBlockDto
import de.rendavia.mobileservice.core.serilization.BigDecimalSerializer
import de.rendavia.mobileservice.core.serilization.LocalDateTimeSerializer
import java.math.BigDecimal
import java.time.LocalDateTime
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * One product of the catalogue with the layout blocks its purchase form is built from.
 */
@Serializable
data class ProductDto(
    val identifier: ProductIdentifierDto,
    @SerialName("ticket_name") val ticketName: String? = null,
    @SerialName("ticket_matching_name") val ticketMatchingName: String? = null,
    @SerialName("ticket_description") val ticketDescription: String? = null,
    @SerialName("ticket_description_html") val ticketDescriptionHtml: String? = null,
    @SerialName("sale_date_from") @Serializable(with = LocalDateTimeSerializer::class) val saleDateFrom: LocalDateTime? = null,
    @SerialName("sale_date_to") @Serializable(with = LocalDateTimeSerializer::class) val saleDateTo: LocalDateTime? = null,
    @SerialName("layout_blocks") val layoutBlocks: List<LayoutBlockDto> = emptyList(),
    val anonymous: Boolean = false,
    @SerialName("divergent_price_hint") val divergentPriceHint: String? = null,
    @SerialName("instantly_validity_hint") val instantlyValidityHint: String? = null,
    @SerialName("purchasable_via_timetable") val purchasableViaTimetable: Boolean = false,
    @SerialName("external_id") val externalId: String? = null,
    @SerialName("storable_as_favorite") val storableAsFavorite: Boolean = false,
    @SerialName("is_unsaleable") val isUnsaleable: Boolean = false,
    @SerialName("needs_authentication") val needsAuthentication: Boolean = false,
    @SerialName("semester_type") val semesterType: Int = 0,
    @SerialName("starting_price") @Serializable(with = BigDecimalSerializer::class) val startingPrice: BigDecimal? = null,
    val currency: String? = null,
    @SerialName("next_action") val nextAction: NextActionDto? = null,
    @SerialName("ticket_security_enabled") val ticketSecurityEnabled: Boolean = false,
    @SerialName("ticket_security_fallback") val ticketSecurityFallback: Boolean = false,
)
