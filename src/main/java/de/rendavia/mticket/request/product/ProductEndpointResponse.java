/*
 * Carries the product list and category tree of a product response and can turn the tree back into
 * JSON text; the no-argument constructor and setters let the object be filled field by field.
 */
package de.rendavia.mticket.request.product;

import com.google.gson.Gson;

import de.rendavia.mticket.common.GsonUtils;
import de.rendavia.mticket.model.product.BaseProduct;
import de.rendavia.mticket.model.product.category_tree.TreeNode;

import java.util.List;

public class ProductEndpointResponse {

    private List<BaseProduct> products;
    private List<TreeNode> categoryTree;

    public ProductEndpointResponse() {

    }

    @SuppressWarnings("WeakerAccess")
    public ProductEndpointResponse(List<BaseProduct> products, List<TreeNode> categoryTree) {
        this.products = products;
        this.categoryTree = categoryTree;
    }

    public void setProducts(List<BaseProduct> products) {
        this.products = products;
    }

    public List<BaseProduct> getProducts() {
        return products;
    }

    public List<TreeNode> getCategoryTree() {
        return categoryTree;
    }

    public void setCategoryTree(List<TreeNode> categoryTree) {
        this.categoryTree = categoryTree;
    }

    /**
     * Serializes the category tree with the shared Gson instance, giving a JSON array for a list;
     * a null tree yields the text null.
     */
    public String getCategoriesJsonArray() {
        Gson gson = GsonUtils.getGson();
        return gson.toJson(categoryTree);
    }
}
