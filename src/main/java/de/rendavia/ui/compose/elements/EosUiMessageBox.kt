/*
 * Draws a rounded, tinted status box with a 20 dp icon beside a line of text. The public error,
 * warning, success and info variants each pick an icon and a container/content color pair from
 * EosUiTheme, then hand everything to one private layout. Because the content color tints both the
 * icon and the text, each variant stays visually consistent. The caller's modifier is passed
 * through unchanged, so outer sizing and placement stay with the caller. The preview stacks all
 * four variants inside the preview theme.
 */
package de.rendavia.ui.compose.elements

import androidx.annotation.DrawableRes
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import de.rendavia.ui.compose.R
import de.rendavia.ui.compose.theme.EosUiPreviewTheme
import de.rendavia.ui.compose.theme.EosUiTheme

@Composable
private fun EosUiMessageBox(
    text: String,
    @DrawableRes iconRes: Int,
    containerColor: Color,
    contentColor: Color,
    modifier: Modifier = Modifier,
) {
    // The background modifier comes before padding, so the fill covers the 12 dp horizontal and 16
    // dp vertical inset and the rounding clips the whole padded box.
    Row(
        modifier = modifier
            .background(containerColor, RoundedCornerShape(4.dp))
            .padding(horizontal = 12.dp, vertical = 16.dp),
        horizontalArrangement = Arrangement.spacedBy(16.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Icon(
            painter = painterResource(iconRes),
            contentDescription = null,
            modifier = Modifier.size(20.dp),
            tint = contentColor,
        )

        Text(
            text = text,
            color = contentColor,
            style = EosUiTheme.typography.title3,
        )
    }
}

@Composable
fun EosUiMessageBoxError(text: String, modifier: Modifier = Modifier) {
    EosUiMessageBox(
        text = text,
        iconRes = R.drawable.eos_ui_ic_error_fill,
        containerColor = EosUiTheme.colors.eosUiColorErrorContainer,
        contentColor = EosUiTheme.colors.eosUiColorOnErrorContainer,
        modifier = modifier
    )
}

@Composable
fun EosUiMessageBoxWarning(text: String, modifier: Modifier = Modifier) {
    // This is the same info drawable that EosUiMessageBoxInfo uses, so warning and info boxes
    // differ only in their colors.
    EosUiMessageBox(
        text = text,
        iconRes = R.drawable.eos_ui_ic_info_fill,
        containerColor = EosUiTheme.colors.eosUiColorWarningContainer,
        contentColor = EosUiTheme.colors.eosUiColorOnWarningContainer,
        modifier = modifier
    )
}

@Composable
fun EosUiMessageBoxSuccess(text: String, modifier: Modifier = Modifier) {
    EosUiMessageBox(
        text = text,
        iconRes = R.drawable.eos_ui_ic_checkmark_fill,
        containerColor = EosUiTheme.colors.eosUiColorSuccessContainer,
        contentColor = EosUiTheme.colors.eosUiColorOnSuccessContainer,
        modifier = modifier
    )
}

@Composable
fun EosUiMessageBoxInfo(text: String, modifier: Modifier = Modifier) {
    // Info draws on the neutral grey 100/600 theme colors rather than a dedicated container pair
    // like the other variants.
    EosUiMessageBox(
        text = text,
        iconRes = R.drawable.eos_ui_ic_info_fill,
        containerColor = EosUiTheme.colors.eosUiColorGrey100,
        contentColor = EosUiTheme.colors.eosUiColorGrey600,
        modifier = modifier
    )
}

@Preview
@Composable
private fun EosUiMessageBoxPreview() {
    // The preview theme supplies the EosUiTheme colors and typography that every variant reads.
    EosUiPreviewTheme {
        Column(
            modifier = Modifier.padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(16.dp),
        ) {
            EosUiMessageBoxError(text = "Error")
            EosUiMessageBoxWarning(text = "Warning")
            EosUiMessageBoxSuccess(text = "Success")
            EosUiMessageBoxInfo(text = "Info")
        }
    }
}
