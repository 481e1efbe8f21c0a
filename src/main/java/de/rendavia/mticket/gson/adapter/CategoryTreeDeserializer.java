package de.rendavia.mticket.gson.adapter;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;

import de.rendavia.mticket.model.product.category_tree.TreeNode;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

/**
 * The catalogue tree: a JSON array of nodes.
 */
public class CategoryTreeDeserializer implements JsonDeserializer<List<TreeNode>> {

    @Override
    public List<TreeNode> deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) {
        final List<TreeNode> nodes = new ArrayList<>();
        if (json != null && json.isJsonArray()) {
            for (JsonElement element : json.getAsJsonArray()) {
                nodes.add(TreeNodeDeserializer.read(element.getAsJsonObject(), context));
            }
        }
        return nodes;
    }
}
