/*
 * Renders a product section for a subscription detail screen: a headline above a row with an icon,
 * the product title and an optional trailing text. The composable reads only the icon, title and
 * endText of the given ProductItem, and a preview shows it inside the theme.
 */
package de.rendavia.mobility.subscription.ui.elements

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import de.rendavia.mobility.core.ui.LiteralText
import de.rendavia.mobility.subscription.ui.R
import de.rendavia.mobility.subscription.ui.displayableText
import de.rendavia.mobility.subscription.ui.models.ProductItem
import de.rendavia.ui.compose.elements.EosUiIcon
import de.rendavia.ui.compose.theme.EosUiTheme

@Composable
fun ProductComposable(
    productItem: ProductItem,
    modifier: Modifier = Modifier,
) {
    // Children are stacked left-aligned with 12 dp between headline and row; the caller's modifier
    // is applied to this column only.
    Column(horizontalAlignment = Alignment.Start, modifier = modifier, verticalArrangement = Arrangement.spacedBy(12.dp)) {
        Text(
            text = stringResource(id = R.string.eos_mob_subscription__detail_item_product_headline),
            style = EosUiTheme.typography.title5,
            color = EosUiTheme.colors.eosUiColorFontPrimary,
        )
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(16.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // A null icon falls back to the calendar drawable, so the row always shows an icon.
            EosUiIcon(
                icon = productItem.icon ?: R.drawable.eos_ui_ic_calendar_content,
            )

            // Weight 1f gives the title all width left after the icon and end text, which pushes
            // the end text to the row's right edge.
            Text(
                text = productItem.title.displayableText(),
                modifier = Modifier.weight(1f),
                color = EosUiTheme.colors.eosUiColorFontPrimary,
                style = EosUiTheme.typography.title2,
            )
            // When endText is null no Text is emitted, and the weighted title then fills the rest
            // of the row.
            productItem.endText?.let {
                Text(
                    text = it,
                    color = EosUiTheme.colors.eosUiColorFontPrimary,
                    style = EosUiTheme.typography.title3,
                )
            }
        }
    }
}

@Preview
@Composable
private fun ProductComposablePreview() {
    EosUiTheme {
        ProductComposable(productItem = ProductItem(title = LiteralText("Product 1"), endText = "5,00 €"))
    }
}
