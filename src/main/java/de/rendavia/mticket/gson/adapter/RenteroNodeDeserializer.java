package de.rendavia.mticket.gson.adapter;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import de.rendavia.mticket.model.product.category_tree.rentero_models.RenteroNode;

import java.lang.reflect.Type;

/**
 * A node with "items" is a category, every other one a product (as the server's tree has it).
 */
public class RenteroNodeDeserializer implements JsonDeserializer<RenteroNode> {

    @Override
    public RenteroNode deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) {
        if (json == null || !json.isJsonObject()) {
            return null;
        }
        final JsonObject object = json.getAsJsonObject();
        return new RenteroNode(object.has("items"), object);
    }
}
