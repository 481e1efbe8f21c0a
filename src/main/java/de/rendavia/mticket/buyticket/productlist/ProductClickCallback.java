package de.rendavia.mticket.buyticket.productlist;

import de.rendavia.mticket.model.product.category_tree.ProductTreeNode;

/**
 * Receives a click on a product of the product list.
 */
public interface ProductClickCallback {
    void onProductClicked(ProductTreeNode productTreeNode);
}
