/*
 * Renders one subscription in a list by passing the headline, subtitle and image of a
 * SubscriptionListCardItem to SubscriptionCardComposable, with an optional centered info line as
 * extra content. A click reports the item's subscriptionId to the caller. The preview shows a
 * sample item with a no-op click handler.
 */
package de.rendavia.mobility.subscription.ui.elements

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp

import de.rendavia.mobility.core.ui.DrawableResImage
import de.rendavia.mobility.core.ui.LiteralText
import de.rendavia.mobility.subscription.ui.R
import de.rendavia.mobility.subscription.ui.displayableText
import de.rendavia.mobility.subscription.ui.models.SubscriptionListCardItem
import de.rendavia.ui.compose.theme.EosUiCompatTheme
import de.rendavia.ui.compose.theme.EosUiTheme

/**
 * Subscription card for a list; it is only clickable when [onClick] is set.
 */
@Composable
internal fun SubscriptionListCardComposable(
    listCardItem: SubscriptionListCardItem,
    onClick: ((subscriptionId: Long) -> Unit)?,
    modifier: Modifier = Modifier,
) {
    // The clip comes before clickable so the click indication is drawn inside the 4.dp rounded
    // corners. A null onClick disables clicking, and the safe call keeps the lambda valid because
    // it is built in both cases.
    SubscriptionCardComposable(
        listCardItem.headline,
        listCardItem.subtitle,
        listCardItem.image,
        modifier
            .clip(RoundedCornerShape(4.dp))
            .clickable(
                enabled = onClick != null,
                onClick = {
                    onClick?.invoke(listCardItem.subscriptionId)
                },
            ),
    ) {
        // When info is null no text is emitted, so the card gets empty extra content; otherwise
        // the text fills the width and is centered.
        listCardItem.info?.let {
            Text(
                modifier = Modifier.fillMaxWidth(),
                text = it.displayableText(),
                color = EosUiTheme.colors.eosUiColorFontPrimary,
                textAlign = TextAlign.Center,
                style = EosUiTheme.typography.body4,
            )
        }
    }
}

/**
 * Passing onClick as a no-op shows the card in its clickable state; the sample item uses
 * subscriptionId 1 and literal texts.
 */
@Composable
@Preview
private fun SubscriptionListCardComposablePreview() {
    EosUiCompatTheme {
        Box(modifier = Modifier.padding(32.dp)) {
            Column {
                SubscriptionListCardComposable(
                    SubscriptionListCardItem(
                        1,
                        headline = LiteralText("Test"),
                        subtitle = LiteralText("subtitle"),
                        info = LiteralText("Info"),
                        image = DrawableResImage(
                            R.drawable.mobility_service_subscription_icon,
                        ),
                    ),
                    onClick = {},
                )
            }
        }
    }
}
