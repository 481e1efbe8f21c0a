/*
 * Turns a ticket body in JSON into a WebViewTicket. The body is decoded by ticketJson into a
 * TicketDto, and a chain of extension mappers then converts it. The header takes one of two paths:
 * HeaderOneDto becomes a four-slot HeaderConfiguration.One, and HeaderTwoDto becomes a row-based
 * HeaderConfiguration.Two. A HeaderOneDto on a "vdv" ticket is instead rebuilt as a two-row Two
 * layout. One ImageDecoder is built per ticket from the DTO's images and passed down to every
 * image mapper, while colors become Long values through convertColorString.
 */
package de.rendavia.mobility.ticket.common

import de.rendavia.mobility.ticket.api.AccelerometerImageElement
import de.rendavia.mobility.ticket.api.AnalogClockElement
import de.rendavia.mobility.ticket.api.AnimatedImageElement
import de.rendavia.mobility.ticket.api.BarcodeConfiguration
import de.rendavia.mobility.ticket.api.CascadingStyleSheetInjection
import de.rendavia.mobility.ticket.api.ColorElement
import de.rendavia.mobility.ticket.api.CounterElement
import de.rendavia.mobility.ticket.api.GradientElement
import de.rendavia.mobility.ticket.api.HeaderConfiguration
import de.rendavia.mobility.ticket.api.ImageElement
import de.rendavia.mobility.ticket.api.Padding
import de.rendavia.mobility.ticket.api.SecurityDotsElement
import de.rendavia.mobility.ticket.api.TextElement
import de.rendavia.mobility.ticket.api.TextProperties
import de.rendavia.mobility.ticket.api.TicketHeaderBackground
import de.rendavia.mobility.ticket.api.TicketHeaderColumn
import de.rendavia.mobility.ticket.api.TicketHeaderElement
import de.rendavia.mobility.ticket.api.TicketHeaderOne
import de.rendavia.mobility.ticket.api.TicketHeaderRow
import de.rendavia.mobility.ticket.api.TicketHeaderSlot
import de.rendavia.mobility.ticket.api.TicketHeaderTwo
import de.rendavia.mobility.ticket.api.TopBarConfig
import de.rendavia.mobility.ticket.api.WebViewTicket
import de.rendavia.mobility.ticket.common.AnimationDto.CircularAnimationDto
import de.rendavia.mobility.ticket.common.AnimationDto.LinearAnimationDto
import de.rendavia.mobility.ticket.common.HeaderContentDto.AnalogClockHeaderContentDto
import de.rendavia.mobility.ticket.common.HeaderContentDto.AnimatedImageHeaderContentDto
import de.rendavia.mobility.ticket.common.HeaderContentDto.ColorHeaderContentDto
import de.rendavia.mobility.ticket.common.HeaderContentDto.GradientColorHeaderContentDto
import de.rendavia.mobility.ticket.common.HeaderContentDto.GyroscopeImageHeaderContentDto
import de.rendavia.mobility.ticket.common.HeaderContentDto.ImageHeaderContentDto
import de.rendavia.mobility.ticket.common.HeaderContentDto.Inherit
import de.rendavia.mobility.ticket.common.HeaderContentDto.SecurityDotsHeaderContentDto
import de.rendavia.mobility.ticket.common.HeaderContentDto.TextContentDto
import de.rendavia.mobility.ticket.common.HeaderContentDto.TextDto
import de.rendavia.mobility.ticket.common.HeaderContentDto.TicketHeaderContentCountDownDto
import de.rendavia.mobility.ticket.common.HeaderContentDto.TicketHeaderContentCountUpDto
import de.rendavia.mobility.ticket.common.HeaderContentDto.TicketHeaderCounterDto

import java.time.Instant

import kotlin.time.Duration
import kotlin.time.Duration.Companion.seconds

import kotlinx.serialization.json.Json
import kotlinx.serialization.modules.plus

/**
 * Parses a compat layer ticket [json] into [WebViewTicket].
 */
fun deserializeJsonAndCreateWebViewTicket(
    bodyHtml: String,
    ticketId: String,
    validityBegin: Instant,
    validityEnd: Instant,
    purchaseDatetime: Instant,
    barcodeConfiguration: BarcodeConfiguration = BarcodeConfiguration.Embedded,
    topBarConfig: TopBarConfig? = null,
): WebViewTicket =
    ticketJson.decodeFromString(MobileShopCompatLayerSerializer, bodyHtml)
        .toWebViewTicket(
            ticketId = ticketId,
            validityStart = validityBegin,
            validityEnd = validityEnd,
            timeOfPurchase = purchaseDatetime,
            barcodeConfiguration = barcodeConfiguration,
            topBarConfig = topBarConfig,
        )

/**
 * Caller-supplied ids, instants, barcode and top bar settings are copied unchanged, and the rest
 * comes from the DTO. The hold-off duration is header.warnTime read as whole seconds, so a
 * warnTime of 30 gives 30 s.
 */
internal fun TicketDto.toWebViewTicket(
    ticketId: String,
    validityStart: Instant,
    validityEnd: Instant,
    timeOfPurchase: Instant,
    barcodeConfiguration: BarcodeConfiguration,
    topBarConfig: TopBarConfig?,
): WebViewTicket {
    // Built once so that header slots and the background image all resolve keys against the same
    // images of this ticket.
    val imageDecoder = ImageDecoder(images)
    // backgroundImage is wrapped in runCatching, so any exception while loading the "background"
    // key yields null instead of failing the ticket. headerAsOverlay comes from the fixed flag for
    // header one and from global.overlay for header two.
    return WebViewTicket(
        ticketId = ticketId,
        validityStart = validityStart,
        validityEnd = validityEnd,
        timeOfPurchase = timeOfPurchase,
        holdOffDuration = java.time.Duration.ofSeconds(header.warnTime.toLong()),
        header = header.toHeaderConfiguration(type, imageDecoder),
        pages = pages,
        css = CascadingStyleSheetInjection(
            global = styles.global,
            valid = styles.valid,
            warn = styles.warn,
            future = styles.future,
            invalid = styles.invalid
        ),
        backgroundImage = runCatching { imageDecoder.getImageDataForKey("background") }.getOrNull(),
        barcodeConfiguration = barcodeConfiguration,
        headerAsOverlay = when (val h = header) {
            is HeaderOneDto -> h.fixed
            is HeaderTwoDto -> h.global.overlay
        },
        topBar = topBarConfig,
    )
}

/**
 * For HeaderTwoDto, a global layout without rows throws IllegalArgumentException, while the
 * per-state layouts may be null.
 */
internal fun HeaderDto.toHeaderConfiguration(type: String?, imageDecoder: ImageDecoder): HeaderConfiguration =
    when (this) {
        is HeaderOneDto -> {
            // Inherit slots in global become null and map to Empty later. Only global is stripped,
            // so Inherit slots in valid, warn, future and invalid still reach the One branch as
            // TicketHeaderSlot.Inherit.
            val headerOneDto = copy(global = global.removeInherit())
            // The match is exact and case-sensitive; a null type or any other value takes the
            // HeaderConfiguration.One branch.
            if (type == "vdv") { //VDV Ticket needs special rendering
                headerOneDto.asVdvTicketHeaderTwo(height, imageDecoder)
            } else {
                // Each state header is mapped only when present, so absent states stay null.
                HeaderConfiguration.One(
                global = headerOneDto.global.toTicketHeaderOne(imageDecoder),
                valid = headerOneDto.valid?.toTicketHeaderOne(imageDecoder),
                warn = headerOneDto.warn?.toTicketHeaderOne(imageDecoder),
                future = headerOneDto.future?.toTicketHeaderOne(imageDecoder),
                invalid = headerOneDto.invalid?.toTicketHeaderOne(imageDecoder),
            )
            }
        }
        is HeaderTwoDto -> HeaderConfiguration.Two(
            global = global.toTicketHeaderTwo(imageDecoder)
                ?: throw IllegalArgumentException("global should contain rows"),
            valid = valid?.toTicketHeaderTwo(imageDecoder),
            warn = warn?.toTicketHeaderTwo(imageDecoder),
            future = future?.toTicketHeaderTwo(imageDecoder),
            invalid = invalid?.toTicketHeaderTwo(imageDecoder),
        )
    }

/**
 * Null slots map to Empty and Inherit slots to TicketHeaderSlot.Inherit. A background that is not
 * a color or gradient throws.
 */
internal fun HeaderCompilationDto.toTicketHeaderOne(imageDecoder: ImageDecoder): TicketHeaderOne = TicketHeaderOne(
    background = background?.toTicketHeaderBackground(),
    left = left.toTicketHeaderSlot(imageDecoder),
    top = top.toTicketHeaderSlot(imageDecoder),
    right = right.toTicketHeaderSlot(imageDecoder),
    bottom = bottom.toTicketHeaderSlot(imageDecoder),
)

/**
 * Returns null only when rows is null, and callers decide whether that is an error.
 */
internal fun HeaderLayoutDto.toTicketHeaderTwo(imageDecoder: ImageDecoder): TicketHeaderTwo? {
    // Without rows there is no header, the background is not checked
    val rows = rows ?: return null
    return TicketHeaderTwo(
        rows = rows.map {
            // The as? cast drops columns that map to Empty or Inherit, so a row can hold fewer
            // elements than the JSON has columns. Column width becomes rowWeight, and the margins
            // map left to start and right to end.
            TicketHeaderRow(
                height = it.height,
                elements = it.columns.mapNotNull { column ->
                    (column.toTicketHeaderSlot(imageDecoder) as? TicketHeaderElement)
                        ?.let { slotElement ->
                            TicketHeaderColumn.Element(
                                element = slotElement,
                                rowWeight = column.width,
                                padding = Padding(
                                    start = column.marginLeft,
                                    top = column.marginTop,
                                    end = column.marginRight,
                                    bottom = column.marginBottom,
                                )
                            )
                        }
                },
                background = it.background?.toTicketHeaderBackground(),
            )
        },
        background = background?.toTicketHeaderBackground(),
    )
}

/**
 * Only plain colors and gradients are accepted as backgrounds. Any other content type throws
 * IllegalArgumentException naming its class.
 */
private fun HeaderContentDto.toTicketHeaderBackground(): TicketHeaderBackground = when (this) {
    is ColorHeaderContentDto -> map()
    is GradientColorHeaderContentDto -> map()
    else -> throw IllegalArgumentException("Content of type ${javaClass.simpleName} cannot be used as background.")
}

/**
 * This when has no else branch, so each HeaderContentDto subtype must be listed here, and a new
 * subtype needs a new branch.
 */
internal fun HeaderContentDto?.toTicketHeaderSlot(imageDecoder: ImageDecoder): TicketHeaderSlot = when (this) {
    is Inherit -> TicketHeaderSlot.Inherit
    // Null means the slot was absent in the JSON or was cleared by removeInherit or combineWith.
    null -> TicketHeaderSlot.Empty
    is AnalogClockHeaderContentDto -> map()
    is AnimatedImageHeaderContentDto -> map(imageDecoder)
    is ColorHeaderContentDto -> map()
    is GradientColorHeaderContentDto -> map()
    is GyroscopeImageHeaderContentDto -> map(imageDecoder)
    is ImageHeaderContentDto -> map(imageDecoder)
    is SecurityDotsHeaderContentDto -> map()
    is TextContentDto -> map()
    is TicketHeaderCounterDto -> map()
}

/**
 * The color string is parsed at mapping time, so a malformed value throws here.
 */
private fun AnalogClockHeaderContentDto.map() = AnalogClockElement(
    color = convertColorString(color),
)

/**
 * The animation subtype picks the type. REVERSE is chosen only for a linear animation whose mode
 * is exactly "repeat_reversed", so circular animations and any other mode get RESTART.
 */
private fun AnimatedImageHeaderContentDto.map(imageDecoder: ImageDecoder) = AnimatedImageElement(
    image = imageDecoder.getImageDataForKey(key),
    animationType = when (animation) {
        is CircularAnimationDto -> AnimatedImageElement.AnimationType.CIRCULAR
        is LinearAnimationDto -> AnimatedImageElement.AnimationType.LINEAR
    },
    repeatMode = if (animation is LinearAnimationDto && animation.mode == "repeat_reversed") {
        AnimatedImageElement.RepeatMode.REVERSE
    } else {
        AnimatedImageElement.RepeatMode.RESTART
    },
    switched = animation.switched
)

/**
 * A malformed color string throws from convertColorString.
 */
private fun ColorHeaderContentDto.map() = ColorElement(convertColorString(color))

/**
 * Colors keep their JSON order. Only the exact string "horizontal" gives HORIZONTAL, and every
 * other value gives VERTICAL.
 */
private fun GradientColorHeaderContentDto.map() = GradientElement(
    colors = color.map(::convertColorString),
    direction = when (direction) {
        "horizontal" -> GradientElement.Direction.HORIZONTAL
        else -> GradientElement.Direction.VERTICAL
    },
)

/**
 * The image is looked up by key in the shared decoder, as for the other image elements.
 */
private fun GyroscopeImageHeaderContentDto.map(imageDecoder: ImageDecoder) = AccelerometerImageElement(
    image = imageDecoder.getImageDataForKey(key),
)

/**
 * The image is resolved by key at mapping time.
 */
private fun ImageHeaderContentDto.map(imageDecoder: ImageDecoder) = ImageElement(
    image = imageDecoder.getImageDataForKey(key),
)

/**
 * speed is read as seconds through a Double, so 1.5 becomes a shift duration of 1.5 s. The sizes
 * become diameters and distance becomes the center distance.
 */
private fun SecurityDotsHeaderContentDto.map() = SecurityDotsElement(
    dotCount = count,
    colorDefault = convertColorString(colorDefault),
    colorActive = convertColorString(colorActive),
    diameterDefault = sizeDefault,
    diameterActive = sizeActive,
    centerDistance = distance,
    shiftDuration = speed.toDouble().seconds,
    reversed = directionReversed,
)

/**
 * Styling comes from the shared TextDto conversion.
 */
private fun TextContentDto.map() = TextElement(
    text = text,
    textProperties = toTextProperties(),
)

/**
 * The subtype decides between counting up and counting down, and the format list is built from
 * schemata plus the optional default.
 */
private fun TicketHeaderCounterDto.map() = CounterElement(
    direction = when (this) {
        is TicketHeaderContentCountUpDto -> CounterElement.Direction.UP
        is TicketHeaderContentCountDownDto -> CounterElement.Direction.DOWN
    },
    formats = convertFormats(schemata, schemaDefault),
    textProperties = toTextProperties(),
)

/**
 * Only "center" and "right" are recognized, and any other alignment falls back to LEFT. Fading is
 * on only when the flag is true, with fadingDuration taken as seconds.
 */
private fun TextDto.toTextProperties() = TextProperties(
    color = convertColorString(color),
    size = size,
    bold = bold,
    italic = italic,
    alignment = when (alignment) {
        "center" -> TextProperties.Alignment.CENTER
        "right" -> TextProperties.Alignment.RIGHT
        else -> TextProperties.Alignment.LEFT
    },
    fading = if (fading) {
        TextProperties.Fading.On(
            duration = fadingDuration.seconds,
        )
    } else {
        TextProperties.Fading.Off
    },
    border = if (borderWidth > 0) {
        TextProperties.Border.Spec(
            width = borderWidth,
            color = convertColorString(borderColor),
        )
    } else {
        TextProperties.Border.None
    },
)

/**
 * Removes all [Inherit] elements from the slots, leaving those slots empty.
 */
private fun HeaderCompilationDto.removeInherit() = copy(
    left = left.takeUnless { it is Inherit },
    top = top.takeUnless { it is Inherit },
    right = right.takeUnless { it is Inherit },
    bottom = bottom.takeUnless { it is Inherit },
)

/**
 * Unknown JSON keys are skipped, and absent nullable fields decode as null. The ticket module is
 * added to the builder's existing serializers module.
 */
private val ticketJson = Json {
    ignoreUnknownKeys = true
    explicitNulls = false
    serializersModule = ticketSerializersModule + serializersModule
}

/**
 * Hand over hexadecimal RGB(A) (red-green-blue-alpha) color specification string, optionally beginning with hashtag.
 * It can be modified by appending an alpha (opacity) value by adding two hex numbers immediately
 * after the basic color code.
 * Short formats (with three or four digits) are expanded; colors without alpha become fully opaque.
 *
 * Format:
 * ```#[red][green][blue][alpha (optional)]```
 */
internal fun convertColorString(colorString: String): Long {
    // After the leading '#' is removed, three or four digits are doubled per character, so "f0a"
    // becomes "ff00aa" and "abcd" becomes "aabbccdd".
    val cleanString =
        colorString.removePrefix("#")
            .let {
                if (it.length == 3 || it.length == 4) {
                    it.toCharArray().joinToString(separator = "") { c -> "$c$c" }
                } else {
                    it
                }
            }
    // Non-hex characters or an empty string make toLong throw NumberFormatException.
    val value: Long = cleanString.toLong(16)

    // A leading '-' parses to a negative number and is rejected here.
    if (value < 0) throw IllegalArgumentException("invalid color format")

    // Eight digits have their trailing alpha moved to the top byte, so "#aabbccdd" gives
    // 0xddaabbcc. Six digits get 0xff in the top byte, so
    // "#aabbcc" gives 0xffaabbcc. Lengths 7 and 5 or less fail here even if they parsed.
    return when (cleanString.length) {
        8 -> ((value and 0xffL) shl 24) or (value ushr 8)
        6 -> value or 0xff000000L
        else -> throw IllegalArgumentException("invalid color format")
    }

}

/**
 * Each format starts where the previous schema key ends, so a key marks the upper bound of its own
 * pattern. For example, {60:"B", 10:"A"} with default "C" yields A from 0 s, B from 10 s and C
 * from 60 s.
 */
private fun convertFormats(
    schemata: Map<Int, String>,
    schemaDefault: String?
): List<CounterElement.Format> {
    var lastOffset = Duration.ZERO
    val result = mutableListOf<CounterElement.Format>()
    // Sorting by key makes the result independent of the map's iteration order.
    for ((offset, value) in schemata.entries.sortedBy { it.key }) {
        result.add(
            CounterElement.Format(
                minimumDuration = lastOffset,
                formatPattern = value,
            )
        )
        // This offset only takes effect as the start of the next format. Without a default, the
        // largest key bounds nothing.
        lastOffset = offset.seconds
    }
    // With empty schemata, the default alone covers durations from zero.
    if (schemaDefault != null) {
        result.add(
            CounterElement.Format(
                minimumDuration = lastOffset,
                formatPattern = schemaDefault,
            )
        )
    }
    return result
}

/**
 * Every state is first merged with global and then laid out with the same row height as global.
 * Passing only stripped or merged headers means no Inherit reaches unwrap from here.
 */
private fun HeaderOneDto.asVdvTicketHeaderTwo(height: Int, imageDecoder: ImageDecoder): HeaderConfiguration.Two {
    val two = global.toTicketHeaderTwo(height, imageDecoder)
    // Slots that are Inherit take the global content. Slots that are null in the state stay null,
    // so they render empty rather than inheriting.
    val valid = valid?.let { it.combineWith(global).toTicketHeaderTwo(height, imageDecoder) }
    val warn = warn?.let { it.combineWith(global).toTicketHeaderTwo(height, imageDecoder) }
    val future = future?.let { it.combineWith(global).toTicketHeaderTwo(height, imageDecoder) }
    val invalid = invalid?.let { it.combineWith(global).toTicketHeaderTwo(height, imageDecoder) }
    return HeaderConfiguration.Two(two, valid, warn, future, invalid)
}

/**
 * top is always dropped because the two-row layout has no place for it. The background follows the
 * same inherit rules as the slots.
 */
private fun HeaderCompilationDto.combineWith(other: HeaderCompilationDto) = HeaderCompilationDto(
    background = background?.mergeWith(other.background),
    left = left?.mergeWith(other.left),
    top = null,
    right = right?.mergeWith(other.right),
    bottom = bottom?.mergeWith(other.bottom),
)

/**
 * The other value can be null, for example a global slot removed by removeInherit, and that
 * produces an empty slot.
 */
private fun HeaderContentDto.mergeWith(other: HeaderContentDto?) =
    if (this is Inherit) other else this

/**
 * The first row holds left and right, and an optional second row holds bottom. Both rows use the
 * same height, and top is never rendered.
 */
private fun HeaderCompilationDto.toTicketHeaderTwo(height: Int, imageDecoder: ImageDecoder): TicketHeaderTwo {
    val rows = buildList {
        add(TicketHeaderRow(
            height = height,
            elements = listOf(
                left.toTicketHeaderSlot(imageDecoder).unwrap(),
                right.toTicketHeaderSlot(imageDecoder).unwrap(),
            )
        ))
        // The bottom row is added only when bottom is non-null. An empty or inherited-then-empty
        // bottom therefore omits the row instead of adding a spacer.
        if (bottom != null) {
            add(TicketHeaderRow(
                height = height,
                elements = listOf(bottom.toTicketHeaderSlot(imageDecoder).unwrap())
            ))
        }
    }
    return TicketHeaderTwo(
        rows = rows,
        background = background?.toTicketHeaderBackground(),
    )
}

/**
 * Both Empty and elements get weight 1, so left and right always share the first row equally, even
 * when one side is blank.
 */
private fun TicketHeaderSlot.unwrap(): TicketHeaderColumn = when (this) {
    TicketHeaderSlot.Empty -> TicketHeaderColumn.Spacer(1)
    is TicketHeaderElement -> TicketHeaderColumn.Element(this, rowWeight = 1)
    TicketHeaderSlot.Inherit -> throw IllegalArgumentException("Type Inherit is not allowed here and should have been replaced by actual element.")
}
