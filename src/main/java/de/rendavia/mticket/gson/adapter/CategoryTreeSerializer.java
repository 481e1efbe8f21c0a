package de.rendavia.mticket.gson.adapter;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import de.rendavia.mticket.model.product.category_tree.CategoryTreeNode;
import de.rendavia.mticket.model.product.category_tree.ProductTreeNode;
import de.rendavia.mticket.model.product.category_tree.TreeNode;
import de.rendavia.mticket.model.product.category_tree.app_models.Category;

import java.lang.reflect.Type;
import java.util.List;

/**
 * Writes the catalogue tree in the form {@link CategoryTreeDeserializer} reads.
 */
public class CategoryTreeSerializer implements JsonSerializer<List<TreeNode>> {

    @Override
    public JsonElement serialize(List<TreeNode> src, Type typeOfSrc, JsonSerializationContext context) {
        final JsonArray array = new JsonArray();
        for (TreeNode node : src) {
            array.add(write(node, context));
        }
        return array;
    }

    private JsonElement write(TreeNode node, JsonSerializationContext context) {
        final JsonObject object = new JsonObject();
        if (node instanceof ProductTreeNode) {
            object.add("product_identifier", context.serialize(((ProductTreeNode) node).getProductIdentifier()));
            return object;
        }
        final CategoryTreeNode categoryNode = (CategoryTreeNode) node;
        final Category category = categoryNode.getCategory();
        final JsonObject identifier = new JsonObject();
        identifier.addProperty("id", category.getIdentifier().getId());
        identifier.addProperty("type", category.getIdentifier().getType());
        object.addProperty("type", "category");
        object.add("category_identifier", identifier);
        object.addProperty("category_name", category.getName());
        object.addProperty("category_description", category.getDescription());
        object.addProperty("resource_identifier", category.getResourceIdentifier());
        object.add("items", serialize(categoryNode.getItems(), null, context));
        return object;
    }
}
