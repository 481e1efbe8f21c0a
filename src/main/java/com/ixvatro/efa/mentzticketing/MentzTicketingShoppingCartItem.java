/*
 * Represents one cart line for a child product, with a quantity that starts at 1 and a map of
 * custom option values. It turns these into a JSON object and a text form. Price, SKU and name are
 * all read from the child product.
 */
package com.ixvatro.efa.mentzticketing;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.ixvatro.efa.mentzticketing.data.MentzTicketingChildProduct;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

public class MentzTicketingShoppingCartItem implements Serializable{

    private final MentzTicketingChildProduct childProduct;
    protected int quantity = 1;
    /**
     * Keyed by option name; any null or empty value marks the item as not ready to purchase. It is
     * shared with subclasses and returned directly by getCustomOptions, so callers can change it
     * in place.
     */
    protected final HashMap<String,String> customOptions = new HashMap<String,String>();

    /**
     * Leaves childProduct null for subclasses that supply their own product data and override
     * toJSON and toString.
     */
    protected MentzTicketingShoppingCartItem() {
        this.childProduct=null;
    }

    public MentzTicketingShoppingCartItem(MentzTicketingChildProduct childProduct) {
        this.childProduct=childProduct;
    }

    public void addCustomOption(String key, String value) {
        customOptions.put(key,value);
    }

    public void removeCustomOption(String key) {
        customOptions.remove(key);
    }

    /**
     * Returns true when there are no options at all, and false as soon as any one value is null or
     * empty.
     */
    public boolean isReadyToPurchase() {
        for ( Map.Entry<String,String> option : customOptions.entrySet()) {
            if ( option.getValue() == null || option.getValue().length()==0)
                return false;
        }
        return true;
    }


    public float getPrice() {
        return childProduct.getPrice();
    }

    public int getQuantity() {
        return quantity;
    }

    /**
     * The value is stored as given, with no range check.
     */
    public void setQuantity(int quantity) {
        this.quantity = quantity;
    }

    public String getSku() {
        return childProduct.getSku();
    }
    public String getName() {
        return childProduct.getName();
    }


    public JsonObject toJSON() {
        JsonObject object = new JsonObject();
        object.addProperty("sku", childProduct.getSku());
        object.addProperty("brutto_price", childProduct.getPrice());
        object.addProperty("qty", quantity);
        // numCredits is written only when it is above 0. For example, quantity 2 with one option
        // a=b and no credits gives sku, brutto_price, "qty":2 and
        // "custom_options":[{"key":"a","value":"b"}].
        if ( childProduct.getNumCredits() > 0 ) {
            object.addProperty("numCredits", childProduct.getNumCredits());
        }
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

    public MentzTicketingChildProduct getChildProduct() {
        return childProduct;
    }

    public HashMap<String, String> getCustomOptions() {
        return customOptions;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("MentzTicketingShoppingCartItem(sku=");
        sb.append(childProduct.getSku());
        sb.append(";price=");
        sb.append(childProduct.getPrice());
        sb.append(";numCredits=");
        sb.append(childProduct.getNumCredits());
        // The options brackets are always written, giving customoptions=[] when the map is empty.
        sb.append(";customoptions=[");
        for ( String key : customOptions.keySet()) {
            sb.append("{");
            sb.append(key);
            sb.append(",");
            sb.append(customOptions.get(key));
            sb.append("}");
        }
        sb.append("])");
        return sb.toString();
    }
}
