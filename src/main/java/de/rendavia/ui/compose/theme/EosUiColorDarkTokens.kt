/*
 * Holds the dark-theme palette as fixed ARGB constants, one per semantic role, grouped and named
 * like EosUiColorLightTokens so each entry has a light counterpart. Each val is set once, when the
 * object is first accessed, and never changes. Only Primary through OnBackground have
 * EosUiColorSchemeKeyToken constants that EosUiColorScheme.fromToken resolves; the grey, font,
 * status, favorites and transport entries have no key token.
 */
package de.rendavia.ui.compose.theme

import androidx.compose.ui.graphics.Color

/**
 * Dark-theme semantic color tokens.
 *
 * @see EosUiColorLightTokens for the light-mode counterpart.
 */
object EosUiColorDarkTokens {
    // -------------------------------------------------------------------------
    // Brand / primary
    // -------------------------------------------------------------------------
    val Primary: Color = Color(0xFF0077AE)
    /**
     * Same value as Secondary, so the variant and secondary roles look identical in dark mode;
     * change both together to keep them equal.
     */
    val PrimaryVariant: Color = Color(0xFF61A7C7)
    /**
     * The scale runs by distance from Background: Primary100 (0xFF0F2129) is nearest the
     * 0xFF121212 background and Primary400 furthest, so brightness rises with the number, the
     * reverse of the light scale.
     */
    val Primary400: Color = Color(0xFF0B3A50)
    val Primary200: Color = Color(0xFF0E2631)
    val Primary100: Color = Color(0xFF0F2129)
    /**
     * OnPrimary and OnBackground share 0xFFEDEDED.
     */
    val OnPrimary: Color = Color(0xFFEDEDED)

    // -------------------------------------------------------------------------
    // Secondary
    // -------------------------------------------------------------------------
    val Secondary: Color = Color(0xFF61A7C7)
    /**
     * Equals Background, so content on Secondary uses the page background value.
     */
    val OnSecondary: Color = Color(0xFF121212)

    // -------------------------------------------------------------------------
    // Background / surface
    // -------------------------------------------------------------------------
    val Background: Color = Color(0xFF121212)
    val OnBackground: Color = Color(0xFFEDEDED)

    // -------------------------------------------------------------------------
    // Grey scale
    // -------------------------------------------------------------------------
    val Grey600: Color = Color(0xFF8E8E8E)
    /**
     * Greys brighten as the number rises, from Grey100 0xFF191919, just above Background, to
     * Grey600 0xFF8E8E8E; the light object darkens instead.
     */
    val Grey500: Color = Color(0xFF777777)
    val Grey400: Color = Color(0xFF5B5B5B)
    val Grey300: Color = Color(0xFF2D2D2D)
    val Grey200: Color = Color(0xFF232323)
    val Grey100: Color = Color(0xFF191919)

    // -------------------------------------------------------------------------
    // Text / font
    // -------------------------------------------------------------------------
    val FontPrimary: Color = Color(0xFFC4C4C4)
    /**
     * FontSecondary is darker than FontPrimary (0x92 against 0xC4 per channel), so it has less
     * contrast on the 0xFF121212 background.
     */
    val FontSecondary: Color = Color(0xFF929292)

    // -------------------------------------------------------------------------
    // Status semantics
    // -------------------------------------------------------------------------
    val Success: Color = Color(0xFF098764)
    val SuccessContainer: Color = Color(0xFF1C3F35)
    val OnSuccessContainer: Color = Color(0xFFB4E0D4)
    val SuccessStackTop: Color = Color(0xFF069970)
    /**
     * Reuses OnSuccessContainer's value, which is also the light theme's SuccessContainer.
     */
    val SuccessStackBottom: Color = Color(0xFFB4E0D4)
    val Warning: Color = Color(0xFFFFC536)
    val WarningContainer: Color = Color(0xFF665017)
    val OnWarningContainer: Color = Color(0xFFFFEBB6)
    /**
     * WarningStackTop equals the light Warning, WarningStackBottom equals the light
     * WarningContainer, and WarningContainer here equals the light WarningStackBottom.
     */
    val WarningStackTop: Color = Color(0xFFFFB800)
    val WarningStackBottom: Color = Color(0xFFFFEAB3)
    val Error: Color = Color(0xFFD8545D)
    val ErrorContainer: Color = Color(0xFF05FB56)
    val OnErrorContainer: Color = Color(0xFFFFB1B7)

    // -------------------------------------------------------------------------
    // Favorites / brand-neutral
    // -------------------------------------------------------------------------
    val Favorites: Color = Color(0xFF634245)

    // -------------------------------------------------------------------------
    // Transport categories
    // -------------------------------------------------------------------------
    val TransportICE: Color = Color(0xFFE63556)
    /**
     * Every transport value matches EosUiColorLightTokens entry for entry, so an edit here must be
     * repeated there to keep both themes alike.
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
