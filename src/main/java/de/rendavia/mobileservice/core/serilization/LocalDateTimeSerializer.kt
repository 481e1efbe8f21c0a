/*
 * Converts LocalDateTime to and from a JSON string, accepting two text layouts on input but
 * writing only one. Reading tries the hyphenated year-first layout and falls back to the dotted
 * day-first layout. Writing always uses the year-first layout, so a value read in the dotted
 * layout comes back out year-first.
 */
package de.rendavia.mobileservice.core.serilization

import java.time.LocalDateTime
import java.time.format.DateTimeFormatter
import java.util.Locale
import kotlinx.serialization.KSerializer
import kotlinx.serialization.descriptors.PrimitiveKind
import kotlinx.serialization.descriptors.PrimitiveSerialDescriptor
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder

private const val DATE_FORMAT_DEFAULT = "yyyy-MM-dd HH:mm:ss"
private const val DATE_FORMAT_PRODUCT = "dd.MM.yyyy HH:mm:ss"

/**
 * Responsible for serialization and deserialization of LocalDateTime without type-specific data
 */
@Suppress("SwallowedException")
object LocalDateTimeSerializer : KSerializer<LocalDateTime> {
    private val formatter: DateTimeFormatter =
        DateTimeFormatter.ofPattern(DATE_FORMAT_DEFAULT, Locale.ENGLISH)

    private val formatterProduct: DateTimeFormatter =
        DateTimeFormatter.ofPattern(DATE_FORMAT_PRODUCT, Locale.ENGLISH)

    override val descriptor: SerialDescriptor =
        PrimitiveSerialDescriptor(
            "java.time.LocalDateTime",
            PrimitiveKind.STRING
        )

    override fun deserialize(decoder: Decoder): LocalDateTime {
        val dateString = decoder.decodeString()
        // Any failure of the first parse is caught, Throwable included. If the dotted layout also
        // fails, its DateTimeParseException reaches the caller, so the reported error comes from
        // the second attempt only.
        try {
            return LocalDateTime.parse(dateString, formatter)
        } catch (ex: Throwable) {
            // falls back to the product date format below
        }
        return LocalDateTime.parse(dateString, formatterProduct)
    }

    override fun serialize(encoder: Encoder, value: LocalDateTime) =
        encoder.encodeString(formatter.format(value))
}
