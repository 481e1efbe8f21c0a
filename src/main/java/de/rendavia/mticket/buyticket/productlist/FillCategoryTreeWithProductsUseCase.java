package de.rendavia.mticket.buyticket.productlist;

import java.util.List;

import de.rendavia.mticket.model.product.category_tree.TreeNode;
import kotlinx.coroutines.flow.Flow;

/**
 * The catalogue's category tree with the products of its product nodes looked up, as the product
 * list and the dashboard show it.
 */
public interface FillCategoryTreeWithProductsUseCase {

    /**
     * Emits the tree again whenever the categories or the products change.
     */
    Flow<List<TreeNode>> getFilledCategoryTree();
}
