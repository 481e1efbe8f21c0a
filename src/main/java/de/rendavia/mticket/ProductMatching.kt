package de.rendavia.mticket

import de.rendavia.mticket.model.product.BaseProduct
import de.rendavia.mticket.model.product.ProductPreset
import de.rendavia.mticket.model.ticket.security.SecurityLevel
import de.rendavia.mticket.model.ticket.security.TicketSecurityProvider
import java.util.Date

/**
 * How a product of the host was matched to a product of the shop.
 */
sealed class MatchingResult {
    data class Found(val product: BaseProduct) : MatchingResult()

    /** No product of the catalogue has the host's identifier. */
    data object NotFound : MatchingResult()

    /** The product exists but is not for sale now, or not from the journey planner. */
    data class NotPurchasable(val product: BaseProduct) : MatchingResult()

    /** The product needs a secured ticket, and the device's ticket security is not ready. */
    data class SecurityNotReady(val product: BaseProduct) : MatchingResult()
}

/**
 * How a product preset of the host was matched.
 */
sealed class PresetMatchingResult {
    data class Found(val preset: ProductPreset, val product: BaseProduct) : PresetMatchingResult()

    data object NotFound : PresetMatchingResult()

    data class NotPurchasable(val preset: ProductPreset, val result: MatchingResult) : PresetMatchingResult()
}

interface ProductByMatchingNameCallback {
    fun onProductFound(product: BaseProduct)

    fun onProductNotFound(result: MatchingResult)
}

interface ProductPresetMatcherCallback {
    fun onPresetFound(preset: ProductPreset, product: BaseProduct)

    fun onPresetNotFound(result: PresetMatchingResult)
}

interface RenteroLibraryProductMatcherWrapper {
    fun getBaseProductByProduct(product: RenteroLibraryProduct, callback: ProductByMatchingNameCallback)
}

interface RenteroLibraryProductPresetMatcherWrapper {
    fun getProductPresetByIdentifier(identifier: String, callback: ProductPresetMatcherCallback)
}

fun notifyMatchingResult(callback: ProductByMatchingNameCallback, result: MatchingResult) = when (result) {
    is MatchingResult.Found -> callback.onProductFound(result.product)
    else -> callback.onProductNotFound(result)
}

fun notifyPresetMatchingResult(callback: ProductPresetMatcherCallback, result: PresetMatchingResult) = when (result) {
    is PresetMatchingResult.Found -> callback.onPresetFound(result.preset, result.product)
    else -> callback.onPresetNotFound(result)
}

/**
 * Whether a found product can be bought from the host now: it is for sale at the time, may be
 * bought via the journey planner, and a secured ticket can be made when it needs one.
 */
internal fun checkPurchasable(product: BaseProduct, now: Date, securityProvider: TicketSecurityProvider?): MatchingResult {
    val saleFrom = product.saleDateFrom
    val saleTo = product.saleDateTo
    val onSale = !product.isUnsaleable && (saleFrom == null || !now.before(saleFrom)) && (saleTo == null || !now.after(saleTo))
    return when {
        !onSale || !product.isPurchasableViaTimetable -> MatchingResult.NotPurchasable(product)
        product.isTicketSecurityEnabled && !product.isTicketSecurityFallback &&
            securityProvider?.securityLevel != SecurityLevel.SECURE -> MatchingResult.SecurityNotReady(product)
        else -> MatchingResult.Found(product)
    }
}
