/*
 * Loads one ticket by purchase id on the io dispatcher and delivers it, possibly null, to the
 * callback on the main dispatcher. Its repository and dispatchers are field-injected from the main
 * component in init.
 */
package de.rendavia.mticket.peer.ticket

import android.content.Context
import de.rendavia.mticket.di.product.MainComponentLocator
import de.rendavia.mticket.utils.CoDispatchers
import javax.inject.Inject
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class TicketRepositoryWrapperImpl(context: Context) : TicketRepositoryWrapper {

    @Inject
    lateinit var ticketRepository: TicketRepository

    @Inject
    lateinit var coDispatchers: CoDispatchers

    init {
        MainComponentLocator.getMainComponent(context).inject(this)
    }

    override fun getTicketById(purchaseId: String, callback: TicketGetCallback) {
        // Each call creates a new scope; if the load throws, the callback is not called.
        CoroutineScope(coDispatchers.io).launch {
            val ticket = ticketRepository.getTicketById(purchaseId)
            withContext(coDispatchers.main) { callback.onTicketLoaded(ticket) }
        }
    }
}
