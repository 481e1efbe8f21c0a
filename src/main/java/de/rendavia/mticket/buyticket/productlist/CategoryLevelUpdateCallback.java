package de.rendavia.mticket.buyticket.productlist;

import de.rendavia.mticket.model.product.category_tree.app_models.Category;

/**
 * Told when the product list moves into another category level.
 */
public interface CategoryLevelUpdateCallback {
    /**
     * @param category  the category whose level is shown next, null when a product was chosen
     * @param isProduct true when a product, not a category, was chosen
     */
    void updateCategoryLevel(Category category, boolean isProduct);
}
