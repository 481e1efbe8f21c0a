package de.rendavia.mticket.buyticket.productlist

import de.rendavia.mticket.buyticket.category.CategoryRepository
import de.rendavia.mticket.buyticket.product.ProductRepository
import de.rendavia.mticket.common.NetworkTimeUtils
import de.rendavia.mticket.model.product.BaseProduct
import de.rendavia.mticket.model.product.ProductIdentifier
import de.rendavia.mticket.model.product.category_tree.CategoryTreeHelper
import de.rendavia.mticket.model.product.category_tree.CategoryTreeNode
import de.rendavia.mticket.model.product.category_tree.ProductTreeNode
import de.rendavia.mticket.model.product.category_tree.TreeNode
import javax.inject.Inject
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flatMapLatest
import kotlinx.coroutines.flow.map

/**
 * Looks up the products of the tree's product nodes. Products whose sale period does not contain
 * the network time are left out, and so are categories that are empty then. A node whose product is
 * not known stays in the tree without product (the list shows it empty and logs the mismatch).
 */
class FillCategoryTreeWithProductsUseCaseImpl @Inject constructor(
    private val categoryRepository: CategoryRepository,
    private val productRepository: ProductRepository,
    private val networkTimeUtils: NetworkTimeUtils,
) : FillCategoryTreeWithProductsUseCase {

    @OptIn(ExperimentalCoroutinesApi::class)
    override fun getFilledCategoryTree(): Flow<List<TreeNode>> =
        categoryRepository.getCategoryList().flatMapLatest { tree ->
            productRepository.getProductViewList(CategoryTreeHelper.getAllProductIdentifiersFromTree(tree))
                .map { products ->
                    fillTree(tree, products.associateBy { it.productIdentifier }, networkTimeUtils.networkTime)
                }
        }

    companion object {

        /**
         * A new tree: the nodes of the given one are not changed, as the repository may hand out
         * the same tree again.
         */
        @JvmStatic
        fun fillTree(
            nodes: List<TreeNode>,
            products: Map<ProductIdentifier, BaseProduct>,
            now: Long,
        ): List<TreeNode> = nodes.mapNotNull { node ->
            when (node) {
                is ProductTreeNode -> {
                    val product = products[node.productIdentifier]
                    if (product != null && !product.isProductInSaleDateRange(now)) {
                        null
                    } else {
                        ProductTreeNode(node.productIdentifier).also { it.baseProduct = product }
                    }
                }
                is CategoryTreeNode -> {
                    val items = fillTree(node.items, products, now)
                    if (items.isEmpty()) null else CategoryTreeNode(node.category, items)
                }
                else -> node
            }
        }
    }
}
