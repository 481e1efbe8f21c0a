/*
 * Builds the product catalogue tree from JSON nodes. read turns an object with "items" into a
 * CategoryTreeNode, whose children it reads by calling itself again, and turns any other object
 * into a ProductTreeNode. Category fields are taken by hand through string and resource, while
 * product identifiers go through the context.
 */
package de.rendavia.mticket.gson.adapter;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import de.rendavia.mticket.model.product.ProductIdentifier;
import de.rendavia.mticket.model.product.category_tree.CategoryTreeNode;
import de.rendavia.mticket.model.product.category_tree.ProductTreeNode;
import de.rendavia.mticket.model.product.category_tree.TreeNode;
import de.rendavia.mticket.model.product.category_tree.app_models.Category;
import de.rendavia.mticket.model.product.category_tree.app_models.CategoryIdentifier;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

/**
 * A node with "items" is a category (category_identifier, category_name, category_description,
 * resource_identifier), every other one a product (product_identifier).
 */
public class TreeNodeDeserializer implements JsonDeserializer<TreeNode> {

    @Override
    public TreeNode deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) {
        // Non-objects give null; objects go to read, which is also the method used for every child
        // node.
        return json == null || !json.isJsonObject() ? null : read(json.getAsJsonObject(), context);
    }

    static TreeNode read(JsonObject object, JsonDeserializationContext context) {
        if (!object.has("items")) {
            // The identifier is read by whatever Gson has for ProductIdentifier. A missing
            // "product_identifier" gives a null element, which the context turns into a null
            // identifier.
            return new ProductTreeNode(context.<ProductIdentifier>deserialize(object.get("product_identifier"), ProductIdentifier.class));
        }
        // A missing "category_identifier" leaves identifier null, and string then gives null for
        // both its id and its type.
        final JsonObject identifier = object.getAsJsonObject("category_identifier");
        final Category category = new Category(
                new CategoryIdentifier(string(identifier, "id"), string(identifier, "type")),
                string(object, "category_name"),
                string(object, "category_description"),
                resource(object));
        final List<TreeNode> items = new ArrayList<>();
        // Each item must be an object. An empty array gives a category without children, and each
        // level of nesting adds one call of read to the stack.
        for (JsonElement item : object.getAsJsonArray("items")) {
            items.add(read(item.getAsJsonObject(), context));
        }
        return new CategoryTreeNode(category, items);
    }

    private static String resource(JsonObject object) {
        final JsonElement resource = object.get("resource_identifier");
        if (resource == null || resource.isJsonNull()) {
            return null;
        }
        // An object such as {"identifier": "x"} gives "x", and a plain string "x" gives "x" as
        // well.
        return resource.isJsonObject() ? string(resource.getAsJsonObject(), "identifier") : resource.getAsString();
    }

    private static String string(JsonObject object, String key) {
        // Missing or JSON null members give null, and so does a null object.
        return object != null && object.has(key) && !object.get(key).isJsonNull() ? object.get(key).getAsString() : null;
    }
}
