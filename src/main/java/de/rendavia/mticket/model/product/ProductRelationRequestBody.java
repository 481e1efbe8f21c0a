/*
 * Request body that Gson serializes, with the external product identifier under the key "params"
 * and the layout blocks, as a raw JSON object, under "layout_blocks". toString returns this JSON
 * through the shared Gson instance.
 */
package de.rendavia.mticket.model.product;

import com.google.gson.JsonObject;
import com.google.gson.annotations.SerializedName;

import de.rendavia.mticket.common.GsonUtils;

public class ProductRelationRequestBody {

    /**
     * The annotation sets the JSON key, so renaming the Java field does not change the request.
     */
    @SerializedName("params")
    private ExternalProductIdentifier identifier;

    @SerializedName("layout_blocks")
    private JsonObject layoutBlocks;

    public ProductRelationRequestBody() {
        // Empty Constructor for Gson
    }

    public ProductRelationRequestBody(ExternalProductIdentifier identifier) {
        this.identifier = identifier;
    }

    public void setIdentifier(ExternalProductIdentifier identifier) {
        this.identifier = identifier;
    }

    public void setLayoutBlocks(JsonObject layoutBlocks) {
        this.layoutBlocks = layoutBlocks;
    }

    @Override
    public String toString() {
        // Output follows the shared Gson configuration, so the JSON shape depends on its settings.
        return GsonUtils.getGson().toJson(this);
    }

}
