/*
 * Builds the dashboard's screen state as LiveData from repository flows: categories, top sellers,
 * favorites, credits with their products, unexpired tickets, and a combined newest-ticket state.
 * Errors from the two category flows go into one shared error LiveData. The loading flag is
 * derived from the state of three unique WorkManager work chains. The private `_ticketState`
 * StateFlow is collected once and feeds both `ticketState` and `showLoggedOutInfo`. The
 * download-status methods write ticket meta flags through the repository in `viewModelScope`, and
 * a finished download also publishes the reloaded meta to `ticketMeta`.
 */
package de.rendavia.mticket.buyticket.dashboard

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.asFlow
import androidx.lifecycle.asLiveData
import androidx.lifecycle.viewModelScope
import androidx.work.WorkInfo
import androidx.work.WorkManager
import de.rendavia.mticket.XiXoTicketOverview
import de.rendavia.mticket.backend.BackendManager
import de.rendavia.mticket.buyticket.category.CategoryRepository
import de.rendavia.mticket.buyticket.credit.CreditRepository
import de.rendavia.mticket.buyticket.dashboard.topseller.TopSellerRepository
import de.rendavia.mticket.buyticket.favorite.FavoriteRepository
import de.rendavia.mticket.buyticket.product.ProductRepository
import de.rendavia.mticket.buyticket.productlist.FillCategoryTreeWithProductsUseCase
import de.rendavia.mticket.common.NetworkTimeUtils
import de.rendavia.mticket.model.credit.CreditInfo
import de.rendavia.mticket.model.product.BaseFavorite
import de.rendavia.mticket.model.product.BasePersonalTopSeller
import de.rendavia.mticket.model.product.BaseProduct
import de.rendavia.mticket.model.product.ProductIdentifier
import de.rendavia.mticket.model.product.category_tree.TreeNode
import de.rendavia.mticket.model.ticket.BaseTicketMeta
import de.rendavia.mticket.model.trip.Trip
import de.rendavia.mticket.peer.ticket.TicketMetaRepository
import de.rendavia.mticket.peer.trip.TripRepository
import de.rendavia.mticket.services.sync.manifest.ManifestSyncWorker
import de.rendavia.mticket.services.sync.tickets.TicketDownloadWorker
import de.rendavia.mticket.services.sync.tickets.TicketSyncWorker
import de.rendavia.mticket.session.MobileShopSession
import de.rendavia.mticket.ticket.TicketNotifier
import de.rendavia.mticket.utils.CoDispatchers
import de.rendavia.mticket.xixo.XiXoAccessor
import javax.inject.Inject
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.flatMapLatest
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.flow.stateIn

class DashboardViewModel @Inject constructor(
    categoryRepository: CategoryRepository,
    internal val productRepository: ProductRepository,
    topSellerRepository: TopSellerRepository,
    tripRepository: TripRepository,
    private val ticketMetaRepository: TicketMetaRepository,
    private val coDispatchers: CoDispatchers,

    favoriteRepository: FavoriteRepository,
    fillCategoryTreeWithProductsUseCase: FillCategoryTreeWithProductsUseCase,
    creditRepository: CreditRepository,
    workManager: WorkManager,
    networkTimeUtils: NetworkTimeUtils,
    mobileShopSession: MobileShopSession,
) : ViewModel() {
    /**
     * Shared error channel for the category flows; `postValue` is used because it may be called
     * from any thread.
     */
    private val _error = MutableLiveData<Throwable>()
    val error: LiveData<Throwable> = _error

    val categoryList: LiveData<List<TreeNode>> = categoryRepository
        .getCategoryList()
        .catch {
            _error.postValue(it)
        }
        .asLiveData()

    val filledCategoryTreeWithProducts = fillCategoryTreeWithProductsUseCase.getFilledCategoryTree()
        .catch {
            _error.postValue(it)
        }.asLiveData()

    // true while any of the download or sync workers is running
    val loading: LiveData<Boolean> = combine(
        workManager
            .getWorkInfosForUniqueWorkLiveData(TicketDownloadWorker::class.java.name)
            .asFlow(),
        workManager
            .getWorkInfosForUniqueWorkLiveData(ManifestSyncWorker::class.java.name)
            .asFlow(),
        workManager
            .getWorkInfosForUniqueWorkLiveData(TicketSyncWorker::class.java.name)
            .asFlow(),
    ) { download, manifest, sync ->
        (download + manifest + sync).any { it.state == WorkInfo.State.RUNNING }
    }.asLiveData()

    /**
     * Written only by `setTicketMetaDownloadFinished`, with the ticket meta reloaded after its
     * flags were updated.
     */
    private val _ticketMeta = MutableLiveData<BaseTicketMeta>()
    val ticketMeta: LiveData<BaseTicketMeta> = _ticketMeta

    /**
     * `distinctUntilChanged` drops emissions equal to the previous one, so observers are not
     * notified of an identical ticket list.
     */
    val unexpiredTicket = ticketMetaRepository
        .getUnexpiredTicketsAsFlow(false)
        .distinctUntilChanged()
        .asLiveData()

    /**
     * `isEmpty` is true only when there is neither a XiXo overview nor a newest trip or ticket.
     */
    data class DashboardTicketState(
        val xixoTicket: XiXoTicketOverview?,
        val tripOrTicket: NewestTripOrTicket?,
    ) {
        fun isEmpty(): Boolean = xixoTicket == null && tripOrTicket == null
    }

    /**
     * Pairs the single newest ticket with the first unexpired trip whose tickets contain its
     * purchaseId. For example, newest ticket "A" and trips [T1{B}, T2{A}] yield `NewestTrip(T2)`;
     * with no matching trip it yields `NewestTicket(A)`, and with no tickets it yields null. The
     * network time is read once, at construction. A missing XiXo flow is replaced by
     * `flowOf(null)` so that `combine` still emits. `WhileSubscribed(0, 0)` stops upstream
     * collection as soon as the last subscriber leaves and resets the value to the empty initial
     * state.
     */
    private val _ticketState: StateFlow<DashboardTicketState> =
        combine(
            ticketMetaRepository.getNewestTicketsAsFlow(amount = 1),
            tripRepository.getUnexpiredTrips(
                timestamp = networkTimeUtils.getNetworkTime()
            ),
            XiXoAccessor.xixoTicketOverviewFlow ?: flowOf(null),
        ) { newestTickets, unexpiredTrips, xixoTicket ->
            DashboardTicketState(
                xixoTicket = xixoTicket,
                tripOrTicket = newestTickets.firstOrNull()
                    ?.let { ticket ->
                        val newestTrip = unexpiredTrips.firstOrNull { trip ->
                            trip.tickets.contains(ticket.purchaseId)
                        }
                        when (newestTrip) {
                            null -> NewestTripOrTicket.NewestTicket(ticket)
                            else -> NewestTripOrTicket.NewestTrip(newestTrip)
                        }
                    }
            )
        }.stateIn(
            scope = viewModelScope,
            started = SharingStarted.WhileSubscribed(0L, 0L),
            initialValue = DashboardTicketState(null, null)
        )

    val ticketState: LiveData<DashboardTicketState> = _ticketState.asLiveData()

    /**
     * A sealed class, so `when` can distinguish trip from ticket exhaustively.
     */
    sealed class NewestTripOrTicket {
        data class NewestTrip(val trip: Trip) : NewestTripOrTicket()
        data class NewestTicket(val ticket: BaseTicketMeta) : NewestTripOrTicket()
    }

    val topThreePersonalTopSeller: LiveData<List<BasePersonalTopSeller>> = topSellerRepository
        .getTopThreeAsFlow()
        .asLiveData()

    val favorites: LiveData<List<BaseFavorite>> = favoriteRepository
        .getAllAsFlow()
        .asLiveData()

    /**
     * `flatMapLatest` cancels the product lookup for older credit infos whenever a new list
     * arrives, then pairs the current infos with the products for their non-null identifiers.
     */
    val creditInfoList: LiveData<Pair<List<CreditInfo>, List<BaseProduct>>> =
        creditRepository
            .getCreditInfos()
            .flatMapLatest { creditInfos ->
                combine(
                    flowOf(creditInfos),
                    productRepository.getProductViewList(getProductIdentifiers(creditInfos)),
                ) { s1, s2 -> s1 to s2 }
            }
            .asLiveData()

    /**
     * Marks the ticket as loading and clears the error flag. The update runs in `viewModelScope`,
     * so it is cancelled if the ViewModel is cleared.
     */
    fun setTicketMetaDownloadStarted(ticketId: String) {
        viewModelScope.launch {
            ticketMetaRepository.update(
                purchaseId = ticketId,
                hasTemplate = false,
                isLoading = true,
                hasDownloadError = false
            )
        }
    }

    /**
     * Ends loading and sets the error flag, leaving `hasTemplate` false.
     */
    fun setTicketMetaDownloadFailed(ticketId: String) {
        viewModelScope.launch {
            ticketMetaRepository.update(
                purchaseId = ticketId,
                hasTemplate = false,
                isLoading = false,
                hasDownloadError = true
            )
        }
    }

    /**
     * Sets `hasTemplate`, then clears the loading and error flags.
     */
    fun setTicketMetaDownloadFinished(purchaseId: String, notifier: TicketNotifier) {
        viewModelScope.launch {
            ticketMetaRepository.update(
                purchaseId = purchaseId,
                hasTemplate = true,
                isLoading = false,
                hasDownloadError = false
            )

            // Reloaded after the update so that the notification and the LiveData carry the new
            // flags; if the id is not found, nothing further happens.
            ticketMetaRepository.getTicketById(purchaseId)?.let { ticketMeta ->
                if (BackendManager.getActiveBackend().hasFeatureTicketNotifications()) {
                    notifier.sendNotification(ticketMeta)
                }
                // Setting `value` requires the main thread; `viewModelScope` resumes on the main
                // dispatcher after the repository calls.
                _ticketMeta.value = ticketMeta
            }
        }
    }

    /**
     * Entries with a null `productIdentifier` are skipped, so an empty input or all-null
     * identifiers yield an empty list.
     */
    private fun getProductIdentifiers(creditInfoList: List<CreditInfo>): List<ProductIdentifier> {
        val productIdentifiers: MutableList<ProductIdentifier> = ArrayList()
        for (info in creditInfoList) {
            info.productIdentifier?.let(productIdentifiers::add)
        }
        return productIdentifiers
    }

    /**
     * True only when the user is not authenticated and there is no ticket state. Because
     * `_ticketState` starts as (null, null), the result is true for an unauthenticated user until
     * the first combined state arrives.
     */
    val showLoggedOutInfo: LiveData<Boolean> =
        combine(
            mobileShopSession.isAuthenticatedAsFlow,
            _ticketState,
        ) { isAuthenticated, ticketState ->
            !isAuthenticated && ticketState.isEmpty()
        }.asLiveData()

    /**
     * Queries the repository in `viewModelScope`, then switches to `coDispatchers.main` so the
     * callback runs on that dispatcher.
     */
    fun hasAnonymousTickets(callback: AnonymousTicketCallback) {
        viewModelScope.launch {
            val hasAnonymousTickets: Boolean = ticketMetaRepository.hasAnonymousTickets()
            withContext(coDispatchers.main) {
                callback.onHasAnonymousTickets(hasAnonymousTickets)
            }
        }
    }

}
