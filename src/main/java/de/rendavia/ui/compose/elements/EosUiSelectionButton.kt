package de.rendavia.ui.compose.elements

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.ProvideTextStyle
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import de.rendavia.ui.compose.theme.EosUiPreviewTheme
import de.rendavia.ui.compose.theme.EosUiTheme
import de.rendavia.ui.compose.theme.toColor

/**
 * Component to display a Selection Toggle Button in `EOSUIcore` style.
 *
 * Example:
 * ```
 *     EosUiSelectionButton(
 *         selected = isChecked,
 *         onClick = {
 *              isChecked = !isChecked},
 *         modifier = Modifier.weight(1f),
 *         content = { Text(text = "Text") }
 *     )
 * ```
 *
 * To use [EosUiSelectionButton], you need two separate selection states (Boolean).
 * One for the Left Button and One for the Right Button.
 * You will 'negate' the state of the one Button in the onClick function of the other Button.
 *
 * It is advisable to place [EosUiSelectionButton]s in a Row with full width,
 * as well as to give each Button a Modifier.weight() of 1f.
 *
 * Container and content colors are taken from the theme's selection button tokens when
 * [selected], otherwise from the theme's grey and primary font colors.
 *
 * @param selected sets selection colors and Typography of the content.
 *
 * @param onClick function to be called when this Button is clicked
 *
 * @param modifier modifier to be applied to the layout of the internal [Surface] component,
 * so that it can be sized and laid out appropriately by the containing Row.
 * The button has a minimum height of 64.dp.
 *
 * @param enabled whether the [EosUiSelectionButton] is enabled (defaults to true).
 * This can be disabled if input conditions have not been met yet.
 *
 * @param content of the button containing text, icons, etc. expressed using @Composable syntax.
 */
@Composable
fun EosUiSelectionButton(
        selected: Boolean,
        onClick: () -> Unit,
        modifier: Modifier = Modifier,
        enabled: Boolean = true,
        content: @Composable () -> Unit
) {
        // Only the selected colors come from theme tokens and go through toColor. The unselected
        // colors are fixed palette entries, so retheming the tokens changes only the selected
        // look.
        val containerColor = if (selected) toColor(EosUiTheme.tokens.selectionButton.containerColor)
        else EosUiTheme.colors.eosUiColorGrey100
        // Surface provides this as the content color, so Icon and text inside pick it up without
        // being colored themselves.
        val contentColor = if (selected) toColor(EosUiTheme.tokens.selectionButton.contentColor)
        else EosUiTheme.colors.eosUiColorFontPrimary

        // The caller's modifier comes first, so layout modifiers such as weight from the Row still
        // apply. The 64dp minimum is added after it. Passing selected makes this the selectable
        // Surface overload, so selection state goes into semantics as well as into the colors.
        Surface(
                selected = selected,
                onClick = onClick,
                modifier = modifier.heightIn(min = 64.dp),
                enabled = enabled,
                shape = RoundedCornerShape(4.dp),
                color = containerColor,
                contentColor = contentColor,
                content = {
                        Box(
                                modifier = Modifier.padding(
                                        vertical = 12.dp,
                                        horizontal = 16.dp
                                ),
                                contentAlignment = Alignment.Center
                        ) {
                                // The style switch between title2 and title3 reaches only content
                                // that reads the provided text style. Content that sets its own
                                // style keeps that style in both states.
                                val selectedStyle = when {
                                        selected -> EosUiTheme.typography.title2
                                        else -> EosUiTheme.typography.title3
                                }

                                // The Box padding applies inside the surface. At the 64dp minimum
                                // height, 12dp top and bottom leave 40dp for centered content.
                                ProvideTextStyle(
                                        value = selectedStyle,
                                        content = content
                                )
                        }
                }
        )
}

// Previews

@EosUiPreviewTemplate
@Composable
private fun EosUiSelectionButtonPreviewUnselected() {
        EosUiPreviewTheme {
                EosUiSelectionButton(
                        selected = false,
                        onClick = { },
                        modifier = Modifier,
                        enabled = true,
                        content = { EosUiText(text = "Option 1") }
                )
        }
}

@EosUiPreviewTemplate
@Composable
private fun EosUiSelectionButtonPreviewSelected() {
        EosUiPreviewTheme {
                EosUiSelectionButton(
                        selected = true,
                        onClick = { },
                        modifier = Modifier,
                        enabled = true,
                        content = { EosUiText(text = AnnotatedString("Selected")) }
                )
        }
}

@EosUiPreviewTemplate
@Composable
private fun EosUiSelectionButtonPreviewDouble() {
        EosUiPreviewTheme {
                // Both buttons take weight 1f, so they split the width left after the 16dp spacer
                // equally. The states are fixed and onClick does nothing, so the preview never
                // toggles.
                Row(modifier = Modifier.padding(16.dp)) {
                        EosUiSelectionButton(
                                selected = true,
                                onClick = { },
                                modifier = Modifier.weight(1f),
                                enabled = true,
                                content = { EosUiText(text = AnnotatedString("Option 1")) }
                        )
                        Spacer(modifier = Modifier.width(16.dp))
                        EosUiSelectionButton(
                                selected = false,
                                onClick = { },
                                modifier = Modifier.weight(1f),
                                enabled = true,
                                content = { EosUiText(text = AnnotatedString("Option 2")) }
                        )
                }
        }
}

@EosUiPreviewTemplate
@Composable
private fun EosUiSelectionButtonPreviewIcon() {
        EosUiPreviewTheme {
                EosUiSelectionButton(
                        selected = true,
                        onClick = { },
                        modifier = Modifier,
                        enabled = true,
                        content = {
                                Icon(
                                        imageVector = EosUiIcons.AccountCircle,
                                        contentDescription = null
                                )
                        }
                )
        }
}

@EosUiPreviewTemplate
@Composable
private fun EosUiSelectionButtonPreviewIconVertical() {
        EosUiPreviewTheme {
                // The padding sits before the minimum height in the chain, so it adds outer space
                // around the surface and does not eat into the 64dp.
                EosUiSelectionButton(
                        selected = true,
                        onClick = { },
                        modifier = Modifier.padding(16.dp),
                        enabled = true,
                        content = {
                                Column {
                                        // Column aligns children to the start by default, so the
                                        // icon needs its own horizontal centering.
                                        // TextAlign.Center centers the lines only within the
                                        // text's own width.
                                        Icon(
                                                imageVector = EosUiIcons.Produce_line,
                                                contentDescription = null,
                                                modifier = Modifier.align(Alignment.CenterHorizontally)
                                        )
                                        EosUiText(text = AnnotatedString("Text"), textAlign = TextAlign.Center)
                                }
                        }
                )
        }
}
