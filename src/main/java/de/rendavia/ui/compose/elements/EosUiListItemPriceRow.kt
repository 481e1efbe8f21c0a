/*
 * Fills a row, left to right, with a person-group icon, a title text and a price text. The price
 * uses the theme's secondary font color and title3 style.
 */
package de.rendavia.ui.compose.elements

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import de.rendavia.ui.compose.R
import de.rendavia.ui.compose.theme.EosUiTheme

internal object EosUiListItemPriceRow {
    @Composable
    fun RowScope.Content() {
        EosUiIcon(
            id = R.drawable.eos_ui_ic_person_group,
        )
        // weight(1f) gives the title all width left after the icon and price are measured, which
        // pushes the price to the row's end; the padding keeps 16 dp on each side.
        Text(
            text = "Title, Name, Product",
            modifier =
                Modifier
                    .weight(1f)
                    .padding(horizontal = 16.dp),
        )
        Text(
            text = "2,60€",
            color = EosUiTheme.colors.eosUiColorFontSecondary,
            style = EosUiTheme.typography.title3,
        )
    }
}
