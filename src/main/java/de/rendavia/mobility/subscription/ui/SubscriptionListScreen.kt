/*
 * Renders a subscription screen in one of three states: a centered spinner while loading, a
 * centered icon and message when both lists are empty, or a scrolling list. The list shows active
 * subscriptions under their own header with clickable cards, followed by past subscriptions under
 * a second header with non-clickable cards. Data comes in as two lists of card items and leaves
 * only through the click callback, which receives a subscription id. A private preview feeds the
 * screen fixed sample data at several font scales and in a right-to-left locale.
 */
package de.rendavia.mobility.subscription.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import de.rendavia.mobility.core.ui.DrawableResImage
import de.rendavia.mobility.core.ui.LiteralText
import de.rendavia.mobility.core.ui.ResourceText
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp

import de.rendavia.mobility.subscription.ui.elements.SubscriptionListCardComposable
import de.rendavia.mobility.subscription.ui.models.SubscriptionListCardItem
import de.rendavia.ui.compose.theme.EosUiCompatTheme
import de.rendavia.ui.compose.extensions.waveTopInset
import de.rendavia.ui.compose.theme.EosUiTheme

/**
 * Composable screen which shows a list of subscriptions.
 *
 * @param activeSubscriptions The users active subscriptions.
 * @param pastSubscriptions The users past subscriptions.
 * @param onSubscriptionClicked Called when the user clicks on one of the active items. The long parameter is the subscription id of the clicked subscription.
 * @param isLoading         True, if the service is currently loading the [activeSubscriptions] and [pastSubscriptions].
 * @param modifier          The compose modifier for styling.
 */
@Composable
fun SubscriptionListScreen(
    activeSubscriptions: List<SubscriptionListCardItem>,
    pastSubscriptions: List<SubscriptionListCardItem>,
    onSubscriptionClicked: (Long) -> Unit,
    isLoading: Boolean,
    modifier: Modifier = Modifier) {
    // The branches are checked in order, so loading wins even when the lists already hold items.
    // For example, isLoading true with three active items still shows only the spinner.
    when {
        isLoading -> {
            // The caller's modifier is applied only in the list branch. This box and the
            // empty-state column always fill the whole available space.
            Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                CircularProgressIndicator()
            }
        }

        // The empty state needs both lists to be empty. If only one list has items, the list
        // branch is shown with just that section.
        activeSubscriptions.isEmpty() && pastSubscriptions.isEmpty() -> {
            Column(
                modifier = Modifier.fillMaxSize(),
                verticalArrangement = Arrangement.Center,
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                // With a null contentDescription, accessibility services skip the icon and rely on
                // the message text below it.
                Icon(
                    modifier = Modifier.size(50.dp),
                    painter = painterResource(id = R.drawable.eos_ui_ic_ticket_sad),
                    contentDescription = null,
                    tint = EosUiTheme.colors.eosUiColorPrimary,
                )
                Text(
                    text = stringResource(R.string.eos_mob_subscription__list_empty),
                    style = EosUiTheme.typography.title3,
                    color = EosUiTheme.colors.eosUiColorFontPrimary
                )
            }
        }
        else -> {
            // The Scaffold's contentPadding is applied before the fixed 16/24 dp padding, so the
            // list stays inside the scaffold's insets. waveTopInset is added as content padding,
            // so it scrolls away with the items instead of staying fixed.
            Scaffold { contentPadding ->

                LazyColumn(
                    modifier = modifier
                        .fillMaxWidth()
                        .padding(contentPadding)
                        .padding(start = 16.dp, top = 24.dp, end = 16.dp),
                    contentPadding = PaddingValues(top = waveTopInset(), bottom = 20.dp),
                    verticalArrangement = Arrangement.spacedBy(20.dp)
                ) {
                    // Each section header is emitted only when its list has items, so an empty
                    // section leaves no header behind.
                    if (activeSubscriptions.isNotEmpty()) {
                        item {
                            Text(
                                text = stringResource(R.string.eos_mob_subscription__list_active),
                                style = EosUiTheme.typography.body1,
                                color = EosUiTheme.colors.eosUiColorFontSecondary)
                        }
                        // No key is given, so cards are tracked by their position in the list.
                        // contentType returns null for every card, so all cards share one content
                        // type for reuse.
                        items(
                            items = activeSubscriptions,
                            contentType = { null }
                        ) {
                            // Keyed on onSubscriptionClicked, remember returns the same wrapper
                            // lambda across recompositions until the caller passes a different
                            // callback. The wrapper forwards whatever Long the card hands it.
                            val rememberedOnSubscriptionClicked = remember(onSubscriptionClicked) {
                                { subscriptionId: Long ->
                                    onSubscriptionClicked(
                                        subscriptionId
                                    )
                                }
                            }
                            // Active cards get a non-null onClick, which is the only difference
                            // from the past cards below.
                            SubscriptionListCardComposable(
                                listCardItem = it,
                                onClick = rememberedOnSubscriptionClicked)
                        }
                    }
                    // This section is placed after the active section, so past subscriptions
                    // always appear below active ones when both are present.
                    if (pastSubscriptions.isNotEmpty()) {
                        item {
                            Text(
                                text = stringResource(R.string.eos_mob_subscription__list_past),
                                style = EosUiTheme.typography.body1,
                                color = EosUiTheme.colors.eosUiColorFontSecondary)
                        }
                        items(
                            items = pastSubscriptions,
                            contentType = { null }
                        ) {
                            // Past subscriptions are not clickable
                            SubscriptionListCardComposable(listCardItem = it, onClick = null)
                        }
                    }
                }
            }
        }
    }
}


/**
 * Six previews are declared: the default, half and double font scale, and three named RTL that use
 * the Arabic locale at the default, half and double font scale.
 */
@Preview("Default")
@Preview(name = "Small Font Size", fontScale = 0.5f)
@Preview(name = "Huge Font Size", fontScale = 2f)
@Preview(name = "RTL", locale = "ar")
@Preview(name = "RTL", locale = "ar", fontScale = 0.5f)
@Preview(name = "RTL", locale = "ar", fontScale = 2f)
@Composable
private fun SubscriptionListScreenPreview() {
    EosUiCompatTheme {
        // With isLoading false and both lists non-empty, every preview shows only the list branch,
        // never the spinner or the empty state.
        SubscriptionListScreen(
            isLoading = false,
            activeSubscriptions = buildList {
                // Indices 0 and 1 become ids 1 and 2, then one more item with id 3 is added,
                // giving three active cards.
                repeat(2) { index ->
                    val active = index + 1
                    add(
                        SubscriptionListCardItem(
                            subscriptionId = active.toLong(),
                            headline = ResourceText(R.string.eos_mob_subscription__entry_title),
                            subtitle = LiteralText("Product $active"),
                            info = LiteralText("Description $active"),
                            image = DrawableResImage(R.drawable.eos_ui_ic_ticket),
                        )
                    )
                }
                add(
                    SubscriptionListCardItem(
                        subscriptionId = 3L,
                        headline = ResourceText(R.string.eos_mob_subscription__entry_title),
                        subtitle = LiteralText("Product 3"),
                        info = LiteralText("Description 3"),
                        image = DrawableResImage(R.drawable.eos_ui_ic_ticket),
                    )
                )
            },
            pastSubscriptions = buildList {
                // Past ids are index + 1 + 3, so 4 and 5, which keeps them distinct from the
                // active ids 1 to 3.
                repeat(2) { index ->
                    val past = index + 1
                    add(
                        SubscriptionListCardItem(
                            subscriptionId = (past + 3).toLong(),
                            headline = ResourceText(R.string.eos_mob_subscription__entry_title),
                            subtitle = LiteralText("Product ${past + 3}"),
                            info = LiteralText("Description ${past + 3}"),
                            image = DrawableResImage(R.drawable.eos_ui_ic_ticket),
                        )
                    )
                }
            },
            onSubscriptionClicked = { },
            modifier = Modifier.fillMaxHeight(),
        )
    }
}
