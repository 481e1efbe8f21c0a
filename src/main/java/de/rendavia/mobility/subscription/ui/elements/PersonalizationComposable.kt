/*
 * Renders the person a subscription belongs to from one PersonalName: a 40 dp circle filled with
 * the theme's primary colour holding the initials, then the combined name beside it. The caller's
 * modifier applies only to the outer row, while sizes, colours and text styles are fixed by the
 * theme.
 */
package de.rendavia.mobility.subscription.ui.elements

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import de.rendavia.mobility.core.utils.PersonalName
import de.rendavia.ui.compose.theme.EosUiTheme

/**
 * The person a subscription is made out to: the initials in a circle, then the full name.
 */
@Composable
fun PersonalizationComposable(
    itemData: PersonalName,
    modifier: Modifier = Modifier,
) {
    // Circle and name sit 16 dp apart and are vertically centred against each other, whatever the
    // name's height.
    Row(
        modifier = modifier,
        horizontalArrangement = Arrangement.spacedBy(16.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The background is drawn in CircleShape, so the fixed 40 dp square shows as a round badge
        // with the initials centred inside.
        Box(
            modifier = Modifier.size(40.dp).background(EosUiTheme.colors.eosUiColorPrimary, CircleShape),
            contentAlignment = Alignment.Center,
        ) {
            // The initials use the theme's background colour so they stand out against the primary
            // fill.
            Text(text = itemData.initials, color = EosUiTheme.colors.eosUiColorBackground, style = EosUiTheme.typography.title3)
        }
        Text(text = itemData.combined, color = EosUiTheme.colors.eosUiColorFontPrimary, style = EosUiTheme.typography.title2)
    }
}
