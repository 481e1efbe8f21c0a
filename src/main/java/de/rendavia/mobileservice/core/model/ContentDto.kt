package de.rendavia.mobileservice.core.model

import de.rendavia.mobileservice.product.dto.ProductIdentifierDto
import com.google.gson.annotations.SerializedName
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * The content object of a layout field, as far as the app reads it: the sub-products a field
 * offers, its changeable condition (same shape as a visibility condition), its ticket role, its
 * fixed and default values, its validators and, for validation date fields, the date settings
 * (camelCase keys, see EosKeys.ValidationDateContent).
 */
@Serializable
data class ContentDto(
    @SerialName("subproduct_list") val subproductList: List<Map<String, ProductIdentifierDto>>? = null,
    val changeableif: VisibleIfDto? = null,
    @SerialName("ticket_role") val ticketRole: String? = null,
    val value: String? = null,
    val default: String? = null,
    val required: Boolean? = null,
    @SerialName("save_to_favourites") val saveToFavourites: Boolean? = null,
    val validators: List<ValidatorDto>? = null,
    val identifier: ProductIdentifierDto? = null,
    @SerializedName("interval") val interval: String? = null,
    @SerializedName("dateMin") val dateMin: String? = null,
    @SerializedName("dateMax") val dateMax: String? = null,
    @SerializedName("daysInPast") val daysInPast: Int? = null,
    @SerializedName("daysInFuture") val daysInFuture: Int? = null,
    @SerializedName("defaultTime") val defaultTime: Int? = null,
    @SerializedName("semesterType") val semesterType: Int? = null,
    @SerializedName("weekdayBlacklist") val weekdayBlacklist: List<Int>? = null,
)
