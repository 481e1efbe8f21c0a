/*
 * Looks up the base product for a given product on the io dispatcher and hands the result to a
 * callback on the main dispatcher. The constructor fills the dependencies by injection, so they
 * are present before any call.
 */
package de.rendavia.mticket

import android.content.Context

import de.rendavia.mticket.di.product.MainComponentLocator
import de.rendavia.mticket.utils.CoDispatchers

import javax.inject.Inject

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class RenteroLibraryProductMatcherWrapperImpl(context: Context) : RenteroLibraryProductMatcherWrapper {
    @Inject
    lateinit var renteroLibraryProductMatcher: RenteroLibraryProductMatcher

    @Inject
    lateinit var coDispatchers: CoDispatchers

    init {
        // This must run in init because getBaseProductByProduct reads both lateinit fields, and
        // reading one before injection throws.
        MainComponentLocator.getMainComponent(context).inject(this)
    }

    override fun getBaseProductByProduct(product: RenteroLibraryProduct, callback: ProductByMatchingNameCallback) {
        CoroutineScope(coDispatchers.io).launch {
            val productMatcherResult: MatchingResult = renteroLibraryProductMatcher.getBaseProductForMatchingProduct(product)
            // This switches back to the main dispatcher after the lookup has finished on io, so
            // the callback is notified there.
            withContext(coDispatchers.main) {
                notifyMatchingResult(callback, productMatcherResult)
            }
        }
    }
}
