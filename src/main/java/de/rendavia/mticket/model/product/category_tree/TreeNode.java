package de.rendavia.mticket.model.product.category_tree;

/**
 * A node of the product catalogue's tree: a category with items, or a product.
 */
public abstract class TreeNode {
}
