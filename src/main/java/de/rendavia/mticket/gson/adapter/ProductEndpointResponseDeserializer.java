/*
 * Builds a ProductEndpointResponse from either a bare JSON array of tree nodes or an object
 * holding products and a category tree. Products are read as List<BaseProduct> and tree nodes
 * through GsonUtils.treeListType, both via the context, so each element is read by whatever Gson
 * has for its type.
 */
package de.rendavia.mticket.gson.adapter;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;

import de.rendavia.mticket.common.GsonUtils;
import de.rendavia.mticket.model.product.BaseProduct;
import de.rendavia.mticket.model.product.category_tree.TreeNode;
import de.rendavia.mticket.request.product.ProductEndpointResponse;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

/**
 * The product endpoint's answer: the products and the catalogue tree ("category_tree"), or the
 * tree alone.
 */
public class ProductEndpointResponseDeserializer implements JsonDeserializer<ProductEndpointResponse> {

    /**
     * The anonymous TypeToken subclass keeps the generic element type, which a plain List.class
     * would lose.
     */
    private static final Type PRODUCT_LIST = new TypeToken<List<BaseProduct>>() {
    }.getType();

    @Override
    public ProductEndpointResponse deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) {
        // An array input gives a response with an empty product list.
        if (json != null && json.isJsonArray()) {
            // the catalogue tree as the manifest sync stores it (CATEGORIES_TREE): a bare tree
            return new ProductEndpointResponse(new ArrayList<>(), context.deserialize(json, GsonUtils.treeListType));
        }
        // Primitives and JSON null give null.
        if (json == null || !json.isJsonObject()) {
            return null;
        }
        final JsonObject object = json.getAsJsonObject();
        final List<BaseProduct> products = object.has("products") ? context.deserialize(object.get("products"), PRODUCT_LIST) : new ArrayList<>();
        // The snake_case key wins when both spellings are present; with neither key, tree is null.
        final JsonElement tree = object.has("category_tree") ? object.get("category_tree") : object.get("categoryTree");
        // A missing tree and a missing "products" member both become empty lists, so an absent key
        // never leaves a null list in the response.
        final List<TreeNode> categoryTree = tree == null ? new ArrayList<>() : context.deserialize(tree, GsonUtils.treeListType);
        return new ProductEndpointResponse(products, categoryTree);
    }
}
