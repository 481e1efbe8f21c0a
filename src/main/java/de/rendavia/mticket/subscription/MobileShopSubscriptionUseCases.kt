/*
 * Exposes the signed-in user's subscriptions as a shared state stream, and offers a one-shot check
 * for whether any subscription is still active. The stream follows the session's authentication
 * flow. Logging out publishes an error and primes the refresh signal, so the next authenticated
 * phase starts loading at once. The stream and the one-shot check both fetch through the same
 * request handler and cast the response to a subscription list. DTOs become domain models through
 * one private mapper.
 */
package de.rendavia.mticket.subscription

import de.rendavia.mticket.exception.AuthRequiredException
import de.rendavia.mobileservice.core.MobileServiceResponse
import de.rendavia.mobileservice.subsciptions.SubscriptionRequestHandler
import de.rendavia.mobileservice.subsciptions.dto.SubscriptionDto
import de.rendavia.mobileservice.subsciptions.dto.SubscriptionListDto
import de.rendavia.mobility.core.utils.Resource
import de.rendavia.mobility.subscription.api.CancelSubscriptionUseCase
import de.rendavia.mobility.subscription.api.GetSubscriptionsUseCase
import de.rendavia.mobility.subscription.api.Subscription
import de.rendavia.mobility.subscription.api.SubscriptionUseCases
import de.rendavia.mticket.SubscriptionAvailableCallback
import de.rendavia.mticket.helper.CoilDrawableWrapper
import de.rendavia.mticket.session.MobileShopSession
import de.rendavia.mticket.utils.CoDispatchers
import de.rendavia.networktime.TimeProvider

import javax.inject.Inject
import javax.inject.Singleton

import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.flow.transformLatest

@Singleton
class MobileShopSubscriptionUseCases @Inject constructor(
    private val scope: CoroutineScope,
    internal val requestHandler: SubscriptionRequestHandler,
    private val imageRequester: CoilDrawableWrapper,
    internal val paymentMethodMapper: PaymentMethodAppearanceMapper,
    private val timeProvider: TimeProvider,
    private val coDispatchers: CoDispatchers,
    mobileShopSession: MobileShopSession,
) : SubscriptionUseCases {

    /**
     * Replays the latest refresh request to a new collector, so a request made while no
     * authenticated phase is collecting is kept. The extra buffer slot gives tryEmit room beyond
     * the replay slot.
     */
    private val refreshSignal = MutableSharedFlow<Unit>(replay = 1, extraBufferCapacity = 1)

    // Reloads the subscriptions whenever the session is authenticated and a refresh is requested.
    private val flow: StateFlow<Resource<List<Subscription>>> = mobileShopSession.isAuthenticatedAsFlow
        .transformLatest { isAuthenticated ->
            if (!isAuthenticated) {
                // Primes the replayed signal, so when authentication returns the refresh collector
                // below receives it at once and starts a load.
                refreshSignal.tryEmit(Unit)
                emit(Resource.error(AuthRequiredException("Not authenticated")))
                return@transformLatest
            }

            // collectLatest cancels a running request when a newer refresh arrives.
            // transformLatest cancels this whole collection when the authentication state changes.
            refreshSignal.collectLatest {
                emit(Resource.loading())
                try {
                    val responseResult =
                        requestHandler.getSubscriptions() as MobileServiceResponse.ResponseResult
                    val subscriptionListDto = responseResult.result as SubscriptionListDto
                    emit(Resource.success(subscriptionListDto.subscriptions.map { it.toModel() }))
                } catch (e: CancellationException) {
                    // Rethrown so that cancellation by a newer refresh or an authentication change
                    // stops the work instead of being published as an error.
                    throw e
                } catch (e: Exception) {
                    emit(Resource.error(e))
                }
            }
        }.stateIn(scope, initialValue = Resource.loading(), started = SharingStarted.Eagerly)

    override val cancelSubscriptionUseCase: CancelSubscriptionUseCase = SubscriptionCanceller(this)

    /**
     * Each access builds a new wrapper object, but every wrapper shares the same state stream and
     * refresh signal.
     */
    override val getSubscriptionsUseCase: GetSubscriptionsUseCase
        get() = object : GetSubscriptionsUseCase {
            override fun getSubscriptions(): Flow<Resource<List<Subscription>>> {
                return flow
            }

            override fun refreshSubscriptions() {
                refreshSignal.tryEmit(Unit)
            }
        }

    /**
     * Reports on the main dispatcher whether at least one subscription has no termination date or
     * ends after the current network time. For example, one subscription that ended yesterday plus
     * one with no date gives true. Any thrown failure, including a failed cast, goes to onError
     * instead.
     */
    fun isOneOrMoreSubscriptionAvailable(callback: SubscriptionAvailableCallback) {
        scope.launch(coDispatchers.default) {
            try {
                // The time is captured before the request, so every termination date is compared
                // against this single instant.
                val now = timeProvider.instant
                val responseResult =
                    requestHandler.getSubscriptions() as MobileServiceResponse.ResponseResult
                val subscriptionListDto = responseResult.result as SubscriptionListDto
                val isOneOrMoreSubscriptionAvailable = subscriptionListDto.subscriptions.any {
                    it.terminationDate == null || it.terminationDate?.toInstant()?.isAfter(now) == true
                }
                withContext(coDispatchers.main) {
                    callback.onAvailabilityResult(isOneOrMoreSubscriptionAvailable)
                }
            } catch (e: Throwable) {
                withContext(coDispatchers.main) {
                    callback.onError(e)
                }
            }
        }
    }

    /**
     * coroutineScope makes this suspend until any coroutines started while building the model have
     * finished.
     */
    private suspend fun SubscriptionDto.toModel(): Subscription = coroutineScope {
        buildSubscriptionModel(this@toModel, imageRequester, this@MobileShopSubscriptionUseCases)
    }
}
