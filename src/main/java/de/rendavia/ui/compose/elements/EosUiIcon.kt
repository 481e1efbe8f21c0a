/*
 * Draws a drawable resource as a tinted icon centred in a 40 dp circle, with both colours taken
 * from the current theme's icon tokens.
 */
package de.rendavia.ui.compose.elements

import androidx.annotation.DrawableRes
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import de.rendavia.ui.compose.theme.EosUiTheme
import de.rendavia.ui.compose.theme.toColor

/**
 * A drawable in a round container, coloured by the icon tokens.
 */
@Composable
fun EosUiIcon(
    @DrawableRes icon: Int,
    modifier: Modifier = Modifier,
) {
    // The caller's modifier is applied outside the size and background, so a caller's padding, for
    // example, lies outside the circle.
    Box(
        modifier = modifier.size(40.dp).background(EosUiTheme.tokens.icon.containerColor.toColor(), CircleShape),
        contentAlignment = Alignment.Center,
    ) {
        // Padding of 8 dp on each side leaves a 24 dp area for the drawable; with no content
        // description the icon is treated as decorative.
        Icon(
            painter = painterResource(id = icon),
            contentDescription = null,
            tint = EosUiTheme.tokens.icon.contentColor.toColor(),
            modifier = Modifier.padding(8.dp),
        )
    }
}
