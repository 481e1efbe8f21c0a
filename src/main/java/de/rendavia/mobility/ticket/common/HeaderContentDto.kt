/*
 * Defines, as kotlinx.serialization classes, the kinds of content a ticket header can show: text,
 * images, colors, gradients, an analog clock, security dots, count-up and count-down counters, or
 * an inherit marker. The sealed hierarchy is decoded polymorphically, and each concrete class's
 * SerialName is its type discriminator value. The width and margin vars in the base class apply to
 * every variant. TextDto adds the text styling shared by plain text and both counters.
 */
package de.rendavia.mobility.ticket.common

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
sealed class HeaderContentDto {
    /**
     * The default of -1 differs from any real width. Properties left at their defaults are not
     * written out unless the Json instance enables encodeDefaults.
     */
    var width = -1

    @SerialName("margin_left")
    var marginLeft = 0

    @SerialName("margin_top")
    var marginTop = 0

    @SerialName("margin_right")
    var marginRight = 0

    @SerialName("margin_bottom")
    var marginBottom = 0

    @Serializable
    @SerialName("text")
    data class TextContentDto(
        val text: String,
    ) : TextDto()

    @Serializable
    sealed class TextDto : HeaderContentDto() {
        /**
         * Colors are written as six hex digits with no leading '#', as in this default.
         */
        var color = "FFFFFF"
        var size = 18
        var italic = false
        var bold = false
        var alignment = "left"
        var fading = false

        @SerialName("fading_duration")
        var fadingDuration = 1

        @SerialName("border_width")
        var borderWidth = 0

        @SerialName("border_color")
        var borderColor = "FFFFFF"
    }

    @Serializable
    @SerialName("image")
    data class ImageHeaderContentDto(
        val key: String,
    ) : HeaderContentDto()

    @Serializable
    @SerialName("animated_image")
    data class AnimatedImageHeaderContentDto(
        val key: String,
        val animation: AnimationDto,
    ) : HeaderContentDto()

    @Serializable
    @SerialName("gyroscope_image")
    data class GyroscopeImageHeaderContentDto(
        val key: String,
    ) : HeaderContentDto()

    @Serializable
    @SerialName("color")
    data class ColorHeaderContentDto(
        val color: String,
    ) : HeaderContentDto()

    /**
     * Only the color list is required; direction falls back to "vertical" when the input omits it.
     */
    @Serializable
    @SerialName("gradient_color")
    data class GradientColorHeaderContentDto(
        val color: List<String>,
        val direction: String = "vertical",
    ) : HeaderContentDto()

    @Serializable
    @SerialName("analog_clock")
    data class AnalogClockHeaderContentDto(
        val color: String,
    ) : HeaderContentDto()

    /**
     * directionReversed has no SerialName, so its key stays camelCase, unlike the snake_case keys
     * around it, and it defaults to false.
     */
    @Serializable
    @SerialName("security_dots")
    data class SecurityDotsHeaderContentDto(
        @SerialName("color_default")
        val colorDefault: String,
        @SerialName("color_active")
        val colorActive: String,
        @SerialName("size_default")
        val sizeDefault: Int,
        @SerialName("size_active")
        val sizeActive: Int,
        val speed: Float,
        val directionReversed: Boolean = false,
        val count: Int,
        val distance: Int,
    ) : HeaderContentDto()

    @Serializable
    @SerialName("countup_security_method")
    class TicketHeaderContentCountUpDto : TicketHeaderCounterDto()

    @Serializable
    @SerialName("countdown_security_method")
    class TicketHeaderContentCountDownDto : TicketHeaderCounterDto()

    /**
     * A singleton with no payload of its own, identified only by its discriminator.
     */
    @Serializable
    @SerialName("inherit")
    object Inherit : HeaderContentDto()

    @Serializable
    sealed class TicketHeaderCounterDto : TextDto() {
        // Maps integer keys to schema strings and is empty unless the input supplies it;
        // schemaDefault stays null when absent.
        var schemata: Map<Int, String> = emptyMap()

        @SerialName("schemata_default")
        var schemaDefault: String? = null
    }
}
