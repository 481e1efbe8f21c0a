/*
 * Lets callers get host and realm matches through a callback: the lookup runs on the io
 * dispatcher, then the callback runs on the main dispatcher.
 */
package de.rendavia.mticket.model.manifest

import android.content.Context
import de.rendavia.mticket.di.product.MainComponentLocator
import de.rendavia.mticket.utils.CoDispatchers
import javax.inject.Inject
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Callback access to the htaccess entries for Java callers such as the web view client.
 */
class HtaccessRepositoryWrapper(context: Context) {

    @Inject
    lateinit var htaccessRepository: HtaccessRepository

    @Inject
    lateinit var coDispatchers: CoDispatchers

    init {
        // Fills both lateinit fields during construction, before any lookup can use them.
        MainComponentLocator.getMainComponent(context).inject(this)
    }

    fun getAllWithMatchingHostAndRealmAsync(callback: HtaccessLoadedCallback, host: String, realm: String?) {
        // Each call runs in a fresh scope whose job is not kept, so the caller has nothing to
        // cancel it with.
        CoroutineScope(coDispatchers.io).launch {
            val entries = htaccessRepository.getAllWithMatchingHostAndRealm(host, realm)
            withContext(coDispatchers.main) { callback.onHtaccessLoaded(entries) }
        }
    }
}
