/*
 * Runs ProductRepository queries on the IO dispatcher and passes each result to a callback on the
 * main dispatcher; both public methods go through load. The main component fills in the repository
 * and dispatchers during init, before any method can be called.
 */
package de.rendavia.mticket.buyticket.product

import android.content.Context
import de.rendavia.mticket.di.product.MainComponentLocator
import de.rendavia.mticket.model.product.ProductIdentifier
import de.rendavia.mticket.utils.CoDispatchers
import javax.inject.Inject
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class ProductRepositoryWrapperImpl(context: Context) : ProductRepositoryWrapper {

    @Inject
    lateinit var coDispatchers: CoDispatchers

    @Inject
    lateinit var productRepository: ProductRepository

    init {
        MainComponentLocator.getMainComponent(context).inject(this)
    }

    override fun getProductByIdentifier(productIdentifier: ProductIdentifier, callback: ProductRepositoryWrapper.ProductCallback) =
        load({ productRepository.getProductByIdentifier(productIdentifier) }, callback::onProductLoaded)

    /**
     * first() takes only the list current at that moment, so later catalogue changes are not
     * delivered.
     */
    override fun getProductsByIdentifierList(productIdentifiers: List<ProductIdentifier>, callback: ProductRepositoryWrapper.ProductsCallback) =
        load({ productRepository.getProductViewList(productIdentifiers).first() }, callback::onProductsLoaded)

    private fun <T> load(query: suspend () -> T, deliver: (T) -> Unit) {
        // Each call gets a new scope that nothing holds, so the coroutine is tied to no lifecycle.
        // If query throws, deliver is not called.
        CoroutineScope(coDispatchers.io).launch {
            val result = query()
            withContext(coDispatchers.main) { deliver(result) }
        }
    }
}
