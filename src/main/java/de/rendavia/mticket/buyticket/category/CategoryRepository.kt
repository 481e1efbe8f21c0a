package de.rendavia.mticket.buyticket.category

import de.rendavia.mticket.model.product.category_tree.TreeNode
import kotlinx.coroutines.flow.Flow

/**
 * The catalogue's category tree as the last manifest sync stored it.
 */
interface CategoryRepository {
    /** The tree, again whenever a sync stores a new one. */
    fun getCategoryList(): Flow<List<TreeNode>>
}
