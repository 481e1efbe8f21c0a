/*
 * Searches a tree of category and product nodes: finding a category's items, collecting product
 * identifiers and finding the categories that hold a product. Each search walks depth first,
 * visiting a category's whole subtree before its next sibling, and only category nodes are
 * descended into. A null node list counts as an empty tree.
 */
package de.rendavia.mticket.model.product.category_tree;

import de.rendavia.mticket.model.product.BaseProduct;
import de.rendavia.mticket.model.product.ProductIdentifier;
import de.rendavia.mticket.model.product.category_tree.app_models.Category;
import de.rendavia.mticket.model.product.category_tree.app_models.CategoryIdentifier;

import java.util.ArrayList;
import java.util.List;

/**
 * Searches in the catalogue's tree; every search goes through all levels.
 */
public final class CategoryTreeHelper {

    private CategoryTreeHelper() {
    }

    public static boolean hasCategory(final List<TreeNode> nodes, final CategoryIdentifier identifier) {
        return getTreeLevel(nodes, identifier) != null;
    }

    /**
     * The items of the category with the identifier, or null when the tree has no such category.
     */
    public static List<TreeNode> getTreeLevel(final List<TreeNode> nodes, final CategoryIdentifier identifier) {
        // This also stops the recursion at a category whose item list is null.
        if (nodes == null) {
            return null;
        }
        for (TreeNode node : nodes) {
            if (node instanceof CategoryTreeNode) {
                final CategoryTreeNode category = (CategoryTreeNode) node;
                // identifier must not be null. A category is tested before its own children are
                // searched, so the first match in depth-first order wins; a matching category with
                // no items yields an empty list, which hasCategory still counts as found.
                if (identifier.equals(category.getCategory().getIdentifier())) {
                    return category.getItems();
                }
                final List<TreeNode> found = getTreeLevel(category.getItems(), identifier);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    public static List<ProductIdentifier> getAllProductIdentifiersFromTree(final List<TreeNode> nodes) {
        final List<ProductIdentifier> identifiers = new ArrayList<>();
        if (nodes != null) {
            for (TreeNode node : nodes) {
                if (node instanceof ProductTreeNode) {
                    // Duplicates are kept: a product under two categories appears twice, in
                    // depth-first order.
                    identifiers.add(((ProductTreeNode) node).getProductIdentifier());
                } else if (node instanceof CategoryTreeNode) {
                    identifiers.addAll(getAllProductIdentifiersFromTree(((CategoryTreeNode) node).getItems()));
                }
            }
        }
        return identifiers;
    }

    public static boolean hasProduct(final List<TreeNode> nodes, final ProductIdentifier identifier) {
        // Relies on ProductIdentifier.equals, so type, service and id must all match; a null
        // identifier is never found. The whole tree is collected on each call.
        return identifier != null && getAllProductIdentifiersFromTree(nodes).contains(identifier);
    }

    /**
     * The categories that hold the product directly, at any level.
     */
    public static List<Category> getCategoriesOfProduct(final List<TreeNode> nodes, final BaseProduct product) {
        final List<Category> categories = new ArrayList<>();
        if (nodes != null) {
            for (TreeNode node : nodes) {
                if (node instanceof CategoryTreeNode) {
                    final CategoryTreeNode category = (CategoryTreeNode) node;
                    for (TreeNode item : category.getItems()) {
                        if (item instanceof ProductTreeNode
                                && ((ProductTreeNode) item).getProductIdentifier().equals(product.getProductIdentifier())) {
                            categories.add(category.getCategory());
                            // Stopping at the first direct hit adds a category holding the product
                            // twice only once; the recursion below still runs.
                            break;
                        }
                    }
                    // Sub-categories follow their parent, e.g. A holding P with child B also
                    // holding P gives [A, B].
                    categories.addAll(getCategoriesOfProduct(category.getItems(), product));
                }
            }
        }
        return categories;
    }
}
