/*
 * Callback form of two product lookups: each method returns at once, and the answer reaches the
 * given callback later. ProductCallback receives a single product, possibly null, and
 * ProductsCallback receives a list.
 */
package de.rendavia.mticket.buyticket.product

import de.rendavia.mticket.model.product.BaseProduct
import de.rendavia.mticket.model.product.ProductIdentifier

/**
 * [ProductRepository] for callers outside coroutines: the answer comes on the main thread.
 */
interface ProductRepositoryWrapper {
    fun getProductByIdentifier(productIdentifier: ProductIdentifier, callback: ProductCallback)

    fun getProductsByIdentifierList(productIdentifiers: List<ProductIdentifier>, callback: ProductsCallback)

    fun interface ProductCallback {
        fun onProductLoaded(product: BaseProduct?)
    }

    fun interface ProductsCallback {
        fun onProductsLoaded(products: List<BaseProduct>)
    }
}
