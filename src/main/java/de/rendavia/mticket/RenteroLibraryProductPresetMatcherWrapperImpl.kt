/*
 * Looks up a product preset by its identifier on the io dispatcher and delivers the result to a
 * callback on the main dispatcher. The matcher and dispatchers are injected in init, and every
 * lookup runs in one scope owned by this instance.
 */
package de.rendavia.mticket

import android.content.Context

import de.rendavia.mticket.di.product.MainComponentLocator
import de.rendavia.mticket.utils.CoDispatchers

import javax.inject.Inject

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class RenteroLibraryProductPresetMatcherWrapperImpl(context: Context) : RenteroLibraryProductPresetMatcherWrapper {
    @Inject
    lateinit var productPresetMatcher: RenteroLibraryProductPresetMatcher

    @Inject
    lateinit var coDispatchers: CoDispatchers

    /**
     * With a SupervisorJob, a failed lookup does not cancel the scope, so later calls can still
     * launch.
     */
    private val uiScope: CoroutineScope = CoroutineScope(SupervisorJob())

    init {
        MainComponentLocator.getMainComponent(context).inject(this)
    }

    override fun getProductPresetByIdentifier(identifier: String, callback: ProductPresetMatcherCallback) {
        // Passing the io dispatcher here overrides the scope's default dispatcher, which keeps the
        // lookup off the main thread.
        uiScope.launch(coDispatchers.io) {
            val productPreset: PresetMatchingResult = productPresetMatcher.getProductPresetByIdentifier(identifier)
            withContext(coDispatchers.main) {
                notifyPresetMatchingResult(callback, productPreset)
            }
        }
    }
}
