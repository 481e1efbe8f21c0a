package de.rendavia.mobileservice.core.model

import de.rendavia.mobileservice.core.serilization.JsonTextSerializer
import de.rendavia.mobileservice.product.dto.ProductIdentifierDto
import com.google.gson.annotations.SerializedName
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * The content object of a layout field, as far as the app reads it: the sub-products a field
 * offers, its changeable and visibility conditions (same shape), its ticket role, its fixed and
 * default values (as text, whatever JSON type the server sends), its validators, the product it
 * names, for validation date fields the date settings (camelCase keys, see
 * EosKeys.ValidationDateContent), and the settings other field types read from the content JSON
 * (price and currency of summary items, bounds of quantities, zone inputs).
 */
@Serializable
data class ContentDto(
    @SerialName("subproduct_list") val subproductList: List<Map<String, ProductIdentifierDto>>? = null,
    val changeableif: VisibleIfDto? = null,
    @SerialName("ticket_role") val ticketRole: String? = null,
    val visibleif: VisibleIfDto? = null,
    @Serializable(with = JsonTextSerializer::class) val value: String? = null,
    @Serializable(with = JsonTextSerializer::class) val default: String? = null,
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
    @Serializable(with = JsonTextSerializer::class) val price: String? = null,
    @Serializable(with = JsonTextSerializer::class) val currency: String? = null,
    @Serializable(with = JsonTextSerializer::class) val min: String? = null,
    @Serializable(with = JsonTextSerializer::class) val max: String? = null,
    @Serializable(with = JsonTextSerializer::class) val zones: String? = null,
    @Serializable(with = JsonTextSerializer::class) @SerialName("required_zones") val requiredZones: String? = null,
    @Serializable(with = JsonTextSerializer::class) @SerialName("zone_type") val zoneType: String? = null,
    @Serializable(with = JsonTextSerializer::class) @SerialName("min_length") val minLength: String? = null,
    @Serializable(with = JsonTextSerializer::class) @SerialName("max_length") val maxLength: String? = null,
)
