/*
 * Holds one payment option as exchanged in JSON, mapping each snake_case key to a Kotlin property
 * through kotlinx.serialization, with layout blocks and init parameters carried as their own
 * nested types.
 */
package de.rendavia.mobileservice.payment.dto

import de.rendavia.mobileservice.cartPrice.dto.InitParametersDto
import de.rendavia.mobileservice.core.model.LayoutBlockDto
import de.rendavia.mobileservice.core.serilization.InitParametersSerializer
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Under the default Json configuration, properties without a default (id, method, provider, name,
 * hintText, stored, storable, storableStandalone, deletable, type and defaultSettable) must appear
 * as keys or decoding fails, although defaultSettable may be null. A missing selectable key
 * becomes true. The nullable flags hasAdditionalStep, customerDefault and systemDefault become
 * false only when their key is absent, while an explicit JSON null keeps them null, so callers
 * must treat null separately. The init_parameters value is decoded by InitParametersSerializer
 * rather than the generated serializer.
 */
@Serializable
data class PaymentDto(
    @SerialName("id")                                  val id: String,
    @SerialName("method")                              val method: String,
    @SerialName("provider")                            val provider: String,
    @SerialName("name")                                val name: String,
    @SerialName("logo_resource_identifier")            val logoResourceIdentifier: String? = null,
    @SerialName("logo_resource_identifier_quickcheckout") val logoResourceIdentifierQuickcheckout: String? = null,
    @SerialName("quick_checkout_supported")            val quickCheckoutSupported: Boolean? = null,
    @SerialName("hint_text")                           val hintText: String,
    @SerialName("has_additional_step")                 val hasAdditionalStep: Boolean? = false,
    @SerialName("needed_features")                     val neededFeatures: List<String>? = null,
    @SerialName("layout_blocks")                       val layoutBlocks: List<LayoutBlockDto>? = null,
    @SerialName("stored")                              val stored: Boolean,
    @SerialName("storable")                            val storable: Boolean,
    @SerialName("storable_standalone")                 val storableStandalone: Boolean,
    @SerialName("customer_default")                    val customerDefault: Boolean? = false,
    @SerialName("system_default")                      val systemDefault: Boolean? = false,
    @SerialName("selectable")                          val selectable: Boolean = true,
    @SerialName("deletable")                           val deletable: Boolean,
    @SerialName("type")                                val type: String,
    @SerialName("default_settable")                    val defaultSettable: Boolean?,
    @SerialName("logo_url")                            val logoUrl: String? = null,
    @SerialName("hint_text_for_anonymous_quick_checkout") val hintTextForAnonymousQuickCheckout: String? = null,
    @SerialName("tint_color")                          val tintColor: String? = null,
    @SerialName("text_color")                          val textColor: String? = null,
    @SerialName("init_parameters")
    @Serializable(with = InitParametersSerializer::class)
    val initParameters: InitParametersDto? = null
)
