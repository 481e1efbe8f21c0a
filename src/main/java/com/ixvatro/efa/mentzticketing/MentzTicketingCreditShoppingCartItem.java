/*
 * Wraps a credit product as a cart item whose JSON and text forms come from that product instead
 * of a child product. It reuses the inherited quantity and custom-options state. The inherited
 * child product stays null, because construction goes through the protected no-argument
 * constructor.
 */
package com.ixvatro.efa.mentzticketing;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.ixvatro.efa.mentzticketing.data.MentzTicketingParentProduct;

public class MentzTicketingCreditShoppingCartItem extends MentzTicketingShoppingCartItem {

    private final MentzTicketingParentProduct creditProduct;

    public MentzTicketingCreditShoppingCartItem(MentzTicketingParentProduct creditProduct) {
        super();
        this.creditProduct = creditProduct;
    }

    @Override
    public JsonObject toJSON() {
        JsonObject object = new JsonObject();
        // The sku sent is the charge SKU from the credit product info, not the product's own SKU,
        // and unlike the base class no numCredits field is written.
        object.addProperty("sku", creditProduct.getCreditProductInfo().getChargeSKU());
        object.addProperty("brutto_price", creditProduct.getPrice());
        object.addProperty("qty", quantity);
        // The custom_options array is added only when at least one option exists, and its entries
        // follow the HashMap's iteration order, which is not fixed.
        if ( customOptions.size() > 0) {
            JsonArray options = new JsonArray();
            for ( String key : customOptions.keySet()) {
                JsonObject option = new JsonObject();
                option.addProperty("key", key);
                option.addProperty("value", customOptions.get(key));
                options.add(option);
            }
            object.add("custom_options", options);
        }
        return object;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("MentzTicketingCreditShoppingCartItem(sku=");
        sb.append(creditProduct.getSku());
        sb.append(";price=");
        sb.append(creditProduct.getPrice());
        sb.append(";numCreditsToAdd=");
        sb.append(creditProduct.getCreditProductInfo().getNumberOfCreditsToAdd());
        sb.append(";chargeSKU=");
        sb.append(creditProduct.getCreditProductInfo().getChargeSKU());
        // Unlike the base class, the options block is left out entirely when there are no options,
        // rather than written as empty brackets.
        if ( customOptions.size() > 0) {
            sb.append(";customoptions=[");
            for ( String key : customOptions.keySet()) {
                sb.append("{");
                sb.append(key);
                sb.append(",");
                sb.append(customOptions.get(key));
                sb.append("}");
            }
            sb.append("]");
        }
        sb.append(")");
        return sb.toString();
    }
}
