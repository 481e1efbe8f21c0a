/*
 * Renders a subscription's detail page from one SubscriptionDetailItem. The page has a scrolling
 * column of sections and, while the item is cancellable, a sticky bottom panel with the price and
 * a cancel button. Pressing that button passes the item's subscriptionId to cancelSubscription.
 * The screen keeps no subscription state of its own: the caller supplies isLoading and a new item
 * whenever cancellability or content changes. The private bottom panel composable is also used
 * directly by the previews.
 */
package de.rendavia.mobility.subscription.ui

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.scaleIn
import androidx.compose.animation.slideOutVertically
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import de.rendavia.mobility.subscription.ui.elements.PaymentComposable
import de.rendavia.mobility.subscription.ui.elements.PersonalizationComposable
import de.rendavia.mobility.subscription.ui.elements.ProductComposable
import de.rendavia.mobility.subscription.ui.elements.SubscriptionDetailCardComposable
import de.rendavia.mobility.subscription.ui.models.SubscriptionDetailItem
import de.rendavia.ui.compose.elements.EosUiMessageBoxInfo
import de.rendavia.ui.compose.elements.EosUiPrimaryButton
import de.rendavia.ui.compose.theme.EosUiCompatTheme
import de.rendavia.ui.compose.extensions.waveTopInset
import de.rendavia.ui.compose.theme.EosUiTheme

@Composable
fun SubscriptionDetailScreen(
    detailItem: SubscriptionDetailItem,
    cancelSubscription: (subscriptionId: Long) -> Unit,
    isLoading: Boolean,
    modifier: Modifier = Modifier
) {
    // The bottom bar only sets an exit animation, so it appears with the default enter. On exit it
    // fades while sliding down by half its own height, for example 60px for a 120px-tall panel. In
    // the content, contentPadding is applied before verticalScroll, so the scroll viewport ends
    // above the bottom bar. The 16/24dp padding is applied after the scroll, so it scrolls with
    // the content. The top padding also adds waveTopInset.
    Scaffold(
        modifier = modifier.fillMaxSize(),
        bottomBar = {
            AnimatedVisibility(
                visible = detailItem.isCancellable,
                exit = fadeOut() + slideOutVertically(targetOffsetY = { it / 2 }),
                label = "Sticky button panel",
            ) {
                // The subscription id is read when the click happens, not captured earlier, so the
                // callback always gets the id of the item currently shown.
                BottomSheetContentComposable(
                    priceText = detailItem.priceText,
                    isLoading = isLoading,
                    cancelButtonClick = {
                        cancelSubscription(detailItem.subscriptionId)
                    },
                )
            }
        },
        content = { contentPadding ->
            Column(
                modifier = Modifier
                    .padding(contentPadding)
                    .verticalScroll(rememberScrollState())
                    .padding(
                        start = 16.dp,
                        top = 24.dp + waveTopInset(),
                        end = 16.dp,
                        bottom = 0.dp
                    ),
                verticalArrangement = Arrangement.spacedBy(32.dp),
                horizontalAlignment = Alignment.Start,
            ) {
                // Only an enter animation is set here, so hiding uses AnimatedVisibility's default
                // exit.
                AnimatedVisibility(
                    visible = detailItem.cancellationInfo != null,
                    enter = fadeIn() + scaleIn(),
                    label = "Info box"
                ) {
                    // The let is required because cancellationInfo is nullable. By the time the
                    // exit animation runs, the value is already null. The box therefore renders
                    // nothing during exit and vanishes at once instead of fading out.
                    detailItem.cancellationInfo?.let {
                        EosUiMessageBoxInfo(
                            text = it.displayableText(),
                            modifier = Modifier.fillMaxWidth()
                        )
                    }
                }
                // The card is always shown. The three sections below are each omitted when null.
                // spacedBy puts 32dp only between the children that are actually emitted, so
                // missing sections leave no gaps.
                SubscriptionDetailCardComposable(detailItem.cardItem)
                detailItem.productItem?.let { ProductComposable(productItem = it) }
                detailItem.personalizationItem?.let { PersonalizationComposable(itemData = it) }
                detailItem.paymentItem?.let { PaymentComposable(paymentItem = it) }
            }
        }
    )
}

/**
 * priceText defaults to null so callers such as the preview can omit it. With null, the panel
 * shows only the button.
 */
@Composable
private fun BottomSheetContentComposable(
    priceText: String? = null,
    isLoading: Boolean,
    cancelButtonClick: () -> Unit,
) {
    // Only the top corners are rounded, because the panel sits flush against the bottom edge. The
    // 32dp shadow separates it from the content scrolling underneath.
    Surface(
        shape = RoundedCornerShape(topStart = 8.dp, topEnd = 8.dp, bottomEnd = 0.dp, bottomStart = 0.dp),
        shadowElevation = 32.dp,
        content = {
            Column(
                modifier = Modifier
                    .padding(start = 16.dp, end = 16.dp, top = 16.dp, bottom = 20.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp),
                horizontalAlignment = Alignment.Start
            ) {
                priceText?.let {
                    // SpaceBetween pushes the headline to the left edge and the price to the right
                    // edge.
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.SpaceBetween,
                        verticalAlignment = Alignment.Top,
                    ) {
                        Text(
                            text = stringResource(R.string.eos_mob_subscription__detail_sheet_price_headline),
                            color = EosUiTheme.colors.eosUiColorFontPrimary,
                            style = EosUiTheme.typography.title3
                        )
                        Text(
                            text = it,
                            color = EosUiTheme.colors.eosUiColorFontPrimary,
                            style = EosUiTheme.typography.title2
                        )
                    }
                }

                // isLoading is forwarded unchanged. Whether clicks are ignored while loading
                // depends on EosUiPrimaryButton, not on this code.
                EosUiPrimaryButton(
                    onClick = { cancelButtonClick() },
                    modifier = Modifier.fillMaxWidth(),
                    loading = isLoading,
                ) {
                    Text(
                        text = stringResource(R.string.eos_mob_subscription__cancel_subscription),
                    )
                }
            }
        }
    )
}

/**
 * Only the bottom panel is previewed, in German and default locales. It is shown once with a price
 * and once without, both in the loading state.
 */
@Composable
@Preview(name = "De - UI", locale = "de")
@Preview(name = "En - UI")
private fun SubscriptionDetailScreenPreview() {
    EosUiCompatTheme {
        Column(
            modifier = Modifier.fillMaxWidth(),
            verticalArrangement = Arrangement.spacedBy(12.dp)
        ) {
            BottomSheetContentComposable(
                priceText = "€5.00",
                isLoading = true,
                cancelButtonClick = {},
            )
            BottomSheetContentComposable(
                isLoading = true,
                cancelButtonClick = {},
            )
        }
    }
}
