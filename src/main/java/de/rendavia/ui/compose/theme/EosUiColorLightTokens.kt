/*
 * Holds the light-theme palette, the default one, as fixed constants that mirror the names and
 * grouping of EosUiColorDarkTokens. Background and OnBackground use Compose's predefined
 * Color.White and Color.Black. Each other entry is a 0xAARRGGBB literal whose 0xFF prefix makes it
 * fully opaque. Only Primary through OnBackground have EosUiColorSchemeKeyToken constants that
 * EosUiColorScheme.fromToken resolves.
 */
package de.rendavia.ui.compose.theme

import androidx.compose.ui.graphics.Color

/**
 * Light-theme semantic color tokens (default theme).
 *
 * @see EosUiColorDarkTokens for the dark-mode counterpart.
 */
object EosUiColorLightTokens {
    // -------------------------------------------------------------------------
    // Brand / primary
    // -------------------------------------------------------------------------
    val Primary: Color = Color(0xFF009FD2)
    /**
     * Same value as Secondary, so both roles stay identical in light mode.
     */
    val PrimaryVariant: Color = Color(0xFF086788)
    /**
     * Primary400 down to Primary100 step toward the white background, with Primary100 (0xFFE5F4FA)
     * the palest; the dark object keeps this order relative to its own dark background.
     */
    val Primary400: Color = Color(0xFF3DABDD)
    val Primary200: Color = Color(0xFFCCE9F6)
    val Primary100: Color = Color(0xFFE5F4FA)
    /**
     * OnPrimary and OnSecondary are both 0xFFFFFFFF, the same white as Background.
     */
    val OnPrimary: Color = Color(0xFFFFFFFF)

    // -------------------------------------------------------------------------
    // Secondary
    // -------------------------------------------------------------------------
    val Secondary: Color = Color(0xFF086788)
    val OnSecondary: Color = Color(0xFFFFFFFF)

    // -------------------------------------------------------------------------
    // Background / surface
    // -------------------------------------------------------------------------
    val Background: Color = Color.White
    val OnBackground: Color = Color.Black

    // -------------------------------------------------------------------------
    // Grey scale
    // -------------------------------------------------------------------------
    val Grey600: Color = Color(0xFF666666)
    /**
     * Greys darken as the number rises, from Grey100 0xFFF8F8F8, nearest the white background, to
     * Grey600 0xFF666666.
     */
    val Grey500: Color = Color(0xFF7C7C7C)
    val Grey400: Color = Color(0xFF9C9C9C)
    val Grey300: Color = Color(0xFFDDDDDD)
    val Grey200: Color = Color(0xFFEBEBEB)
    val Grey100: Color = Color(0xFFF8F8F8)

    // -------------------------------------------------------------------------
    // Text / font
    // -------------------------------------------------------------------------
    val FontPrimary: Color = Color(0xFF464646)
    /**
     * FontPrimary is the darker of the two text colors, so it has more contrast on white than
     * FontSecondary.
     */
    val FontSecondary: Color = Color(0xFF717171)

    // -------------------------------------------------------------------------
    // Status semantics
    // -------------------------------------------------------------------------
    val Success: Color = Color(0xFF007851)
    val SuccessContainer: Color = Color(0xFFB4E0D4)
    /**
     * OnSuccessContainer and SuccessStackBottom share 0xFF102A23.
     */
    val OnSuccessContainer: Color = Color(0xFF102A23)
    val SuccessStackTop: Color = Color(0xFF0B634A)
    val SuccessStackBottom: Color = Color(0xFF102A23)
    val Warning: Color = Color(0xFFFFB800)
    /**
     * This value reappears as the dark theme's WarningStackBottom, and Warning reappears as the
     * dark WarningStackTop.
     */
    val WarningContainer: Color = Color(0xFFFFEAB3)
    val OnWarningContainer: Color = Color(0xFF88650B)
    val WarningStackTop: Color = Color(0xFFA07507)
    val WarningStackBottom: Color = Color(0xFF665017)
    val Error: Color = Color(0xFF954147)
    val ErrorContainer: Color = Color(0xFFF9CFD3)
    /**
     * Darker than Error, like the success and warning On*Container entries, each of which pairs a
     * dark tone with a pale container.
     */
    val OnErrorContainer: Color = Color(0xFF680612)

    // -------------------------------------------------------------------------
    // Favorites / brand-neutral
    // -------------------------------------------------------------------------
    val Favorites: Color = Color(0xFFDC8A91)

    // -------------------------------------------------------------------------
    // Transport categories (identical in both themes)
    // -------------------------------------------------------------------------
    val TransportICE: Color = Color(0xFFE63556)
    /**
     * Each transport foreground is 0xFFFFFFFF or 0xFFFCFCFC except OnTransportTaxi, which uses the
     * dark 0xFF25252D on the high-luminance 0xFFFFCB14.
     */
    val OnTransportICE: Color = Color(0xFFFFFFFF)
    val TransportRE: Color = Color(0xFF98BB22)
    val OnTransportRE: Color = Color(0xFFFFFFFF)
    val TransportTrain: Color = Color(0xFF439844)
    val OnTransportTrain: Color = Color(0xFFFFFFFF)
    val TransportSubway: Color = Color(0xFF3367AA)
    val OnTransportSubway: Color = Color(0xFFFFFFFF)
    val TransportTram: Color = Color(0xFFED8722)
    val OnTransportTram: Color = Color(0xFFFFFFFF)
    val TransportBus: Color = Color(0xFFA95599)
    val OnTransportBus: Color = Color(0xFFFFFFFF)
    val TransportTaxi: Color = Color(0xFFFFCB14)
    val OnTransportTaxi: Color = Color(0xFF25252D)
    val TransportFerry: Color = Color(0xFF69B9E8)
    val OnTransportFerry: Color = Color(0xFFFCFCFC)
    val TransportBike: Color = Color(0xFF00BCD4)
    val OnTransportBike: Color = Color(0xFFFCFCFC)
}
