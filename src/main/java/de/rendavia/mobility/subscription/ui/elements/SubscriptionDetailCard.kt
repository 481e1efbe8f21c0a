/*
 * Renders a subscription card from a SubscriptionDetailCardItem by passing its headline, subtitle
 * and image to SubscriptionCardComposable and adding a column of up to two icon, label and value
 * rows beneath. A private helper lays out each row. The invoice row appears only when invoiceDate
 * is non-null. The cancellation row appears only when cancellationDate is non-null, and its label
 * depends on isCancelled. Two previews render the same item, differing only in isCancelled.
 */
package de.rendavia.mobility.subscription.ui.elements

import androidx.annotation.DrawableRes
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import de.rendavia.mobility.core.compose.R as CoreComposeR
import de.rendavia.mobility.core.ui.DisplayableText
import de.rendavia.mobility.core.ui.DrawableResImage
import de.rendavia.mobility.core.ui.ResourceText
import de.rendavia.mobility.subscription.ui.R
import de.rendavia.mobility.subscription.ui.displayableText
import de.rendavia.mobility.subscription.ui.models.SubscriptionDetailCardItem
import de.rendavia.ui.compose.theme.EosUiCompatTheme
import de.rendavia.ui.compose.theme.EosUiTheme

@Composable
fun SubscriptionDetailCardComposable(
    item: SubscriptionDetailCardItem,
    modifier: Modifier = Modifier
) {
    // This function only maps item fields onto the card's parameters and passes the caller's
    // modifier through unchanged; the card's own layout is decided by SubscriptionCardComposable.
    SubscriptionCardComposable(
        headline = item.headline,
        subtitle = item.subtitle,
        image = item.image,
        modifier = modifier,
        cardAdditionComposable = {
            Column(
                verticalArrangement = Arrangement.spacedBy(8.dp),
                horizontalAlignment = Alignment.Start
            ) {
                // A null invoiceDate emits nothing, and spacedBy(8.dp) only spaces children that
                // are actually emitted, so no empty gap is left; with both dates null the column
                // is empty.
                item.invoiceDate?.let {
                    SubscriptionDetailCardAdditionRow(
                        iconRes = R.drawable.eos_ui_ic_calendar_check,
                        title = ResourceText(R.string.eos_mob_subscription__card_invoice_date_label),
                        text = it
                    )
                }
                // A null cancellationDate hides this row whatever isCancelled is, so isCancelled
                // only has an effect when a date is present.
                item.cancellationDate?.let {
                    // Label depends on whether the subscription is already cancelled
                    SubscriptionDetailCardAdditionRow(
                        iconRes = R.drawable.eos_ui_ic_close_fill,
                        title = ResourceText(
                            if (item.isCancelled) {
                                R.string.eos_mob_subscription__card_cancelled_to_label
                            } else {
                                R.string.eos_mob_subscription__card_cancellation_until_label
                            }
                        ),
                        text = it
                    )
                }
            }
        }
    )
}

/**
 * Shared by both rows so icon size, tint, colors and typography stay identical; the caller
 * supplies only the icon resource, the label and the value.
 */
@Composable
private fun SubscriptionDetailCardAdditionRow(
    @DrawableRes iconRes: Int,
    title: DisplayableText,
    text: DisplayableText
) {
    // The 20dp minimum height matches the icon's size, so a row is never shorter than its icon but
    // can grow if the text wraps.
    Row(
        modifier = Modifier
            .heightIn(min = 20.dp)
            .fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // A null contentDescription marks the icon as decorative, leaving the label text to carry
        // the meaning; size 20dp minus 3dp padding on each side leaves a 14dp drawing area.
        Icon(
            painter = painterResource(id = iconRes),
            modifier = Modifier
                .size(20.dp)
                .padding(3.dp),
            contentDescription = null,
            tint = EosUiTheme.colors.eosUiColorGrey600
        )
        // weight(1f) makes the label take whatever width remains after the unweighted value text
        // is measured, which pushes the value to the row's end.
        Text(
            text = title.displayableText(),
            modifier = Modifier.weight(1f),
            color = EosUiTheme.colors.eosUiColorFontSecondary,
            style = EosUiTheme.typography.title5
        )
        Text(
            text = text.displayableText(),
            color = EosUiTheme.colors.eosUiColorFontSecondary,
            style = EosUiTheme.typography.title5
        )
    }
}

/**
 * Needs no arguments so the IDE preview can render it.
 */
@Composable
@Preview(showBackground = true)
private fun SubscriptionDetailCardComposablePreview() {
    EosUiCompatTheme {
        Column(
            modifier = Modifier.background(EosUiTheme.colors.eosUiColorBackground)
        ) {
            // Uses core placeholder strings for every text field, with isCancelled false, so the
            // cancellation row shows the "until" label.
            SubscriptionDetailCardComposable(
                item = SubscriptionDetailCardItem(
                    image = DrawableResImage(CoreComposeR.drawable.eos_core_my_mobility_placeholder_city),
                    headline = ResourceText(CoreComposeR.string.eos_core_location),
                    subtitle = ResourceText(CoreComposeR.string.eos_core_validity),
                    invoiceDate = ResourceText(CoreComposeR.string.eos_core_due_date),
                    cancellationDate = ResourceText(CoreComposeR.string.eos_core_cancellation_date),
                    isCancelled = false,
                )
            )
            // Identical to the first card except isCancelled is true, which switches the
            // cancellation row to the "cancelled to" label.
            SubscriptionDetailCardComposable(
                item = SubscriptionDetailCardItem(
                    image = DrawableResImage(CoreComposeR.drawable.eos_core_my_mobility_placeholder_city),
                    headline = ResourceText(CoreComposeR.string.eos_core_location),
                    subtitle = ResourceText(CoreComposeR.string.eos_core_validity),
                    invoiceDate = ResourceText(CoreComposeR.string.eos_core_due_date),
                    cancellationDate = ResourceText(CoreComposeR.string.eos_core_cancellation_date),
                    isCancelled = true,
                )
            )
        }
    }
}
