/*
 * Renders a payment section: a headline above a row with the payment item's image, its title, an
 * optional subtitle and, when a click handler is given, a trailing chevron. The single nullable
 * onClick parameter controls both whether the row reacts to taps and whether the chevron is drawn,
 * so passing null yields a read-only display. The preview places both variants in one column for
 * comparison.
 */
package de.rendavia.mobility.subscription.ui.elements

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import com.google.accompanist.drawablepainter.rememberDrawablePainter
import de.rendavia.mobility.core.ui.DrawableResImage
import de.rendavia.mobility.core.ui.LiteralText as DisplayText
import de.rendavia.mobility.subscription.ui.R
import de.rendavia.mobility.subscription.ui.displayableText
import de.rendavia.mobility.subscription.ui.models.PaymentItem
import de.rendavia.ui.compose.theme.EosUiTheme

/**
 * Leaving onClick null gives a static row; any non-null lambda makes the whole row, not just the
 * chevron, the tap target.
 */
@Composable
fun PaymentComposable(paymentItem: PaymentItem, modifier: Modifier = Modifier, onClick: (() -> Unit)? = null) {
    Column(modifier = modifier, verticalArrangement = Arrangement.spacedBy(12.dp)) {
        Text(
            text = stringResource(R.string.eos_mob_subscription__detail_item_payment_headline),
            color = EosUiTheme.colors.eosUiColorFontPrimary,
            style = EosUiTheme.typography.title5,
        )

        Row(
            modifier = Modifier
                .fillMaxWidth()
                .clickable(enabled = onClick != null) {
                    // The safe call is still needed because the lambda's type is nullable, even
                    // though the row is disabled whenever it is null.
                    onClick?.invoke()
                },
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(16.dp),
        ) {
            // The context is read once here and reused both to load the drawable and to resolve
            // the subtitle into text.
            val context = LocalContext.current
            val image = paymentItem.image
            Image(
                // Falls back to an empty payment placeholder when the item has no image
                painter = rememberDrawablePainter(
                    image?.getDrawable(context)
                        ?: DrawableResImage(R.drawable.eos_ui_ic_payment_rectangle_empty).getDrawable(context),
                ),
                contentDescription = null,
                modifier = Modifier
                    .height(40.dp)
                    .width(62.dp),
            )
            // Weight 1f gives this column all width left over after the fixed 62dp image and the
            // chevron, keeping the chevron pinned to the row's end.
            Column(
                modifier = Modifier.weight(1f),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            ) {
                Text(
                    text = paymentItem.title.displayableText(),
                    color = EosUiTheme.colors.eosUiColorFontPrimary,
                    style = EosUiTheme.typography.title2,
                )
                // The subtitle is resolved to text before the check, so an empty resolved string
                // is treated the same as a missing subtitle.
                val subtitleText = paymentItem.subtitle?.getText(context)
                // Skipping the Text entirely, rather than drawing it empty, avoids an empty line
                // under the title.
                if (subtitleText.isNullOrEmpty().not()) {
                    Text(
                        text = subtitleText.toString(),
                        color = EosUiTheme.colors.eosUiColorFontPrimary,
                        style = EosUiTheme.typography.title5,
                    )
                }
            }
            // Uses the same condition as the clickable modifier, so the chevron appears exactly
            // when the row responds to taps.
            if (onClick != null) {
                Icon(
                    painter = painterResource(R.drawable.eos_ui_ic_chevron_right),
                    contentDescription = null,
                    modifier = Modifier.height(30.dp),
                    tint = EosUiTheme.colors.eosUiColorGrey500,
                )
            }
        }
    }
}

/**
 * Renders one identical item twice, first without and then with a handler, to show the static and
 * tappable layouts.
 */
@Preview
@Composable
private fun PaymentComposablePreview() {
    EosUiTheme {
        Column(
            modifier = Modifier
                .background(color = EosUiTheme.colors.eosUiColorGrey0)
                .padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(space = 16.dp),
        ) {
            PaymentComposable(
                paymentItem = PaymentItem(
                    title = requireNotNull(DisplayText(text = "EosPay")),
                    subtitle = DisplayText(text = "**** **** 7621"),
                    image = DrawableResImage(R.drawable.eos_ui_ic_example_24),
                ),
            )
            PaymentComposable(
                paymentItem = PaymentItem(
                    title = requireNotNull(DisplayText(text = "EosPay")),
                    subtitle = DisplayText(text = "**** **** 7621"),
                    image = DrawableResImage(R.drawable.eos_ui_ic_example_24),
                ),
                onClick = {},
            )
        }
    }
}
