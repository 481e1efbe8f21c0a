/*
 * Themed call-to-action buttons: a filled primary and an outlined secondary, both built on
 * Material 3 buttons and sharing one inner layout for the label and the loading state. Each
 * wrapper drops clicks while loading, takes its colours from theme tokens, and sets Material's
 * content padding to zero so that EosUiButtonContent supplies the inset itself. That shared
 * content stacks the label row, a dimming overlay and a spinner in one centred Box. The previews
 * show each button alone and both stacked.
 */
package de.rendavia.ui.compose.elements

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.ProvideTextStyle
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import de.rendavia.ui.compose.theme.EosUiTheme
import de.rendavia.ui.compose.theme.EosUiPreviewTheme
import de.rendavia.ui.compose.theme.toColor

/**
 * Primary CTA button.
 */
@Composable
fun EosUiPrimaryButton(
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    loading: Boolean = false,
    enabled: Boolean = true,
    content: @Composable RowScope.() -> Unit,
) {
    // Loading does not disable the button, so it keeps its enabled colours; the check inside
    // onClick is what ignores taps while loading is true.
    Button(
        onClick = {
            if (!loading) {
                onClick()
            }
        },
        modifier = modifier.width(IntrinsicSize.Max),
        enabled = enabled,
        shape = RoundedCornerShape(4.dp),
        colors = ButtonDefaults.buttonColors(
            containerColor = EosUiTheme.tokens.primaryButton.containerColor.toColor(),
            contentColor = EosUiTheme.tokens.primaryButton.contentColor.toColor(),
            disabledContainerColor = EosUiTheme.colors.eosUiColorGrey400,
            disabledContentColor = EosUiTheme.colors.eosUiColorGrey300,
        ),
        contentPadding = PaddingValues(0.dp),
    ) {
        EosUiButtonContent(loading, content)
    }
}

/**
 * Secondary CTA button.
 */
@Composable
fun EosUiSecondaryButton(
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    loading: Boolean = false,
    enabled: Boolean = true,
    content: @Composable RowScope.() -> Unit,
) {
    OutlinedButton(
        onClick = {
            if (!loading) {
                onClick()
            }
        },
        modifier = modifier.width(IntrinsicSize.Max),
        enabled = enabled,
        shape = RoundedCornerShape(4.dp),
        colors = ButtonDefaults.outlinedButtonColors(
            contentColor = EosUiTheme.tokens.secondaryButton.contentColor.toColor(),
            disabledContentColor = EosUiTheme.colors.eosUiColorGrey300,
        ),
        border = ButtonDefaults.outlinedButtonBorder.copy(
            brush = SolidColor(
                if (enabled) {
                    // Material's outlined colours have no border entry, so the border brush is
                    // chosen here; when disabled it uses the same grey as the primary button's
                    // disabled container.
                    EosUiTheme.tokens.secondaryButton.borderColor.toColor()
                } else {
                    EosUiTheme.colors.eosUiColorGrey400
                }
            ),
        ),
        contentPadding = PaddingValues(0.dp),
    ) {
        EosUiButtonContent(loading, content)
    }
}

/**
 * Keeps the label laid out and drawn even while loading, so the button's size does not jump when
 * the spinner appears.
 */
@Composable
fun EosUiButtonContent(
    loading: Boolean,
    content: @Composable RowScope.() -> Unit,
) {
    Box(
        contentAlignment = Alignment.Center,
    ) {
        ProvideTextStyle(value = EosUiTheme.typography.cta1) {
            // The colour is read here in composition because the draw lambda below runs in draw
            // scope, where theme values cannot be read.
            val background = EosUiTheme.colors.eosUiColorBackground
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .drawWithContent {
                        drawContent()
                        // Dim the content with a background-colored overlay while loading
                        if (loading) {
                            // An alpha of 0.85 leaves the label faintly visible under the
                            // background colour.
                            drawRect(background, alpha = 0.85f)
                        }
                    }
                    .padding(15.dp),
                horizontalArrangement = Arrangement.Center,
                verticalAlignment = Alignment.CenterVertically,
                content = content,
            )
        }

        // Declared after the row, so the Box draws the spinner on top, centred over the dimmed
        // label.
        if (loading) {
            CircularProgressIndicator(
                modifier = Modifier.size(40.dp),
                strokeWidth = 4.dp,
            )
        }
    }
}

@Preview
@Composable
private fun EosUiPrimaryButtonPreview() {
    EosUiPreviewTheme {
        EosUiPrimaryButton(onClick = {}) {
            Text("Primary")
        }
    }
}

@Preview
@Composable
private fun EosUiSecondaryButtonPreview() {
    EosUiPreviewTheme {
        EosUiSecondaryButton(onClick = {}) {
            Text("Secondary")
        }
    }
}

/**
 * Stacks both buttons with 12 dp between them so their sizes and styles can be compared.
 */
@Preview
@Composable
private fun EosUiTwoButtonsPreview() {
    EosUiPreviewTheme {
        Column(
            modifier = Modifier
                .padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            EosUiPrimaryButton(onClick = {}) {
                Text("Primary")
            }
            EosUiSecondaryButton(onClick = {}) {
                Text("Secondary")
            }
        }
    }
}
