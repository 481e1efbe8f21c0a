/*
 * Holds the product data that cart events send. The factories copy a CartProduct's matching name,
 * ticket name, categories, price and currency. A null category list becomes an empty one, so
 * categories is never null.
 */
package de.rendavia.mticket.tracking

import de.rendavia.mticket.buyticket.product.ProductRepositoryWrapper
import de.rendavia.mticket.model.cartprice.CartProduct
import java.math.BigDecimal

/**
 * A product in a cart event: its matching name, ticket name, categories and price.
 */
data class TrackingProduct(
    val identifier: String?,
    val name: String?,
    val categories: List<String>,
    val price: BigDecimal?,
    val currency: String?,
) {
    companion object {
        @JvmStatic
        fun getTrackingProduct(cartProduct: CartProduct, productRepository: ProductRepositoryWrapper?): TrackingProduct =
            TrackingProduct(
                identifier = cartProduct.ticketMatchingName,
                name = cartProduct.ticketName,
                categories = cartProduct.categories.orEmpty(),
                price = cartProduct.price,
                currency = cartProduct.currency,
            )

        /**
         * Lets Java callers pass only the cart product; the repository argument is then null.
         */
        @JvmStatic
        fun getTrackingProduct(cartProduct: CartProduct): TrackingProduct = getTrackingProduct(cartProduct, null)
    }
}
