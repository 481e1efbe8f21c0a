package de.rendavia.mticket.model.product.category_tree;

import de.rendavia.mticket.model.product.BaseProduct;
import de.rendavia.mticket.model.product.ProductIdentifier;

/**
 * A product in the tree: its identifier, and the product itself once it is looked up.
 */
public class ProductTreeNode extends TreeNode {
    private final ProductIdentifier productIdentifier;
    private BaseProduct baseProduct;

    public ProductTreeNode(ProductIdentifier productIdentifier) {
        this.productIdentifier = productIdentifier;
    }

    public ProductIdentifier getProductIdentifier() {
        return productIdentifier;
    }

    public BaseProduct getBaseProduct() {
        return baseProduct;
    }

    public void setBaseProduct(BaseProduct baseProduct) {
        this.baseProduct = baseProduct;
    }
}
