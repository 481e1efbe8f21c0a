/*
 * Gives callback-style callers three TicketMetaRepository reads. Each query runs on the io
 * dispatcher, and its result is handed to the callback on the main dispatcher. The repository and
 * the dispatchers are field-injected from the main component in init, so they are set before any
 * method can be called.
 */
package de.rendavia.mticket.peer.ticket

import android.content.Context
import de.rendavia.mticket.di.product.MainComponentLocator
import de.rendavia.mticket.utils.CoDispatchers
import javax.inject.Inject
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class TicketMetaRepositoryWrapperImpl(context: Context) : TicketMetaRepositoryWrapper {

    @Inject
    lateinit var ticketMetaRepository: TicketMetaRepository

    @Inject
    lateinit var coDispatchers: CoDispatchers

    init {
        MainComponentLocator.getMainComponent(context).inject(this)
    }

    override fun getTicketByPurchaseId(purchaseId: String, callback: TicketMetaGetCallback) =
        load({ ticketMetaRepository.getTicketById(purchaseId) }, callback::onTicketMetaLoaded)

    override fun getAllSortedByPurchaseTime(callback: TicketMetaGetAllCallback) =
        load({ ticketMetaRepository.getAllSortedByPurchaseTime() }, callback::onTicketMetasLoaded)

    override fun getUnexpiredTickets(callback: TicketMetaGetAllCallback) =
        load({ ticketMetaRepository.getUnexpiredTickets() }, callback::onTicketMetasLoaded)

    /**
     * Each call creates its own scope and switches to main only to deliver; if query throws,
     * deliver is never called.
     */
    private fun <T> load(query: suspend () -> T, deliver: (T) -> Unit) {
        CoroutineScope(coDispatchers.io).launch {
            val result = query()
            withContext(coDispatchers.main) { deliver(result) }
        }
    }
}
