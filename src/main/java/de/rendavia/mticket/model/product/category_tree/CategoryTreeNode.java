/*
 * A category node of the catalogue tree: its category plus child nodes, which may be categories or
 * products.
 */
package de.rendavia.mticket.model.product.category_tree;

import de.rendavia.mticket.model.product.category_tree.app_models.Category;

import java.util.ArrayList;
import java.util.List;

public class CategoryTreeNode extends TreeNode {
    private final Category category;
    private final List<TreeNode> items;

    public CategoryTreeNode(Category category, List<TreeNode> items) {
        this.category = category;
        // A null list becomes a fresh empty ArrayList, so getItems never returns null.
        this.items = items == null ? new ArrayList<>() : items;
    }

    public Category getCategory() {
        return category;
    }

    public List<TreeNode> getItems() {
        return items;
    }
}
