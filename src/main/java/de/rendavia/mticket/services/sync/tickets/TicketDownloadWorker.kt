/*
 * Runs a background WorkManager job that deletes expired ticket templates and downloads missing or
 * requested ones. doWork injects its dependencies and removes expired templates, plus their Aztec
 * content when the backend has a ticket security provider. It then picks tickets from the input id
 * list, or all device tickets lacking a template, and downloads them in parallel. Each download
 * reports InProgress and then Success or Error to the TicketDownloadStateReceiver, and AllFinished
 * follows once every download has ended. The companion schedules, cancels and inspects the single
 * unique work named after this class, and a logout during a run restarts it.
 */
package de.rendavia.mticket.services.sync.tickets

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.Data
import androidx.work.ExistingWorkPolicy
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.WorkRequest
import androidx.work.WorkerParameters
import de.rendavia.mobileservice.ticket.TicketRequestHandler
import de.rendavia.mobileservice.ticket.dto.TicketIdDto
import de.rendavia.mobileservice.ticket.dto.TicketRequestDto
import de.rendavia.mticket.RenteroLibrary
import de.rendavia.mticket.RenteroLibraryLoginEventListener
import de.rendavia.mticket.backend.BackendManager
import de.rendavia.mticket.common.LogCat
import de.rendavia.mticket.common.NetworkTimeUtils
import de.rendavia.mticket.di.product.MainComponentLocator
import de.rendavia.mticket.model.ticket.BaseTicket
import de.rendavia.mticket.model.ticket.BaseTicketMeta
import de.rendavia.mticket.model.ticket.TicketIdentifier
import de.rendavia.mticket.peer.ticket.TicketMetaRepository
import de.rendavia.mticket.peer.ticket.TicketRepository
import de.rendavia.mticket.peer.ticket.TicketStorageHelper
import de.rendavia.mticket.request.BaseHttpResponse
import de.rendavia.mticket.services.log.LogWorker
import de.rendavia.mticket.session.MobileShopSession
import de.rendavia.mticket.utils.CoDispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.supervisorScope
import kotlinx.coroutines.withContext
import javax.inject.Inject

class TicketDownloadWorker(appContext: Context, params: WorkerParameters) :
    CoroutineWorker(appContext, params),
    RenteroLibraryLoginEventListener {
    /**
     * Each lateinit field below is filled only by the inject call in doWork, so reading one before
     * that throws UninitializedPropertyAccessException.
     */
    @Inject
    lateinit var coDispatchers: CoDispatchers

    @Inject
    lateinit var ticketMetaRepository: TicketMetaRepository

    @Inject
    lateinit var ticketRepository: TicketRepository

    @Inject
    lateinit var ticketStorageHelper: TicketStorageHelper

    @Inject
    lateinit var ticketRequestHandler: TicketRequestHandler

    @Inject
    lateinit var ticketDownloadStateReceiver: TicketDownloadStateReceiver

    @Inject
    lateinit var mobileShopSession: MobileShopSession

    @Inject
    lateinit var networkTimeUtils: NetworkTimeUtils

    override suspend fun doWork(): Result {
        // WorkManager builds the worker from context and params alone, so injection must come
        // first, before any field is used.
        MainComponentLocator.getMainComponent(applicationContext).inject(this)

        return withContext(coDispatchers.io) {
            // Registering here makes a logout during the run reach onUserLoggedOut, which cancels
            // and re-enqueues this work.
            RenteroLibrary.addLoginEventListener(this@TicketDownloadWorker)
            val ticketMetaList = ticketMetaRepository.getAll()
            val expiredTicketTemplates = getExpiredTicketTemplates(ticketMetaList)
            ticketStorageHelper.deleteTemplates(expiredTicketTemplates)
            if (BackendManager.getActiveBackend().hasTicketSecurityProvider()) {
                deleteAztecContent(expiredTicketTemplates)
            }
            val ticketIds = inputData.getStringArray(KEY_LIST_TICKET_IDS)
            // A missing or empty array, which is what scheduleWork(context, emptyList()) produces,
            // falls back to the default selection of device tickets without a template.
            val ticketsToDownload = if (ticketIds != null && ticketIds.isNotEmpty()) {
                getTicketsToDownload(ticketMetaList, ticketIds.toList())
            } else {
                getTicketsToDownload(ticketMetaList)
            }

            downloadTicketTemplates(ticketsToDownload)
            RenteroLibrary.removeLoginEventListener(this@TicketDownloadWorker)
            Result.success()
        }
    }

    /**
     * Cancels the unique work and enqueues a new run with no ids, so that run uses the default
     * selection.
     */
    override fun onUserLoggedOut() {
        RenteroLibrary.removeLoginEventListener(this)
        cancel(applicationContext)
        scheduleWork(applicationContext, emptyList())
    }

    override fun onUserLoggedIn() {
        // nothing to do here
    }

    /**
     * A null list yields an empty result; only metas that have a template and whose template is
     * expired are collected.
     */
    private fun getExpiredTicketTemplates(ticketMetaList: List<BaseTicketMeta>?): List<BaseTicketMeta> {
        val expiredTicketTemplates: MutableList<BaseTicketMeta> = ArrayList()
        if (ticketMetaList != null) {
            for (ticketMeta in ticketMetaList) {
                if (ticketMeta.hasTemplate() && ticketMeta.isTemplateExpired(
                        applicationContext
                    )
                ) {
                    expiredTicketTemplates.add(ticketMeta)
                }
            }
        }
        return expiredTicketTemplates
    }

    /**
     * Aztec content is addressed by purchaseId, the same id used to match requested tickets.
     */
    private suspend fun deleteAztecContent(expiredTicketTemplates: List<BaseTicketMeta>) {
        val ticketIds = expiredTicketTemplates.map { it.purchaseId }
        ticketRepository.deleteAztecContent(ticketIds)
    }

    /**
     * Explicit selection: hasTemplate is not checked, so a requested ticket is fetched again even
     * if a template exists. For example, ids ["A","B"] with A for this device and unexpired, and B
     * for another device, yields only A's identifier.
     */
    private fun getTicketsToDownload(
        ticketMetaList: List<BaseTicketMeta>?,
        ticketIds: List<String>,
    ): List<TicketIdentifier> {
        val ticketsToDownload: MutableList<TicketIdentifier> = ArrayList()
        if (ticketMetaList != null) {
            for (ticketMeta in ticketMetaList) {
                if (ticketMeta.isTicketForThisDevice(applicationContext) &&
                    ticketIds.contains(ticketMeta.purchaseId) &&
                    !ticketMeta.isTemplateExpired(applicationContext)
                ) {
                    ticketsToDownload.add(
                        ticketMeta.ticketIdentifier,
                    )
                }
            }
        }
        return ticketsToDownload
    }

    /**
     * Default selection: only this device's tickets that have no template yet and whose template
     * is not expired. A null list yields nothing.
     */
    private fun getTicketsToDownload(ticketMetaList: List<BaseTicketMeta>?): List<TicketIdentifier> {
        val ticketsToDownload: MutableList<TicketIdentifier> = ArrayList()
        if (ticketMetaList != null) {
            for (ticketMeta in ticketMetaList) {
                if (ticketMeta.isTicketForThisDevice(applicationContext) &&
                    !ticketMeta.hasTemplate() &&
                    !ticketMeta.isTemplateExpired(applicationContext)
                ) {
                    ticketsToDownload.add(
                        ticketMeta.ticketIdentifier,
                    )
                }
            }
        }
        return ticketsToDownload
    }

    private suspend fun downloadTicketTemplates(ticketsToDownload: List<TicketIdentifier>) {
        // supervisorScope keeps a failed child from cancelling its siblings, and it returns only
        // after every launched download has finished. That ordering is what lets AllFinished come
        // after all per-ticket states.
        supervisorScope {
            ticketsToDownload.forEach { identifier ->
                launch {
                    downloadTicketTemplate(identifier)
                }
            }
        }

        // schedule the log worker immediately
        if (ticketsToDownload.isNotEmpty()) {
            // A delay of 0 schedules the log worker at once, and only when at least one download
            // was attempted.
            LogWorker.scheduleWork(applicationContext, 0)
        }
        ticketDownloadStateReceiver.updateState(TicketDownloadState.AllFinished)
    }

    /**
     * Requests one ticket, converts and stores the response, and reports state. Every failure,
     * including the case where the requested id is absent from the response, ends in the catch
     * with an Error state instead of being rethrown.
     */
    suspend fun downloadTicketTemplate(identifier: TicketIdentifier) {
        val ticketId = identifier.ticketId
        try {
            ticketDownloadStateReceiver.updateState(TicketDownloadState.InProgress(ticketId))

            val ticketRequestDto = TicketRequestDto(
                tickets = if (identifier.isAnonymous) {
                    listOf(TicketIdDto.Complex(ticketId, identifier.customerCode))
                } else {
                    listOf(TicketIdDto.Plain(ticketId))
                },
                details = true,
                provideAztecMultiPartFormDataContent = BackendManager.getActiveBackend().hasTicketSecurityProvider(),
                parameters = with(BackendManager.getActiveBackend()) {
                    hasFeatureCreateFavoriteFromTicket() || hasFeatureBuyAgain() ||
                        hasFeaturePersonalTopseller() || hasFeatureProductDataReverseSearch()
                },
            )
            val ticketResponse = ticketRequestHandler
                .getTickets(ticketRequestDto, identifier.isAnonymous)
                .result
            // Each ticket is converted with the network time read at the moment of conversion.
            val baseTickets = ticketResponse
                .tickets
                .mapValues { (_, ticketDto) ->
                    BaseTicket.fromDto(
                        ticketDto,
                        networkTimeUtils.getNetworkTimeInstant(),
                    )
                }
            ticketStorageHelper.storeTickets(baseTickets)

            // Success requires a returned ticket whose purchaseId equals the requested ticketId;
            // otherwise the throw below routes to the catch and an Error state.
            for (baseTicket in baseTickets.values) {
                if (identifier.ticketId == baseTicket.purchaseId) {
                    ticketDownloadStateReceiver.updateState(TicketDownloadState.Success(ticketId))
                    return
                }
            }
            throw Exception()
        } catch (ex: Throwable) {
            LogCat.stackTrace(TAG, "Failed to download ticket template " + identifier.ticketId, ex)
            // The status code reported with the error is derived from the caught exception by
            // BaseHttpResponse.
            val httpStatusCode = BaseHttpResponse(ex).httpResponseStatus.statusCode
            ticketDownloadStateReceiver.updateState(
                TicketDownloadState.Error(
                    ticketId,
                    httpStatusCode,
                ),
            )
        }
    }

    companion object {
        private const val TAG = "TicketDownloadWorker"
        private const val KEY_LIST_TICKET_IDS = "TicketIds"

        /**
         * Returns null without enqueuing when a run is already RUNNING. Under
         * ExistingWorkPolicy.KEEP, a pending unique work also keeps the new request from replacing
         * it.
         */
        fun scheduleWork(context: Context, ticketIds: List<String>): WorkRequest? {
            var workRequest: WorkRequest? = null
            if (!isRunning(context)) {
                val workManager = WorkManager.getInstance(context)
                workRequest =
                    OneTimeWorkRequest.Builder(
                        TicketDownloadWorker::class.java,
                    ).setInputData(
                        Data.Builder().put(
                            KEY_LIST_TICKET_IDS,
                            ticketIds.toTypedArray(),
                        ).build(),
                    ).build()
                workManager.enqueueUniqueWork(
                    TicketDownloadWorker::class.java.name,
                    ExistingWorkPolicy.KEEP,
                    workRequest,
                )
            }
            return workRequest
        }

        fun cancel(context: Context) {
            val instance = WorkManager.getInstance(context)
            instance
                .cancelUniqueWork(TicketDownloadWorker::class.java.name)
        }

        /**
         * Blocks on the future returned by getWorkInfosForUniqueWork. Only the RUNNING state
         * counts, so enqueued or blocked work reports false here.
         */
        fun isRunning(context: Context): Boolean {
            val workManager = WorkManager.getInstance(context)
            val statuses: List<WorkInfo> = workManager
                .getWorkInfosForUniqueWork(
                    TicketDownloadWorker::class.java.name,
                ).get()
            for (workStatus in statuses) {
                if (workStatus.state == WorkInfo.State.RUNNING) {
                    return true
                }
            }
            return false
        }
    }
}
