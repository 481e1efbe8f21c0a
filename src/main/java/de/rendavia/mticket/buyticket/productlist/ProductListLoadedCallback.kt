package de.rendavia.mticket.buyticket.productlist

import de.rendavia.mticket.model.product.category_tree.TreeNode

/**
 * Receives the category tree filled with its products.
 */
interface ProductListLoadedCallback {
    fun onProductListLoaded(categories: List<@JvmSuppressWildcards TreeNode>)
}
