/*
 * Forwards each ticket download state to every registered listener on the main dispatcher, logging
 * it first. updateState picks a builder by state subtype. Each builder returns a suspend lambda
 * that withContext runs on Dispatchers.Main, so the caller suspends until all listeners for that
 * state have been notified. The listener list is fetched from RenteroLibraryInternal each time a
 * lambda runs, not when it is built.
 */
package de.rendavia.mticket.services.sync.tickets

import android.util.Log
import de.rendavia.mticket.internal.RenteroLibraryInternal
import javax.inject.Inject
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class TicketDownloadStateReceiverImpl @Inject constructor() : TicketDownloadStateReceiver {
    private val TAG = "TicketDownloadStateReceiver"

    override suspend fun updateState(ticketDownloadState: TicketDownloadState) {
        // Each branch builds its lambda on the caller's thread before switching; only the logging
        // and listener calls run on Main.
        when (ticketDownloadState) {
            is TicketDownloadState.Error -> withContext(Dispatchers.Main, updateStateErrorBlock(ticketDownloadState))
            is TicketDownloadState.InProgress -> withContext(Dispatchers.Main, updateStateInProgressBlock(ticketDownloadState))
            is TicketDownloadState.Success -> withContext(Dispatchers.Main, updateStateSuccessBlock(ticketDownloadState))
            is TicketDownloadState.AllFinished -> withContext(Dispatchers.Main, updateStateAllFinishedBlock())
        }
    }

    /**
     * Returns the work as a suspend lambda instead of running it, so updateState can hand it to
     * withContext; the three builders below follow the same pattern.
     */
    private fun updateStateAllFinishedBlock(): suspend CoroutineScope.() -> Unit = {
        Log.d(TAG, "updateStateAllFinishedBlock()")
        RenteroLibraryInternal.getTicketDownloadEventListeners().forEach { it.onAllTicketDownloadsFinished() }
    }

    private fun updateStateSuccessBlock(ticketDownloadState: TicketDownloadState.Success): suspend CoroutineScope.() -> Unit = {
        Log.d(TAG, "updateStateSuccessBlock(ticketId=${ticketDownloadState.ticketId})")
        RenteroLibraryInternal.getTicketDownloadEventListeners().forEach { it.onTicketDownloadFinished(ticketDownloadState.ticketId) }
    }

    private fun updateStateInProgressBlock(ticketDownloadState: TicketDownloadState.InProgress): suspend CoroutineScope.() -> Unit =
        {
            Log.d(TAG, "updateStateInProgressBlock(ticketId=${ticketDownloadState.ticketId})")
            RenteroLibraryInternal.getTicketDownloadEventListeners().forEach { it.onTicketDownloadStarted(ticketDownloadState.ticketId) }
        }

    /**
     * Listeners get the ticketId and status code exactly as the Error state carries them.
     */
    private fun updateStateErrorBlock(ticketDownloadState: TicketDownloadState.Error): suspend CoroutineScope.() -> Unit = {
        Log.d(
            TAG,
            "updateStateErrorBlock(ticketId=${ticketDownloadState.ticketId}, statusCode=${ticketDownloadState.statusCode})"
        )
        RenteroLibraryInternal.getTicketDownloadEventListeners()
            .forEach { it.onTicketDownloadFailed(ticketDownloadState.ticketId, ticketDownloadState.statusCode) }
    }
}
