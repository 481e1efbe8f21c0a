package de.rendavia.mticket.buyticket.product

import de.rendavia.mobileservice.product.dto.ProductDto
import de.rendavia.mticket.model.product.BaseProduct
import de.rendavia.mticket.model.product.ProductIdentifier
import kotlinx.coroutines.flow.Flow

/**
 * The product catalogue of the active backend, as the last manifest sync stored it.
 */
interface ProductRepository {
    /** Replaces the whole catalogue by the products the server sent. */
    suspend fun replaceAllDto(products: List<ProductDto>)

    suspend fun deleteAll()

    suspend fun getProductByIdentifier(productIdentifier: ProductIdentifier): BaseProduct?

    suspend fun getProductByTicketMatchingName(ticketMatchingName: String): BaseProduct?

    /** The stored products of the identifiers, in their order, updated whenever the catalogue changes. */
    fun getProductViewList(productIdentifiers: List<ProductIdentifier>): Flow<List<BaseProduct>>
}
