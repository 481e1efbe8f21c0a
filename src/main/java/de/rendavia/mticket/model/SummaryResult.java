/*
 * Holds a product name and an ordered set of label/value pairs that summarize a stored favorite.
 * fromBaseFavorite reads the favorite's JSON summary with Gson. If that mapping fails with a
 * syntax error, it falls back to an older layout in which product_values is an array of small
 * objects. The same data travels between Android components as a Parcelable, and two methods
 * format it as text, with or without the name.
 */
package de.rendavia.mticket.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonSyntaxException;

import de.rendavia.mticket.common.GsonUtils;
import de.rendavia.mticket.common.LogCat;
import de.rendavia.mticket.model.product.BaseFavorite;

import java.util.LinkedHashMap;
import java.util.Map;

public class SummaryResult implements Parcelable {
    private static final String TAG = "SummaryResult";

    private String product_name; // nullable
    private Map<String, String> product_values;

    /**
     * No-argument constructor that Gson can use when fromBaseFavorite maps JSON onto the fields.
     */
    SummaryResult() {

    }

    public SummaryResult(String product_name, Map<String, String> product_values) {
        this.product_name = product_name;
        this.product_values = product_values;
    }

    public void setProductName(String product_name) {
        this.product_name = product_name;
    }

    public String getProductName() {
        return product_name;
    }

    public Map<String, String> getValues() {
        return product_values;
    }

    @Override
    public String toString() {
        StringBuilder stringBuilder = new StringBuilder();
        for (Map.Entry<String, String> sum : getValues().entrySet()) {
            stringBuilder.append(sum.getKey()).append(": ").append(sum.getValue()).append("\n");
        }
        return stringBuilder.toString();
    }

    /**
     * Starts with the product name and appends ", key: value" for each entry, e.g. "Day pass,
     * zone: A, fare: adult"; a null name is appended as the text "null".
     */
    public String getSummaryString() {
        StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append(getProductName());

        for (Map.Entry<String, String> sum : getValues().entrySet()) {
            stringBuilder.append(", ");
            stringBuilder.append(sum.getKey()).append(": ").append(sum.getValue());
        }
        return stringBuilder.toString();
    }

    /**
     * A JsonSyntaxException from the Gson mapping, for example when product_values is an array
     * instead of an object, switches to the older-layout parser. Any other exception is logged and
     * null is returned. A null summary string makes Gson return null.
     */
    public static SummaryResult fromBaseFavorite(BaseFavorite baseFavorite) {
        SummaryResult summaryResult = null;

        try {
            final Gson gson = GsonUtils.getGson();
            summaryResult = gson.fromJson(baseFavorite.getFavoriteJsonFieldSummary(), SummaryResult.class);
        } catch (JsonSyntaxException e) {
            return tryParseOldFormat(baseFavorite.getFavoriteJsonFieldSummary());
        } catch (Exception e) {
            LogCat.stackTrace(TAG, e);
        }

        return summaryResult;
    }
    
    /**
     * Expects {"product_name":..., "product_values":[{"zone":"A"},{"fare":"adult"}]} and merges
     * every key of every array element, in order, into one LinkedHashMap. A key repeated in a
     * later element overwrites the earlier value.
     */
    private static SummaryResult tryParseOldFormat(String jsonString) {
        try {
            final JsonParser parser = new JsonParser();
            final JsonElement elements = parser.parse(jsonString);
            final JsonObject mainObject = elements.getAsJsonObject();
            final Map<String, String> product_values = new LinkedHashMap<>();
            final JsonArray sumArray = mainObject.get("product_values").getAsJsonArray();
            for (int i = 0; i < sumArray.size(); i++) {
                final JsonObject element = sumArray.get(i).getAsJsonObject();
                for (Map.Entry<String, JsonElement> summary : element.entrySet()) {
                    product_values.put(summary.getKey(), summary.getValue().getAsString());
                }
            }
    
            String product_name = null;
            final JsonElement productNameJson = mainObject.get("product_name");
            // product_name may be absent or JSON null, which leaves the name null instead of
            // failing on getAsString.
            if(!GsonUtils.isNull(productNameJson)){
                product_name = productNameJson.getAsString();
            }
            
            return new SummaryResult(product_name, product_values);
    
        } catch (UnsupportedOperationException | IllegalStateException | JsonSyntaxException e) {
            LogCat.stackTrace(TAG, e);
        }
        
        return null;
    }
    
    
    /**
     * The map is a LinkedHashMap so the entries keep the order in which readMap yields them, which
     * matches the order writeToParcel iterated when writing.
     */
    SummaryResult(Parcel source) {
        product_name = source.readString();
        product_values = new LinkedHashMap<>();
        source.readMap(product_values, this.getClass().getClassLoader());
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(product_name);
        dest.writeMap(product_values);
    }

    public static final Creator<SummaryResult> CREATOR = new Creator<SummaryResult>() {
        @Override
        public SummaryResult createFromParcel(Parcel source) {
            return new SummaryResult(source);
        }

        @Override
        public SummaryResult[] newArray(int size) {
            return new SummaryResult[size];
        }
    };
}
