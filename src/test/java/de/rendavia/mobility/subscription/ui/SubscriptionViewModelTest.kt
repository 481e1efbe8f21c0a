package de.rendavia.mobility.subscription.ui

import de.rendavia.mobility.core.ui.DrawableResImage
import de.rendavia.mobility.core.ui.LiteralText
import de.rendavia.mobility.core.utils.Resource
import de.rendavia.mobility.subscription.api.CancelSubscriptionResult
import de.rendavia.mobility.subscription.api.CancelSubscriptionUseCase
import de.rendavia.mobility.subscription.api.GetSubscriptionsUseCase
import de.rendavia.mobility.subscription.api.Price
import de.rendavia.mobility.subscription.api.Subscription
import de.rendavia.mobility.subscription.api.SubscriptionStatus
import java.math.BigDecimal
import java.time.OffsetDateTime
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.test.resetMain
import kotlinx.coroutines.test.setMain
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test

/**
 * The subscription screens' state from the host's subscriptions.
 */
class SubscriptionViewModelTest {

    private val date = OffsetDateTime.parse("2026-03-01T00:00:00+01:00")
    private fun subscription(id: Long, status: SubscriptionStatus) = Subscription(
        id, status, LiteralText("Ticket $id"), DrawableResImage(0), "29,00 € / month",
        Price(BigDecimal("29.00"), "EUR"), null, null,
    )

    private val subscriptions = MutableStateFlow<Resource<List<Subscription>>>(Resource.loading())
    private var refreshed = 0
    private val getSubscriptions = object : GetSubscriptionsUseCase {
        override fun getSubscriptions(): Flow<Resource<List<Subscription>>> = subscriptions
        override fun refreshSubscriptions() { refreshed++ }
    }
    private var cancelResult: CancelSubscriptionResult = CancelSubscriptionResult.Success
    private val cancel = object : CancelSubscriptionUseCase {
        override suspend fun cancelSubscription(subscriptionId: Long) = cancelResult
    }

    @Before
    fun setUp() = Dispatchers.setMain(Dispatchers.Unconfined)

    @After
    fun tearDown() = Dispatchers.resetMain()

    @Test
    fun splitsRunningFromPastSubscriptionsAndShowsOneInDetail() = runBlocking {
        val viewModel = SubscriptionViewModel(getSubscriptions, cancel)
        assertTrue(viewModel.isLoading.value)
        subscriptions.value = Resource.success(listOf(
            subscription(1, SubscriptionStatus.Active(date, date.minusDays(5), isCancellable = true)),
            subscription(2, SubscriptionStatus.Past(date)),
        ))

        assertFalse(viewModel.isLoading.value)
        assertEquals(listOf(1L), viewModel.activeSubscriptions.first().map { it.subscriptionId })
        assertEquals(listOf(2L), viewModel.pastSubscriptions.first().map { it.subscriptionId })
        viewModel.setSubscriptionDetailId(1)
        val detail = viewModel.subscriptionDetailItem.filterNotNull().first()
        assertTrue(detail.isCancellable)
        assertFalse(detail.cardItem.isCancelled)
    }

    @Test
    fun aFailedCancellationIsReportedAndNothingIsReloaded() = runBlocking {
        val viewModel = SubscriptionViewModel(getSubscriptions, cancel)
        cancelResult = CancelSubscriptionResult.Error("already terminated")

        viewModel.cancelSubscription(1)

        assertEquals(cancelResult, viewModel.cancellationResult.first().getValueOnce())
        assertEquals("only the opening load", 1, refreshed)
    }
}
