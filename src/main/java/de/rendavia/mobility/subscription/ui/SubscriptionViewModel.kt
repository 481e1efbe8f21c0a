/*
 * Turns the subscription flow of GetSubscriptionsUseCase into the list cards, the detail item and
 * the loading state of the subscription screens, and runs cancellations through
 * CancelSubscriptionUseCase. All derived flows read one eagerly shared StateFlow that starts as
 * loading, so the upstream is collected once for the view model's lifetime. The detail screen
 * picks its subscription with setSubscriptionDetailId. Until then, or while that id is missing
 * from the list, the detail item is null. Errors from loading and cancelling go to currentError,
 * and cancellation outcomes go to cancellationResult, both as one-time events that start out
 * handled.
 */
package de.rendavia.mobility.subscription.ui

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import de.rendavia.mobility.core.ui.Concatenation
import de.rendavia.mobility.core.ui.DisplayableText
import de.rendavia.mobility.core.ui.FormattedLocalDate
import de.rendavia.mobility.core.ui.LiteralText
import de.rendavia.mobility.core.ui.ResourceText
import de.rendavia.mobility.core.utils.Event
import de.rendavia.mobility.core.utils.Resource
import de.rendavia.mobility.subscription.api.CancelSubscriptionResult
import de.rendavia.mobility.subscription.api.CancelSubscriptionUseCase
import de.rendavia.mobility.subscription.api.GetSubscriptionsUseCase
import de.rendavia.mobility.subscription.api.Subscription
import de.rendavia.mobility.subscription.api.SubscriptionStatus
import de.rendavia.mobility.subscription.ui.models.PaymentItem
import de.rendavia.mobility.subscription.ui.models.ProductItem
import de.rendavia.mobility.subscription.ui.models.SubscriptionDetailCardItem
import de.rendavia.mobility.subscription.ui.models.SubscriptionDetailItem
import de.rendavia.mobility.subscription.ui.models.SubscriptionListCardItem
import java.text.NumberFormat
import java.time.OffsetDateTime
import java.time.format.FormatStyle
import java.util.Currency
import javax.inject.Inject
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch

/**
 * State of the subscription screens: the subscriptions split into running and past ones, the one
 * shown in detail, and its cancellation.
 */
class SubscriptionViewModel @Inject constructor(
    private val getSubscriptionsUseCase: GetSubscriptionsUseCase,
    private val cancelSubscriptionUseCase: CancelSubscriptionUseCase,
) : ViewModel() {

    /**
     * Starts collecting in viewModelScope at construction. The init collector and every screen
     * flow share this single upstream collection, and Resource.loading() is the value until the
     * first emission.
     */
    private val subscriptions: StateFlow<Resource<List<Subscription>>> = getSubscriptionsUseCase.getSubscriptions()
        .stateIn(viewModelScope, SharingStarted.Eagerly, Resource.loading())
    /**
     * Stays null until the detail screen sets an id.
     */
    private val detailId = MutableStateFlow<Long?>(null)
    /**
     * True while a cancel request is in flight. It feeds isLoading.
     */
    private val cancelling = MutableStateFlow(false)

    /**
     * Starts as a handled event, so a collector that arrives before any failure sees nothing to
     * show.
     */
    private val _currentError = MutableStateFlow<Event<Throwable>>(Event.handled())
    val currentError: Flow<Event<Throwable>> = _currentError

    private val _cancellationResult = MutableStateFlow<Event<CancelSubscriptionResult>>(Event.handled())
    val cancellationResult: Flow<Event<CancelSubscriptionResult>> = _cancellationResult

    /**
     * Starts as true until the first combination. For example, a Success list while a cancellation
     * runs still gives true.
     */
    val isLoading: StateFlow<Boolean> = combine(subscriptions, cancelling) { resource, cancelling ->
        resource.isLoading || cancelling
    }.stateIn(viewModelScope, SharingStarted.Eagerly, true)

    /**
     * Everything that is not Past counts as running, so both Active and Cancelled subscriptions
     * appear here. A missing list gives an empty one, including while loading or after an error.
     */
    val activeSubscriptions: Flow<List<SubscriptionListCardItem>> = subscriptions.map { resource ->
        resource.value.orEmpty().filter { it.status !is SubscriptionStatus.Past }.map { it.toListCardItem() }
    }

    /**
     * The counterpart of activeSubscriptions: only Past subscriptions.
     */
    val pastSubscriptions: Flow<List<SubscriptionListCardItem>> = subscriptions.map { resource ->
        resource.value.orEmpty().filter { it.status is SubscriptionStatus.Past }.map { it.toListCardItem() }
    }

    /**
     * Recomputed when either the list or the id changes. A null id, or an id that is not in the
     * current list, yields null.
     */
    val subscriptionDetailItem: Flow<SubscriptionDetailItem?> = combine(subscriptions, detailId) { resource, id ->
        resource.value?.firstOrNull { it.id == id }?.toDetailItem()
    }

    init {
        // the list loads when the screens open, also for a session that began before
        getSubscriptionsUseCase.refreshSubscriptions()
        // Turns each Error resource into a one-time error event. Loading and Success leave the
        // current error as it is.
        viewModelScope.launch {
            subscriptions.collect { resource ->
                if (resource is Resource.Error) _currentError.value = Event(resource.throwable)
            }
        }
    }

    /**
     * Passing null clears the detail item.
     */
    fun setSubscriptionDetailId(subscriptionId: Long?) {
        detailId.value = subscriptionId
    }

    fun cancelSubscription(subscriptionId: Long) {
        // Runs in viewModelScope, so clearing the view model cancels a request that is still
        // running.
        viewModelScope.launch {
            cancelling.value = true
            try {
                val result = cancelSubscriptionUseCase.cancelSubscription(subscriptionId)
                // Only a successful cancellation asks for a new list. An Error result is still
                // published below, so the detail screen can show its failure dialog.
                if (result is CancelSubscriptionResult.Success) {
                    getSubscriptionsUseCase.refreshSubscriptions()
                }
                _cancellationResult.value = Event(result)
            } catch (e: Exception) {
                // Thrown exceptions go to currentError rather than cancellationResult, so
                // subscriptionDetailFlows shows no cancellation dialog for them.
                _currentError.value = Event(e)
            } finally {
                // Resets the flag after a success, an error result and an exception alike.
                cancelling.value = false
            }
        }
    }

    /**
     * info is null when statusDate gives nothing, as for an Active subscription without a next
     * invoice date. Otherwise it joins the label and the medium-style date with a single space.
     */
    private fun Subscription.toListCardItem() = SubscriptionListCardItem(
        subscriptionId = id,
        headline = name,
        subtitle = LiteralText(priceLong),
        info = statusDate()?.let { (label, date) -> Concatenation(listOf(ResourceText(label), date.toText()), LiteralText(" ")) },
        image = image,
    )

    /**
     * priceText uses the default locale's currency format with the subscription's currency code.
     * For example, an amount of 9.9 in EUR under a German locale gives "9,90 €".
     * Currency.getInstance throws IllegalArgumentException for an unknown code.
     */
    private fun Subscription.toDetailItem(): SubscriptionDetailItem {
        // Copied into a local val so the smart casts in the when branches below act on a stable
        // value.
        val status = status
        val priceText = NumberFormat.getCurrencyInstance().apply {
            currency = Currency.getInstance(price.currency)
        }.format(price.amount)
        // isCancellable needs Active status plus that status's own flag, and isCancelled holds for
        // both Cancelled and Past. cancellationInfo is always null here, and a Past subscription
        // gets no invoice date.
        return SubscriptionDetailItem(
            subscriptionId = id,
            isCancellable = status is SubscriptionStatus.Active && status.isCancellable,
            priceText = priceText,
            cancellationInfo = null,
            cardItem = SubscriptionDetailCardItem(
                headline = name,
                subtitle = LiteralText(priceLong),
                image = image,
                invoiceDate = when (status) {
                    is SubscriptionStatus.Active -> status.nextInvoiceDate?.toText()
                    is SubscriptionStatus.Cancelled -> status.nextInvoiceDate?.toText()
                    is SubscriptionStatus.Past -> null
                },
                cancellationDate = when (status) {
                    is SubscriptionStatus.Active -> status.cancellationUntilDate.toText()
                    is SubscriptionStatus.Cancelled -> status.cancelledToDate.toText()
                    is SubscriptionStatus.Past -> status.cancelledAtDate.toText()
                },
                isCancelled = status !is SubscriptionStatus.Active,
            ),
            productItem = ProductItem(title = name, endText = priceText),
            personalizationItem = personalization,
            paymentItem = paymentMethod?.let { PaymentItem(image = it.image, title = it.headline, subtitle = it.subtitle) },
        )
    }

    /** The date that tells the status, with the label for it. */
    private fun Subscription.statusDate(): Pair<Int, OffsetDateTime>? = when (val status = status) {
        is SubscriptionStatus.Active -> status.nextInvoiceDate?.let { R.string.eos_mob_subscription__card_invoice_date_label to it }
        is SubscriptionStatus.Cancelled -> R.string.eos_mob_subscription__card_cancelled_to_label to status.cancelledToDate
        is SubscriptionStatus.Past -> R.string.eos_mob_subscription__card_cancelled_to_label to status.cancelledAtDate
    }

    /**
     * Keeps only the local date part without converting the offset, so the day shown is the day in
     * the date's own offset.
     */
    private fun OffsetDateTime.toText(): DisplayableText = FormattedLocalDate(toLocalDate(), FormatStyle.MEDIUM)

    companion object {
        const val EXTRA_SUBSCRIPTION_ID = "de.rendavia.mobility.subscription.ui.SUBSCRIPTION_ID"
    }
}
