package de.rendavia.mticket.model.product.category_tree.rentero_models;

import com.google.gson.JsonObject;

/**
 * A node of the catalogue tree as the server sends it, before it becomes a category or product
 * node.
 */
public class RenteroNode {
    private final boolean category;
    private final JsonObject content;

    public RenteroNode(boolean category, JsonObject content) {
        this.category = category;
        this.content = content;
    }

    public boolean isCategory() {
        return category;
    }

    public JsonObject getContent() {
        return content;
    }
}
