/*
 * Decides whether a host product can be bought by looking it up with one of two matchers: a full
 * product goes to the product matcher, a simple one to the preset matcher by its identifier. Each
 * check builds its matcher on the caller's thread, runs the lookup in a new IO coroutine and
 * reports true only for a Found result.
 */
package de.rendavia.mticket.internal

import android.content.Context
import de.rendavia.mticket.MatchingResult
import de.rendavia.mticket.PresetMatchingResult
import de.rendavia.mticket.ProductPurchasableCallback
import de.rendavia.mticket.RenteroLibraryProduct
import de.rendavia.mticket.RenteroLibraryProductMatcherWrapperImpl
import de.rendavia.mticket.RenteroLibraryProductPresetMatcherWrapperImpl
import de.rendavia.mticket.RenteroLibrarySimpleProduct
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * Answers whether the host's product can be bought. The answer comes on a background thread:
 * hosts wait for it on their own thread.
 */
internal object ProductPurchasability {

    @JvmStatic
    fun check(context: Context, product: RenteroLibraryProduct, callback: ProductPurchasableCallback) {
        val matcher = RenteroLibraryProductMatcherWrapperImpl(context).renteroLibraryProductMatcher
        CoroutineScope(Dispatchers.IO).launch {
            // runCatching turns a thrown lookup into null, so an error answers false instead of
            // escaping the coroutine without a callback.
            val result = runCatching { matcher.getBaseProductForMatchingProduct(product) }.getOrNull()
            callback.onResult(result is MatchingResult.Found)
        }
    }

    @JvmStatic
    fun check(context: Context, product: RenteroLibrarySimpleProduct, callback: ProductPurchasableCallback) {
        val matcher = RenteroLibraryProductPresetMatcherWrapperImpl(context).productPresetMatcher
        CoroutineScope(Dispatchers.IO).launch {
            val identifier = product.identifier
            // A simple product without an identifier is not looked up at all and answers false.
            val result = if (identifier == null) null else runCatching { matcher.getProductPresetByIdentifier(identifier) }.getOrNull()
            callback.onResult(result is PresetMatchingResult.Found)
        }
    }
}
