/*
 * Reads and writes LocalDate as a JSON string in a fixed year-month-day pattern, using one shared
 * formatter in both directions.
 */
package de.rendavia.mobileservice.core.serilization

import java.time.LocalDate
import java.time.format.DateTimeFormatter
import java.util.Locale
import kotlinx.serialization.KSerializer
import kotlinx.serialization.descriptors.PrimitiveKind
import kotlinx.serialization.descriptors.PrimitiveSerialDescriptor
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder

private const val DATE_FORMAT_DEFAULT = "yyyy-MM-dd"

/**
 * Responsible for serialization and deserialization of LocalDate without type-specific data
 */
object LocalDateSerializer : KSerializer<LocalDate> {
    /**
     * Input needs a year of at least four digits, a two-digit month and a two-digit day, separated
     * by hyphens. Text that does not match makes parse throw DateTimeParseException.
     * DateTimeFormatter is immutable, so one instance serves every call.
     */
    private val formatter: DateTimeFormatter =
        DateTimeFormatter.ofPattern(DATE_FORMAT_DEFAULT, Locale.ENGLISH)

    override val descriptor: SerialDescriptor =
        PrimitiveSerialDescriptor(
            "java.time.LocalDate",
            PrimitiveKind.STRING
        )

    override fun deserialize(decoder: Decoder): LocalDate =
        LocalDate.parse(
            decoder.decodeString(),
            formatter
        )

    override fun serialize(
        encoder: Encoder,
        value: LocalDate
    ) = encoder.encodeString(formatter.format(value))
}
