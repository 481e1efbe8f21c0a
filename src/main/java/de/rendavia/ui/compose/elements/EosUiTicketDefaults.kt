/*
 * Builds the EosUiTicketColors set for each of five ticket states. Each function is composable
 * because its defaults read EosUiTheme colors, so it must be called during composition. Each one
 * passes its six parameters straight to the EosUiTicketColors constructor, and a caller can
 * override any single color by name. onBorderColor always defaults to onContainerColor, and in
 * four of the five sets borderColor defaults to containerColor.
 */
package de.rendavia.ui.compose.elements

import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import de.rendavia.ui.compose.theme.EosUiTheme

/**
 * Contains the default values used by EosUiTicketColors
 */
object EosUiTicketDefaults {
    /**
     * Uses the success background with white content. Because the border defaults follow the
     * container, activeColors(containerColor = X) gives a border of X as well, while onBorderColor
     * stays the theme's success on-container color.
     */
    @Composable
    fun activeColors(
        backgroundColor: Color = EosUiTheme.colors.eosUiColorSuccess,
        contentColor: Color = Color.White,
        containerColor: Color = EosUiTheme.colors.eosUiColorSuccessContainer,
        onContainerColor: Color = EosUiTheme.colors.eosUiColorOnSuccessContainer,
        borderColor: Color = containerColor,
        onBorderColor: Color = onContainerColor
    ): EosUiTicketColors = EosUiTicketColors(
        backgroundColor = backgroundColor,
        contentColor = contentColor,
        containerColor = containerColor,
        onContainerColor = onContainerColor,
        borderColor = borderColor,
        onBorderColor = onBorderColor
    )

    /**
     * contentColor is a fixed ARGB literal rather than a theme color, so unlike the other defaults
     * here it does not change with the theme.
     */
    @Composable
    fun expiringColors(
        backgroundColor: Color = EosUiTheme.colors.eosUiColorWarning,
        contentColor: Color = Color(0xFF464646),
        containerColor: Color = EosUiTheme.colors.eosUiColorWarningContainer,
        onContainerColor: Color = EosUiTheme.colors.eosUiColorOnWarningContainer,
        borderColor: Color = containerColor,
        onBorderColor: Color = onContainerColor
    ): EosUiTicketColors = EosUiTicketColors(
        backgroundColor = backgroundColor,
        contentColor = contentColor,
        containerColor = containerColor,
        onContainerColor = onContainerColor,
        borderColor = borderColor,
        onBorderColor = onBorderColor
    )

    /**
     * This is the only set whose borderColor has its own theme default, Grey200, so overriding
     * containerColor leaves the border unchanged. onBorderColor still follows onContainerColor.
     */
    @Composable
    fun upcomingColors(
        backgroundColor: Color = EosUiTheme.colors.eosUiColorGrey100,
        contentColor: Color = EosUiTheme.colors.eosUiColorFontPrimary,
        containerColor: Color = EosUiTheme.colors.eosUiColorPrimary100,
        onContainerColor: Color = EosUiTheme.colors.eosUiColorPrimary,
        borderColor: Color = EosUiTheme.colors.eosUiColorGrey200,
        onBorderColor: Color = onContainerColor
    ): EosUiTicketColors = EosUiTicketColors(
        backgroundColor = backgroundColor,
        contentColor = contentColor,
        containerColor = containerColor,
        onContainerColor = onContainerColor,
        borderColor = borderColor,
        onBorderColor = onBorderColor
    )

    /**
     * Shares the Grey100 background and primary font color with upcomingColors and
     * otherDeviceColors. It marks the state through the error-colored container and border with
     * white on them.
     */
    @Composable
    fun failedColors(
        backgroundColor: Color = EosUiTheme.colors.eosUiColorGrey100,
        contentColor: Color = EosUiTheme.colors.eosUiColorFontPrimary,
        containerColor: Color = EosUiTheme.colors.eosUiColorError,
        onContainerColor: Color = Color.White,
        borderColor: Color = containerColor,
        onBorderColor: Color = onContainerColor
    ): EosUiTicketColors = EosUiTicketColors(
        backgroundColor = backgroundColor,
        contentColor = contentColor,
        containerColor = containerColor,
        onContainerColor = onContainerColor,
        borderColor = borderColor,
        onBorderColor = onBorderColor
    )

    /**
     * Built like failedColors but with a Grey400 container, so the border also defaults to Grey400
     * with white on it.
     */
    @Composable
    fun otherDeviceColors(
        backgroundColor: Color = EosUiTheme.colors.eosUiColorGrey100,
        contentColor: Color = EosUiTheme.colors.eosUiColorFontPrimary,
        containerColor: Color = EosUiTheme.colors.eosUiColorGrey400,
        onContainerColor: Color = Color.White,
        borderColor: Color = containerColor,
        onBorderColor: Color = onContainerColor
    ): EosUiTicketColors = EosUiTicketColors(
        backgroundColor = backgroundColor,
        contentColor = contentColor,
        containerColor = containerColor,
        onContainerColor = onContainerColor,
        borderColor = borderColor,
        onBorderColor = onBorderColor
    )
}
