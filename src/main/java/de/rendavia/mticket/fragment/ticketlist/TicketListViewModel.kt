package de.rendavia.mticket.fragment.ticketlist

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.asFlow
import androidx.lifecycle.asLiveData
import androidx.lifecycle.viewModelScope
import androidx.work.WorkInfo
import androidx.work.WorkManager

import dagger.assisted.Assisted
import dagger.assisted.AssistedInject

import de.rendavia.mticket.XiXoTicketOverview
import de.rendavia.mticket.backend.BackendManager
import de.rendavia.mticket.common.NetworkTimeUtils
import de.rendavia.mticket.fragment.login.connect.TConnectRepository
import de.rendavia.mticket.model.BaseModel
import de.rendavia.mticket.model.ticket.BaseTicketMeta
import de.rendavia.mticket.model.trip.Trip
import de.rendavia.mticket.peer.ticket.TicketMetaRepository
import de.rendavia.mticket.peer.trip.TripRepository
import de.rendavia.mticket.services.sync.tickets.TicketDownloadWorker
import de.rendavia.mticket.services.sync.tickets.TicketSyncWorker
import de.rendavia.mticket.session.MobileShopAuthType
import de.rendavia.mticket.session.MobileShopSession
import de.rendavia.mticket.ticket.TicketNotifier
import de.rendavia.mticket.xixo.XiXoAccessor

import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.flatMapLatest
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch

/**
 * Is responsible for providing ticket list data from the database.
 *
 * You must inject an instance of [TripRepository],
 * [TConnectRepository], [TicketMetaRepository],
 * [WorkManager], [NetworkTimeUtils]. Furthermore, you must provide the id of the specific ticket list tab.
 */
class TicketListViewModel @AssistedInject constructor(
    tripRepository: TripRepository,
    tConnectRepository: TConnectRepository,
    ticketMetaRepository: TicketMetaRepository,
    workManager: WorkManager,
    @Assisted private val tabId: TicketListTabId = TicketListTabId.VALID,
    networkTimeUtils: NetworkTimeUtils,
    mobileShopSession: MobileShopSession
) : ViewModel() {

    /**
     * Provides with the error if it happens in case of any action or unsuccessful load of ticket list.
     */
    private val _error = MutableLiveData<Throwable?>()
    /**
     * Read-only view of _error.
     */
    val error: LiveData<Throwable?>
        get() {
            return _error
        }

    /**
     * Indicates to show loading progress indicator. Is `true` if either ticket download or ticket sync is running.
     */
    val loading: LiveData<Boolean> = combine(
        workManager.getWorkInfosForUniqueWorkLiveData(TicketDownloadWorker::class.java.name).asFlow(),
        workManager.getWorkInfosForUniqueWorkLiveData(TicketSyncWorker::class.java.name).asFlow()
    ) { downloadWorkInfos: List<WorkInfo>, syncWorkInfos: List<WorkInfo> ->
        (downloadWorkInfos + syncWorkInfos).any { it.state == WorkInfo.State.RUNNING }
    }.asLiveData()

    /**
     * Starts as false, so tickets are first queried as non-anonymous until the session emits its
     * auth type. WhileSubscribed(5000) keeps the upstream alive for five seconds after the last
     * collector leaves, so a quick resubscription does not restart it.
     */
    private val anonymous: StateFlow<Boolean> = mobileShopSession.authTypeAsFlow
        .map { it == MobileShopAuthType.NONE }
        .stateIn(
            scope = viewModelScope,
            started = SharingStarted.WhileSubscribed(5000L),
            initialValue = false
        )

    /**
     * When the auth type changes, flatMapLatest cancels the previous ticket query and starts a new
     * one.
     */
    @OptIn(ExperimentalCoroutinesApi::class)
    private val _tickets: Flow<List<BaseTicketMeta>> = anonymous
        .flatMapLatest { isAnonymous ->
            ticketMetaRepository.getTicketsAsFlow(tabId, isAnonymous)
        }

    val tickets: LiveData<List<BaseTicketMeta>> = _tickets
        .asLiveData()

    /**
     * Network time is read once, when the view model is created. A trip that expires while the
     * view model lives stays in the same tab. Tabs other than VALID and EXPIRED get no trips.
     */
    private val trips: Flow<List<Trip>> = when (tabId) {
        TicketListTabId.VALID -> tripRepository
            .getUnexpiredTrips(networkTimeUtils.getNetworkTime())
        TicketListTabId.EXPIRED -> tripRepository
            .getExpiredTrips(networkTimeUtils.getNetworkTime())
        else -> flowOf(emptyList())
    }

    /**
     * Provides operator ticket.
     */
    val xixoTicket: LiveData<XiXoTicketOverview?> =
        if (tabId == TicketListTabId.VALID) {
            // Only the VALID tab shows the operator ticket. Every other tab gets a fixed null.
            XiXoAccessor.xixoTicketOverviewFlow?.asLiveData() ?: MutableLiveData<XiXoTicketOverview?>(null)
        } else {
            MutableLiveData<XiXoTicketOverview?>(null)
        }

    /**
     * Provides trips and tickets of this tab, sorted by the start of validity. Tickets which belong to a trip are left out.
     *
     * Matching is done by `purchaseId`.
     */
    val tripsAndTickets: LiveData<List<BaseModel>> = combine(
        trips,
        _tickets
    ) { trips: List<Trip>, tickets: List<BaseTicketMeta> ->
        fun compareModels(model1: BaseModel, model2: BaseModel) = when {
            // A trip without validFrom counts as -1, so it sorts before any ticket whose
            // validityBegin is zero or more. Two tickets compare by their validityBegin.
            model1 is Trip && model2 is BaseTicketMeta -> (model1.validFrom?.time
                ?: -1).compareTo(model2.validityBegin)

            model1 is BaseTicketMeta && model2 is Trip -> model1.validityBegin.compareTo(model2.validFrom?.time
                ?: -1)

            model1 is BaseTicketMeta && model2 is BaseTicketMeta -> model1.validityBegin.compareTo(model2.validityBegin)

            model1 is Trip && model2 is Trip -> (model1.validFrom?.time
                ?: -1).compareTo(model2.validFrom?.time
                ?: -1)

            else -> 0
        }

        val tripsAndTickets = mutableListOf<BaseModel>().apply {
            addAll(trips)
            addAll(tickets)
        }
        // Drops every ticket whose purchaseId is listed in a trip, so that ticket appears only
        // through its trip. With no trips, all tickets stay.
        for (trip: Trip in trips) {
            for (ticketMeta in tickets) {
                if (trip.tickets.contains(ticketMeta.purchaseId)
                ) {
                    tripsAndTickets.remove(ticketMeta)
                }
            }
        }

        // Runs after the removal, so only the items that remain are ordered.
        tripsAndTickets.sortWith(comparator = Comparator { model1: BaseModel, model2: BaseModel ->
            compareModels(
                model1, model2
            )
        })
        tripsAndTickets
    }.asLiveData()

    /**
     * Provides anonymous tickets from the database.
     */
    val anonymousTickets: LiveData<List<BaseTicketMeta>> =
        ticketMetaRepository
            .getAnonymousTicketsAsFlow()
            .asLiveData()

    /**
     * Declared after the initializers above. Those initializers read the constructor parameter
     * directly.
     */
    private val ticketMetaRepository: TicketMetaRepository = ticketMetaRepository

    private val tConnectRepository: TConnectRepository = tConnectRepository

    /**
     * Sets the given ticket meta data to downloading state.
     *
     * @param ticketId  The identifier of a ticket meta.
     */
    fun setTicketMetaDownloadStarted(ticketId: String) {
        // Runs in viewModelScope, so the update is cancelled if the view model is cleared first.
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
     * Sets the given ticket meta data to download fail state.
     *
     * @param ticketId The identifier of a ticket meta.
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
     * Sets the given ticket meta data to download completed state. Moreover, it sends a ticket download complete
     * notification if the active backend supports ticket notifications.
     *
     * @param purchaseId    The identifier of a ticket meta.
     * @param notifier      Sends the download complete notification.
     */
    fun setTicketMetaDownloadFinished(purchaseId: String, notifier: TicketNotifier) {
        viewModelScope.launch {
            ticketMetaRepository.update(purchaseId, true, false, false)
            // Read after the update, so the notification gets the finished state. If the ticket is
            // missing, no notification is sent.
            val ticket = ticketMetaRepository.getTicketById(purchaseId)
            if (ticket != null) {
                // The notification is sent only when the active backend supports ticket
                // notifications.
                if (BackendManager.getActiveBackend().hasFeatureTicketNotifications()) {
                    notifier.sendNotification(ticket)
                }
            }
        }
    }
}
