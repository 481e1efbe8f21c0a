/*
 * Models the manifest payload that kotlinx.serialization decodes, mapping snake_case JSON keys
 * onto Kotlin properties and parsing each holiday date through LocalDateSerializer.
 */
package de.rendavia.mobileservice.manifest.dto

import de.rendavia.mobileservice.core.serilization.LocalDateSerializer
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import java.time.LocalDate

/**
 * Wire keys come from SerialName, not property names, so product_hash fills manifestHash. Under
 * default Json settings, nullable properties without a default must still appear in the input.
 * Only semester, holidays and the deletion flag fall back to null or false when absent.
 */
@Serializable
data class ManifestResponseDto(
    @SerialName("product_hash")
    val manifestHash: String?,
    @SerialName("semester")
    val semester: Map<Int, List<SemesterDto>>? = null,
    @SerialName("holidays")
    val holidays: List<@Serializable(with = LocalDateSerializer::class) LocalDate>? = null,
    @SerialName("anonymous_type")
    val anonymousType: String?,
    @SerialName("resources")
    val resources: String?,
    @SerialName("htaccess_storage")
    val htaccessStorage: List<HtaccessStorageEntryDto>?,
    @SerialName("product_presets_hash")
    val productPresetsHash: String?,
    @SerialName("rentero_connect_servers")
    val renteroConnectServers: List<TConnectServerDto>?,
    @SerialName("default_account_deletion")
    val accountDeletionEnabled: Boolean = false,
    @SerialName("messages_hash")
    val messagesHash: String?,
)
