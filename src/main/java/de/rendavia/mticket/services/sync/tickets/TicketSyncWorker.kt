/*
 * Runs a background ticket sync as a WorkManager coroutine job. The companion enqueues one unique
 * request, and doWork injects the dependencies and turns the outcome of executeSyncRequest into a
 * success carrying a changed flag or a failure carrying a serialized HTTP status. A sync fetches
 * state from the mobile service for the signed-in account or for stored anonymous tickets. It then
 * replaces stored credits and trips, deletes local tickets the service no longer lists, refreshes
 * the template colors file and fetches metadata for new tickets in chunks, reporting each chunk as
 * progress data. Finally it prepares the ticket security provider and records the sync time, which
 * scheduleWork reads to skip syncs inside its cache window.
 */
package de.rendavia.mticket.services.sync.tickets

import android.content.Context
import android.os.SystemClock
import androidx.work.CoroutineWorker
import androidx.work.Data
import androidx.work.ExistingWorkPolicy
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.WorkRequest
import androidx.work.WorkerParameters
import de.rendavia.mobileservice.core.error.RenteRoException
import de.rendavia.mobileservice.sync.SyncRequestHandler
import de.rendavia.mobileservice.sync.dto.AnonymousTicketsDto
import de.rendavia.mobileservice.sync.dto.SyncRequestDto
import de.rendavia.mobileservice.ticket.TicketRequestHandler
import de.rendavia.mobileservice.ticket.dto.TicketIdDto
import de.rendavia.mobileservice.ticket.dto.TicketRequestDto
import de.rendavia.mticket.backend.BackendManager
import de.rendavia.mticket.buyticket.credit.CreditRepository
import de.rendavia.mticket.common.ListUtils
import de.rendavia.mticket.common.LogCat
import de.rendavia.mticket.common.NetworkTimeUtils
import de.rendavia.mticket.common.ServiceUtils
import de.rendavia.mticket.crypto.HashAlgorithms
import de.rendavia.mticket.di.product.MainComponentLocator
import de.rendavia.mticket.exception.AuthRequiredException
import de.rendavia.mticket.exception.HttpResponseStatusException
import de.rendavia.mticket.exception.InvalidSignatureException
import de.rendavia.mticket.helper.ResourceUtils
import de.rendavia.mticket.model.credit.CreditInfo
import de.rendavia.mticket.model.resource.Resource
import de.rendavia.mticket.model.ticket.BaseTicket
import de.rendavia.mticket.model.ticket.security.TicketSecurityProvider
import de.rendavia.mticket.model.trip.Trip
import de.rendavia.mticket.peer.ticket.PersonalTopSellerCalculationHelper
import de.rendavia.mticket.peer.ticket.TicketMetaRepository
import de.rendavia.mticket.peer.ticket.TicketRepository
import de.rendavia.mticket.peer.ticket.TicketStorageHelper
import de.rendavia.mticket.peer.trip.TripRepository
import de.rendavia.mticket.request.BaseHttpResponse
import de.rendavia.mticket.request.HttpResponseStatus
import de.rendavia.mticket.services.resources.FileUtils
import de.rendavia.mticket.services.resources.ResourceDownloadUseCase
import de.rendavia.mticket.session.MobileShopSession
import de.rendavia.mticket.sharedprefs.MobileShopPrefKey
import de.rendavia.mticket.sharedprefs.SharedPrefs
import java.io.IOException
import java.time.Instant
import javax.inject.Inject

/**
 * Worker which synchronizes tickets, credits and trips with the mobile service and stores the
 * ticket metadata in the database.
 */
class TicketSyncWorker(context: Context, workerParams: WorkerParameters) : CoroutineWorker(context, workerParams) {

    override suspend fun doWork(): Result {
        // Injection must run before anything else because every dependency below is a lateinit
        // field, and reading one before injection throws.
        MainComponentLocator.getMainComponent(applicationContext).inject(this@TicketSyncWorker)

        return try {
            val changed = executeSyncRequest()
            // On success the output holds one boolean under CHANGED, which is true only when
            // executeSyncRequest saw deletions, downloads or credits.
            Result.success(Data.Builder().put(CHANGED, changed).build())

        }
        catch(e: HttpResponseStatusException) {
            // A status exception without a status is reported with code -1, so the output always
            // has an http_response_status entry.
            val httpResponseStatus = e.httpResponseStatus ?: HttpResponseStatus(-1)
            val outputData = Data.Builder().put(
                "http_response_status",
                HttpResponseStatus.toJson(httpResponseStatus)
            ).build()
            return Result.failure(outputData)
        }
        catch (e: RenteRoException) {
            LogCat.stackTrace("WorkerUtils", e)
            // The exception's status code and server message are copied into an HttpResponseStatus
            // so callers read the same JSON shape as in the other failure branches.
            val httpResponseStatus = HttpResponseStatus(e.statusCode)
            httpResponseStatus.serverMessage = e.exceptionMessage.message
            val outputData = Data.Builder()
                .put("http_response_status", HttpResponseStatus.toJson(httpResponseStatus))
                .build()
            return Result.failure(outputData)
        }
        catch (e: Throwable) {
            // Any other error is wrapped in BaseHttpResponse, which supplies the status that is
            // serialized into the output.
            val exception = BaseHttpResponse(e)
            val outputData = Data.Builder().put(
                "http_response_status",
                HttpResponseStatus.toJson(exception.httpResponseStatus)
            ).build()
            return Result.failure(outputData)
        }
    }

    @Inject
    lateinit var mNetworkTimeUtils: NetworkTimeUtils

    @Inject
    lateinit var mobileShopSession: MobileShopSession

    @Inject
    lateinit var syncRequestHandler: SyncRequestHandler

    @Inject
    lateinit var ticketMetaRepository: TicketMetaRepository

    @Inject
    lateinit var ticketRepository: TicketRepository

    @Inject
    lateinit var creditRepository: CreditRepository

    @Inject
    lateinit var tripRepository: TripRepository

    @Inject
    lateinit var resourceDownloadUseCase: ResourceDownloadUseCase

    @Inject
    lateinit var ticketRequestHandler: TicketRequestHandler

    @Inject
    lateinit var ticketStorageHelper: TicketStorageHelper

    /**
     * Returns true when the sync deleted or queued tickets or received credits. It returns false
     * when there was nothing to sync or the worker was stopped after the request.
     */
    private suspend fun executeSyncRequest(): Boolean {
        BackendManager.initBackends(applicationContext)

        val timestamp = System.currentTimeMillis()
        val isAuthenticated = mobileShopSession.isRegisteredAndAuthenticated
        // Only entries flagged anonymous are sent, each as its purchase id and customer code, so
        // the service can report on them without a login.
        val anonymousTicketList = ticketMetaRepository.getAnonymousTickets().filter { it.isAnonymous }.map { AnonymousTicketsDto(it.purchaseId, it.customerCode) }
        // A sync runs only for an authenticated user or when at least one anonymous ticket exists.
        // Otherwise nothing is requested and the method returns false.
        if (isAuthenticated || anonymousTicketList.isNotEmpty()) {

            //Sync with server
            val isAnonymousRequest = !isAuthenticated
            val backend = BackendManager.getActiveBackend()
            // The backend's feature flag selects between the two sync endpoints, and both receive
            // the same request and anonymous flag.
            val syncResult = if (!backend.hasFeatureTicketSync2()) {
                syncRequestHandler.sync(SyncRequestDto(anonymousTicketList), isAnonymousRequest)
            } else {
                syncRequestHandler.sync2(SyncRequestDto(anonymousTicketList), isAnonymousRequest)
            }

            // A failing request throws, which doWork reports as a failure through its Throwable
            // branch.
            val syncResultResponse = syncResult.result
            var dataChanged = false

            // If the work was stopped while the request ran, no stored data is replaced. Only the
            // sync time is recorded, and dataChanged stays false.
            if (isStopped) {
                // The time is taken from elapsedRealtime, the same clock scheduleWork compares it
                // with.
                SharedPrefs.saveLong(applicationContext, MobileShopPrefKey.LAST_TICKET_SYNC, SystemClock.elapsedRealtime())
            }
            else {
                // Credits
                creditRepository.deleteAll()
                // Credits are replaced, not merged. When the response has no credit list, the
                // table stays empty after the deleteAll above.
                syncResultResponse.credits?.let { creditRepository.insertAll(CreditInfo.fromCreditDtoList(it)) }

                // Trips
                tripRepository.deleteAll()
                val zoneId = backend.timeZone.toZoneId()
                // Trips are converted with the active backend's time zone. A missing trip list
                // stores nothing, which leaves the table empty.
                val tripList = syncResultResponse.trips?.map { with(Trip) { it.toModel(zoneId) } } ?: emptyList()
                tripRepository.insertAll(tripList)

                // This snapshot of stored purchase ids is taken once and used for both the
                // deletion and the download diff, so a ticket deleted here is never also counted
                // as new.
                val ticketsInDb = ticketMetaRepository.getAll().map { it.purchaseId }

                // A response without a ticket list skips both deletion and download, leaving
                // stored tickets untouched.
                val numOfDeletions = syncResultResponse.tickets?.let { deleteTickets(it, ticketsInDb) } ?: 0

                // Color Resource
                val ticketTemplateColorsResource: Resource? = syncResultResponse.ticketTemplateColors?.let { Resource.fromMobileServiceResourceDto(it) }
                verifyTicketTemplateColorsResource(ticketTemplateColorsResource)

                // Metadata download
                val numOfDownloads = syncResultResponse.tickets?.let { prepareMetadataDownload(it, ticketsInDb) } ?: 0

                // Changed trips alone do not count as a change. For example, one deleted ticket
                // and no credits gives true, and an empty credit list with no ticket changes gives
                // false.
                if (numOfDeletions  > 0 || numOfDownloads > 0 || syncResultResponse.credits?.isNotEmpty() == true) {
                    dataChanged = true
                }
                else {
                    dataChanged = false
                }
                // This runs after the ticket metadata is stored, so the validity range it queries
                // includes the newly downloaded tickets.
                checkTicketSecurityProvider()

                SharedPrefs.saveLong(applicationContext, MobileShopPrefKey.LAST_TICKET_SYNC, SystemClock.elapsedRealtime())
            }

            // The personal top seller calculation runs even when the worker was stopped, as long
            // as the backend supports it.
            if (backend.hasFeaturePersonalTopseller()) {
                PersonalTopSellerCalculationHelper.calculatePersonalTopSeller(applicationContext)
            }

            return dataChanged
        } // End no user and no anonymous tickets

         return false
    }

    /**
     * Keeps the local template colors file in line with the resource from the sync. A null
     * resource deletes the file. A missing file, or one whose hash differs from resource.hash or
     * cannot be computed, is downloaded again.
     */
    private suspend fun verifyTicketTemplateColorsResource(resource: Resource?) {

        val ticketTemplateColorsFile = FileUtils.getTicketTemplateColorFile(applicationContext)

        if (resource == null) {
            if(ticketTemplateColorsFile.exists()) {
                ticketTemplateColorsFile.delete()
            }
        }
        else {
            if(ticketTemplateColorsFile.exists()) {
                // The hash algorithm is detected from the expected hash string itself, so the
                // local hash is computed in the same algorithm before the comparison.
                val algorithm = HashAlgorithms.detectShaHashAlgo(resource.hash)
                val hash = FileUtils.getHash(algorithm, ticketTemplateColorsFile)
                // The comparison ignores case, so upper and lower case hex forms of the same hash
                // count as equal.
                if (hash == null || !hash.equals(resource.hash, ignoreCase = true)) {
                    try {
                        // Download failures are only logged, so a missing colors file never fails
                        // the sync.
                        resourceDownloadUseCase.downloadFile(resource, ticketTemplateColorsFile)
                    }
                    catch (e: Exception) {
                        LogCat.stackTrace(TAG, e)
                    }
                }
            }
            else {
                try {
                    resourceDownloadUseCase.downloadFile(resource, ticketTemplateColorsFile)
                }
                catch (e: Exception) {
                    LogCat.stackTrace(TAG, e)
                }
            }
        }
    }

    /**
     * Deletes tickets stored locally but absent from the service list. With the database holding
     * A, B and C and the service listing B, C and D, only A is deleted.
     */
    private suspend fun deleteTickets(ticketsFromService: List<String>, ticketsInDB: List<String>): Int {
        val idsToDelete: MutableList<String> = ArrayList(ticketsInDB)
        idsToDelete.removeAll(ticketsFromService)

        // An empty difference returns 0 without touching either repository.
        if (idsToDelete.isEmpty()) return 0

        // Metadata and ticket rows are deleted by the same ids. The returned count comes from the
        // ticket repository alone.
        ticketMetaRepository.deleteByPurchaseId(idsToDelete)
        val ticketsDeletedCnt = ticketRepository.deleteByPurchaseIds(idsToDelete)

        return ticketsDeletedCnt
    }

    /**
     * Download all ticket metadata which is not stored in the database and report the
     * progress accordingly
     *
     * @param ticketsFromService tickets that the service reported
     * @param ticketsInDB        tickets that are already downloaded
     *
     * @return number of tickets to download
     */
    private suspend fun prepareMetadataDownload(ticketsFromService: List<String>, ticketsInDB: List<String>): Int {
        // This is the reverse diff of deleteTickets. With the service listing B, C and D and the
        // database holding A, B and C, only D is fetched and 1 is returned.
        val ticketDownload: MutableList<String> = ArrayList(ticketsFromService)
        ticketDownload.removeAll(ticketsInDB)
        val count = ticketDownload.size

        // With no new tickets, no progress is reported and 0 is returned.
        if (ticketDownload.isEmpty()) return count

        // Set progress for the download start
        setProgress(Data.Builder()
            .put(KEY_PROGRESS, RESULT_META_STARTED)
            .put(KEY_META_COUNT, ticketDownload.size)
            .build())

        /* TICKETS_PER_REQUEST tickets per request */
        for (ticketList in ListUtils.chopList(ticketDownload, TICKETS_PER_REQUEST)) {
            // A chunk that fails with a known error reports its own failure progress and the loop
            // continues. An unexpected error leaves the loop, so the stopped progress below is
            // never sent.
            downloadMetadata(ticketList)
        }

        // We're done.
        setProgress(Data.Builder()
            .put(KEY_PROGRESS, RESULT_META_STOPPED)
            .build())

        // The count is the number of tickets requested, whether or not each chunk was stored.
        return count
    }

    /**
     * Fetch metadata for a list of tickets
     *
     * @param ticketList list with ticket ids / purchase ids
     */
    private suspend fun downloadMetadata(ticketList: List<String>)  {
        val ticketIds: MutableList<TicketIdDto> = ArrayList()
        // Each id is sent as a plain ticket id.
        for (ticketId in ticketList) ticketIds.add(TicketIdDto.Plain(ticketId))

        val hasSecurityProvider = BackendManager.getActiveBackend().hasTicketSecurityProvider()
        val replaceVerifySignatureWithOuterSignature = false
        // The security flag follows the active backend, and the outer signature replacement is
        // always off here.
        val ticketRequest = TicketRequestDto(ticketIds, false, hasSecurityProvider, replaceVerifySignatureWithOuterSignature)

        try {
            // The request is made as anonymous whenever the session is anonymous.
            val getTicketsResponse = ticketRequestHandler.getTickets(ticketRequest, mobileShopSession.isAnonymous)
            val ticketResponse = getTicketsResponse.result
            val tickets: MutableMap<String, BaseTicket> = LinkedHashMap()

            for (entry in ticketResponse.tickets.entries) {
                // Each ticket is converted with the current network time. A LinkedHashMap keeps
                // the response's order for storage.
                tickets[entry.key] = BaseTicket.fromDto(entry.value, mNetworkTimeUtils.getNetworkTimeInstant())
            }
            ticketStorageHelper.storeTickets(tickets)
        } catch (e: HttpResponseStatusException) {
            val status = e.httpResponseStatus
            var data = Data.Builder()
                .put(KEY_PROGRESS, RESULT_META_DOWNLOAD_FAILED)
                .put(KEY_META_TICKET_LIST, ticketList.toTypedArray())
                .build()
            // When the exception carries no status, the failure progress holds only the progress
            // code and the chunk's ids.
            if (status != null) {
                data = Data.Builder()
                    .putAll(data.keyValueMap)
                    .put("http_response_status",
                        HttpResponseStatus.toJson(status))
                    .build()
            }
            setProgress(data)
            return
        } catch (e: IOException) {
            var data = Data.Builder()
                .put(KEY_PROGRESS, RESULT_META_DOWNLOAD_FAILED)
                .put(KEY_META_TICKET_LIST, ticketList.toTypedArray())
                .build()
            val status = HttpResponseStatus(-1)
            // The status code is -1, and the caught exception is attached so the status JSON can
            // carry it.
            status.exception = e
            // putAll copies the entries built above, so the new Data holds the progress code, the
            // ticket list and the status JSON.
            data = Data.Builder()
                .putAll(data.keyValueMap)
                .put("http_response_status",
                    HttpResponseStatus.toJson(status))
                .build()
            setProgress(data)
            return
        } catch (e: InvalidSignatureException) {
            var data = Data.Builder()
                .put(KEY_PROGRESS, RESULT_META_DOWNLOAD_FAILED)
                .put(KEY_META_TICKET_LIST, ticketList.toTypedArray())
                .build()
            val status = HttpResponseStatus(-1)
            status.exception = e
            data = Data.Builder()
                .putAll(data.keyValueMap)
                .put("http_response_status",
                    HttpResponseStatus.toJson(status))
                .build()
            setProgress(data)
            return
        } catch (e: AuthRequiredException) {
            var data = Data.Builder()
                .put(KEY_PROGRESS, RESULT_META_DOWNLOAD_FAILED)
                .put(KEY_META_TICKET_LIST, ticketList.toTypedArray())
                .build()
            // An authentication failure is reported as a failed chunk with the same code -1 shape
            // as the IO and signature failures, and the sync continues.
            val status = HttpResponseStatus(-1)
            status.exception = e
            data = Data.Builder()
                .putAll(data.keyValueMap)
                .put("http_response_status",
                    HttpResponseStatus.toJson(status))
                .build()
            setProgress(data)
            return
        } catch (e: Throwable) {
            // Report the chunk as finished before passing the error on
            val data = Data.Builder()
                .put(KEY_PROGRESS, RESULT_META_DOWNLOAD_FINISHED)
                .put(KEY_META_TICKET_LIST, ticketList.toTypedArray())
                .build()
            setProgress(data)
            throw e
        }

        // Reached only when the chunk was stored, and it reports the chunk's ids as finished.
        val data = Data.Builder()
            .put(KEY_PROGRESS, RESULT_META_DOWNLOAD_FINISHED)
            .put(KEY_META_TICKET_LIST, ticketList.toTypedArray())
            .build()
        setProgress(data)
    }

    /**
     * Prepares the security provider to secure tickets between the earliest validity begin and the
     * latest validity end stored for this device.
     */
    private suspend fun checkTicketSecurityProvider() {
        val backend = BackendManager.getActiveBackend()
        if (!backend.hasTicketSecurityProvider()) {
            return
        }
        // It returns silently when the provider or its device identifier is null.
        val securityProvider: TicketSecurityProvider = BackendManager.getActiveBackend().getTicketSecurityProvider(applicationContext) ?: return
        val deviceIdentifier = securityProvider.deviceIdentifier ?: return
        // Both bounds are queried with the current network time. If either comes back null, for
        // example because no ticket matches, the provider is left as it is.
        val minimumValidityBeginMs = ticketMetaRepository.getMinimumValidityBegin(mNetworkTimeUtils.getNetworkTime(), deviceIdentifier)
        val maximumValidityEndMs = ticketMetaRepository.getMaximumValidityEnd(mNetworkTimeUtils.getNetworkTime(), deviceIdentifier)
        if (minimumValidityBeginMs != null && maximumValidityEndMs != null) {
            val minimumValidityBegin: Instant = Instant.ofEpochMilli(minimumValidityBeginMs)
            val maximumValidityEnd: Instant = Instant.ofEpochMilli(maximumValidityEndMs)
            securityProvider.makeReadyToSecure(applicationContext, minimumValidityBegin, maximumValidityEnd)
        }
    }

    companion object {
        const val TAG = "TicketSyncWorker"
        /**
         * This is the cache window of 15 × 60 × 1000 = 900000 ms that scheduleWork uses to skip a
         * sync.
         */
        private const val CACHE_TIME_MS = 15L * 60L * 1000L
        private const val TICKETS_PER_REQUEST = 10
        const val CHANGED = "changed"
        const val KEY_PROGRESS = "WorkerProgress"
        const val RESULT_META_DOWNLOAD_FAILED = 5
        const val RESULT_META_DOWNLOAD_FINISHED = 4
        const val RESULT_META_STARTED = 3
        const val RESULT_META_STOPPED = 6
        /**
         * Keys are prefixed with TAG, so this one is "TicketSyncWorkermeta_count".
         */
        const val KEY_META_COUNT = TAG + "meta_count"
        const val KEY_META_TICKET_LIST = TAG + "meta_ticket_list"

        /**
         * Returns the enqueued request, or null when no sync was due. The data check runs first,
         * on every call, whether or not work is scheduled.
         */
        fun scheduleWork(context: Context, forceRefresh: Boolean): WorkRequest? {
            var deltaLower = true

            ServiceUtils.clearDataIfNecessary(
                context,
                ResourceUtils.getAppLanguageISO(context.resources).toString())

            if (!forceRefresh) {
                val now = SystemClock.elapsedRealtime()
                val chosenDate = ServiceUtils.getLastTicketSyncDate(context)
                // A sync is due when no valid time is stored, when the clock is behind the stored
                // time (elapsedRealtime restarts at boot), or when the window has passed. For a
                // last sync at 1,000,000 and now 1,500,000, 1,900,000 < 1,500,000 is false, so
                // nothing is scheduled.
                deltaLower = now < chosenDate || chosenDate < 0 || chosenDate + CACHE_TIME_MS < now
            }

            if (deltaLower) {
                val workManager = WorkManager.getInstance(context)
                val worker = OneTimeWorkRequest.Builder(TicketSyncWorker::class.java).addTag(TAG).build()

                // With KEEP, an unfinished unique work of the same name is kept and this new
                // request is dropped.
                workManager.enqueueUniqueWork(
                    TicketSyncWorker::class.java.name,
                    ExistingWorkPolicy.KEEP,
                    worker)

                return worker
            }
            return null
        }

        fun cancel(context: Context) {
            // The same unique name as in scheduleWork, so this cancels any sync that is queued or
            // running.
            WorkManager.getInstance(context).cancelUniqueWork(
                TicketSyncWorker::class.java.name
            )
        }

        /**
         * Return whether the ticket sync is currently running.
         */
        fun isRunning(context: Context): Boolean {
            val futureWorkInfos = WorkManager.getInstance(context)
                .getWorkInfosForUniqueWork(TicketSyncWorker::class.java.name)
            // get() blocks the calling thread until WorkManager answers. Only the RUNNING state
            // counts, so queued work returns false.
            return futureWorkInfos.get().any { it.state == WorkInfo.State.RUNNING }
        }
    }
}
