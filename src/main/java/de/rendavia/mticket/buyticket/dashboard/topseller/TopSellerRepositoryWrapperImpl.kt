/*
 * Runs top seller deletes and inserts for callers outside coroutines. The fields come from the
 * main component in init. Each call launches a coroutine on the io dispatcher that is not awaited
 * and runs the repository call under one mutex.
 */
package de.rendavia.mticket.buyticket.dashboard.topseller

import android.content.Context
import de.rendavia.mticket.di.product.MainComponentLocator
import de.rendavia.mticket.model.product.BasePersonalTopSeller
import de.rendavia.mticket.utils.CoDispatchers
import javax.inject.Inject
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class TopSellerRepositoryWrapperImpl(context: Context) : TopSellerRepositoryWrapper {

    @Inject
    lateinit var coDispatchers: CoDispatchers

    @Inject
    lateinit var topSellerRepository: TopSellerRepository

    // Keeps the calls in the order they were made, so a delete runs before the insert after it.
    private val order = Mutex()

    init {
        MainComponentLocator.getMainComponent(context).inject(this)
    }

    override fun deleteAll() = run { topSellerRepository.deleteAll() }

    override fun insertAll(topSellers: List<BasePersonalTopSeller>) = run { topSellerRepository.insertAll(topSellers) }

    private fun run(block: suspend () -> Unit) {
        // UNDISPATCHED runs the coroutine on the caller's thread up to its first suspension, so it
        // reaches the mutex in call order. A dispatched start could let a later insert take the
        // lock before an earlier delete.
        CoroutineScope(coDispatchers.io).launch(start = CoroutineStart.UNDISPATCHED) {
            order.withLock { block() }
        }
    }
}
