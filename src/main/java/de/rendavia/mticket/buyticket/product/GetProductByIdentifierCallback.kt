package de.rendavia.mticket.buyticket.product

import de.rendavia.mticket.model.product.BaseProduct

/**
 * Receives a product looked up by its identifier, or null when there is none.
 */
fun interface GetProductByIdentifierCallback {
    fun onProductLoaded(product: BaseProduct?)
}
