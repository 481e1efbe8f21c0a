/*
 * Holds one full set of design-system colours: each constructor argument is copied once into a
 * matching eosUiColor property, and two more values are set without arguments. The class is marked
 * immutable for Compose, so composables that read it may skip recomposition while the same
 * instance is provided, and a different palette means building a new instance. EosUiTheme feeds a
 * few of these colours into the material scheme, and eosUiLightColorScheme fills every argument
 * from the light tokens.
 */
package de.rendavia.ui.compose.theme

import androidx.compose.runtime.Immutable
import androidx.compose.ui.graphics.Color

/**
 * The colours of the eos UI design system for one theme (light or dark).
 */
@Immutable
class EosUiColorScheme(
    primary: Color,
    primaryVariant: Color,
    primary400: Color,
    primary200: Color,
    primary100: Color,
    onPrimary: Color,
    secondary: Color,
    onSecondary: Color,
    background: Color,
    onBackground: Color,
    grey600: Color,
    grey500: Color,
    grey400: Color,
    grey300: Color,
    grey200: Color,
    grey100: Color,
    fontPrimary: Color,
    fontSecondary: Color,
    success: Color,
    successContainer: Color,
    onSuccessContainer: Color,
    successStackTop: Color,
    successStackBottom: Color,
    warning: Color,
    warningContainer: Color,
    onWarningContainer: Color,
    warningStackTop: Color,
    warningStackBottom: Color,
    error: Color,
    errorContainer: Color,
    onErrorContainer: Color,
    favorites: Color,
    transportICE: Color,
    onTransportICE: Color,
    transportRE: Color,
    onTransportRE: Color,
    transportTrain: Color,
    onTransportTrain: Color,
    transportSubway: Color,
    onTransportSubway: Color,
    transportTram: Color,
    onTransportTram: Color,
    transportBus: Color,
    onTransportBus: Color,
    transportTaxi: Color,
    onTransportTaxi: Color,
    transportFerry: Color,
    onTransportFerry: Color,
    transportBike: Color,
    onTransportBike: Color,
) {
    /**
     * May be a caller's brand colour when built through eosUiLightColorScheme; EosUiTheme hands it
     * to the material scheme as primary.
     */
    val eosUiColorPrimary: Color = primary
    val eosUiColorPrimaryVariant: Color = primaryVariant
    /**
     * EosUiTheme maps none of the numbered primary steps into the material scheme, so material
     * components do not see them.
     */
    val eosUiColorPrimary400: Color = primary400
    val eosUiColorPrimary200: Color = primary200
    val eosUiColorPrimary100: Color = primary100
    /**
     * Becomes material onPrimary, so content on primary-coloured material components uses it.
     */
    val eosUiColorOnPrimary: Color = onPrimary
    /**
     * Secondary and onSecondary map straight to the material secondary pair in EosUiTheme.
     */
    val eosUiColorSecondary: Color = secondary
    val eosUiColorOnSecondary: Color = onSecondary
    /**
     * Serves as both material background and surface in EosUiTheme, so surfaces and the screen
     * share one colour.
     */
    val eosUiColorBackground: Color = background
    /**
     * Material onBackground; onSurface comes from fontPrimary instead.
     */
    val eosUiColorOnBackground: Color = onBackground
    /**
     * Grey steps run from 600 down to 100; the lightest step, grey0, is fixed to white below and
     * is not a parameter.
     */
    val eosUiColorGrey600: Color = grey600
    val eosUiColorGrey500: Color = grey500
    /**
     * The same argument also sets eosUiColorTextPlaceholder, so both always hold the same colour.
     */
    val eosUiColorGrey400: Color = grey400
    val eosUiColorGrey300: Color = grey300
    val eosUiColorGrey200: Color = grey200
    val eosUiColorGrey100: Color = grey100
    /**
     * Material onSurface in EosUiTheme, the default content colour on surfaces.
     */
    val eosUiColorFontPrimary: Color = fontPrimary
    val eosUiColorFontSecondary: Color = fontSecondary
    /**
     * Success, warning and error each come with a container colour and an on-container colour for
     * content placed on that container.
     */
    val eosUiColorSuccess: Color = success
    val eosUiColorSuccessContainer: Color = successContainer
    val eosUiColorOnSuccessContainer: Color = onSuccessContainer
    /**
     * Success and warning also have a top and a bottom stack colour, kept as a pair; error has
     * none.
     */
    val eosUiColorSuccessStackTop: Color = successStackTop
    val eosUiColorSuccessStackBottom: Color = successStackBottom
    val eosUiColorWarning: Color = warning
    val eosUiColorWarningContainer: Color = warningContainer
    val eosUiColorOnWarningContainer: Color = onWarningContainer
    val eosUiColorWarningStackTop: Color = warningStackTop
    val eosUiColorWarningStackBottom: Color = warningStackBottom
    /**
     * The only status colour that EosUiTheme passes on to the material scheme.
     */
    val eosUiColorError: Color = error
    val eosUiColorErrorContainer: Color = errorContainer
    val eosUiColorOnErrorContainer: Color = onErrorContainer
    /**
     * Stands alone, without an on- counterpart.
     */
    val eosUiColorFavorites: Color = favorites
    /**
     * Each transport colour is paired with an on- colour for content drawn over it; the pairs run
     * through ICE, RE, train, subway, tram, bus, taxi, ferry and bike.
     */
    val eosUiColorTransportICE: Color = transportICE
    val eosUiColorOnTransportICE: Color = onTransportICE
    val eosUiColorTransportRE: Color = transportRE
    val eosUiColorOnTransportRE: Color = onTransportRE
    val eosUiColorTransportTrain: Color = transportTrain
    val eosUiColorOnTransportTrain: Color = onTransportTrain
    val eosUiColorTransportSubway: Color = transportSubway
    val eosUiColorOnTransportSubway: Color = onTransportSubway
    val eosUiColorTransportTram: Color = transportTram
    val eosUiColorOnTransportTram: Color = onTransportTram
    val eosUiColorTransportBus: Color = transportBus
    val eosUiColorOnTransportBus: Color = onTransportBus
    val eosUiColorTransportTaxi: Color = transportTaxi
    val eosUiColorOnTransportTaxi: Color = onTransportTaxi
    val eosUiColorTransportFerry: Color = transportFerry
    val eosUiColorOnTransportFerry: Color = onTransportFerry
    /**
     * Last constructor-backed pair; the two properties below are set without arguments.
     */
    val eosUiColorTransportBike: Color = transportBike
    val eosUiColorOnTransportBike: Color = onTransportBike

    /** Pure white, the lightest step of the grey scale. */
    val eosUiColorGrey0: Color = Color.White

    /** Hint text in empty fields. */
    val eosUiColorTextPlaceholder: Color = grey400
}

/**
 * The light scheme with the light tokens, optionally with another brand colour.
 */
fun eosUiLightColorScheme(primary: Color = EosUiColorLightTokens.Primary): EosUiColorScheme = EosUiColorScheme(
        primary = primary,
        primaryVariant = EosUiColorLightTokens.PrimaryVariant,
        primary400 = EosUiColorLightTokens.Primary400,
        primary200 = EosUiColorLightTokens.Primary200,
        primary100 = EosUiColorLightTokens.Primary100,
        onPrimary = EosUiColorLightTokens.OnPrimary,
        secondary = EosUiColorLightTokens.Secondary,
        onSecondary = EosUiColorLightTokens.OnSecondary,
        background = EosUiColorLightTokens.Background,
        onBackground = EosUiColorLightTokens.OnBackground,
        grey600 = EosUiColorLightTokens.Grey600,
        grey500 = EosUiColorLightTokens.Grey500,
        grey400 = EosUiColorLightTokens.Grey400,
        grey300 = EosUiColorLightTokens.Grey300,
        grey200 = EosUiColorLightTokens.Grey200,
        grey100 = EosUiColorLightTokens.Grey100,
        fontPrimary = EosUiColorLightTokens.FontPrimary,
        fontSecondary = EosUiColorLightTokens.FontSecondary,
        success = EosUiColorLightTokens.Success,
        successContainer = EosUiColorLightTokens.SuccessContainer,
        onSuccessContainer = EosUiColorLightTokens.OnSuccessContainer,
        successStackTop = EosUiColorLightTokens.SuccessStackTop,
        successStackBottom = EosUiColorLightTokens.SuccessStackBottom,
        warning = EosUiColorLightTokens.Warning,
        warningContainer = EosUiColorLightTokens.WarningContainer,
        onWarningContainer = EosUiColorLightTokens.OnWarningContainer,
        warningStackTop = EosUiColorLightTokens.WarningStackTop,
        warningStackBottom = EosUiColorLightTokens.WarningStackBottom,
        error = EosUiColorLightTokens.Error,
        errorContainer = EosUiColorLightTokens.ErrorContainer,
        onErrorContainer = EosUiColorLightTokens.OnErrorContainer,
        favorites = EosUiColorLightTokens.Favorites,
        transportICE = EosUiColorLightTokens.TransportICE,
        onTransportICE = EosUiColorLightTokens.OnTransportICE,
        transportRE = EosUiColorLightTokens.TransportRE,
        onTransportRE = EosUiColorLightTokens.OnTransportRE,
        transportTrain = EosUiColorLightTokens.TransportTrain,
        onTransportTrain = EosUiColorLightTokens.OnTransportTrain,
        transportSubway = EosUiColorLightTokens.TransportSubway,
        onTransportSubway = EosUiColorLightTokens.OnTransportSubway,
        transportTram = EosUiColorLightTokens.TransportTram,
        onTransportTram = EosUiColorLightTokens.OnTransportTram,
        transportBus = EosUiColorLightTokens.TransportBus,
        onTransportBus = EosUiColorLightTokens.OnTransportBus,
        transportTaxi = EosUiColorLightTokens.TransportTaxi,
        onTransportTaxi = EosUiColorLightTokens.OnTransportTaxi,
        transportFerry = EosUiColorLightTokens.TransportFerry,
        onTransportFerry = EosUiColorLightTokens.OnTransportFerry,
        transportBike = EosUiColorLightTokens.TransportBike,
        onTransportBike = EosUiColorLightTokens.OnTransportBike,
)
