package de.rendavia.mticket

import de.rendavia.mticket.buyticket.product.ProductRepository
import de.rendavia.mticket.model.ticket.security.TicketSecurityProvider
import java.util.Date
import javax.inject.Inject

/**
 * Finds the shop's product for the host's product data: the product whose ticket matching name
 * is the host's product identifier.
 */
class RenteroLibraryProductMatcher @Inject constructor(
    private val productRepository: ProductRepository,
    private val securityProvider: TicketSecurityProvider?,
) {
    suspend fun getBaseProductForMatchingProduct(product: RenteroLibraryProduct): MatchingResult {
        val identifier = product.productIdentifier ?: return MatchingResult.NotFound
        val baseProduct = productRepository.getProductByTicketMatchingName(identifier) ?: return MatchingResult.NotFound
        return checkPurchasable(baseProduct, Date(), securityProvider)
    }
}
