/*
 * Turns a preset identifier from the host's simple product data into a product preset and the
 * product its cart product names. The lookup is a chain: the preset by its identifier, then the
 * cart product's identifier, then the product by that identifier. Any missing link ends the chain
 * with NotFound.
 */
package de.rendavia.mticket

import de.rendavia.mticket.buyticket.product.ProductPresetRepository
import de.rendavia.mticket.buyticket.product.ProductRepository
import de.rendavia.mticket.common.NetworkTimeUtils
import de.rendavia.mticket.model.ticket.security.TicketSecurityProvider
import javax.inject.Inject

/**
 * Finds the product preset of the host's simple product data by its identifier, and the product
 * of the preset's cart product.
 */
class RenteroLibraryProductPresetMatcher @Inject constructor(
    private val productRepository: ProductRepository,
    private val productPresetRepository: ProductPresetRepository,
    private val networkTimeUtils: NetworkTimeUtils,
    private val securityProvider: TicketSecurityProvider?,
) {
    /**
     * Suspends while the repositories load. The result is Found, NotFound, or NotPurchasable,
     * which carries the preset together with the failed check.
     */
    suspend fun getProductPresetByIdentifier(identifier: String): PresetMatchingResult {
        val preset = productPresetRepository.getByIdentifier(identifier) ?: return PresetMatchingResult.NotFound
        val productIdentifier = preset.cartProduct?.productIdentifier ?: return PresetMatchingResult.NotFound
        val product = productRepository.getProductByIdentifier(productIdentifier) ?: return PresetMatchingResult.NotFound
        // Purchasability is checked against networkTimeUtils.currentDate. Every result except
        // MatchingResult.Found is wrapped, so the caller still learns which preset was blocked and
        // why.
        return when (val result = checkPurchasable(product, networkTimeUtils.currentDate, securityProvider)) {
            is MatchingResult.Found -> PresetMatchingResult.Found(preset, product)
            else -> PresetMatchingResult.NotPurchasable(preset, result)
        }
    }
}
