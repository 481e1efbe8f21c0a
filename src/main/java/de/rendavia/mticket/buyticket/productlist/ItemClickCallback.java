package de.rendavia.mticket.buyticket.productlist;

import de.rendavia.mticket.model.product.category_tree.TreeNode;

/**
 * Receives a click on a row (category or product) of the product list.
 */
public interface ItemClickCallback {
    void onClick(TreeNode categoryTreeLevelItem);
}
