/*
 * A shopping-cart line item: a product identifier, a free-form JSON `fields` object that holds the
 * order inputs (validation date, locations, zones, quantity, origin), string-keyed subproducts,
 * and the price and validation results sent back for it. It converts to and from CartProductDto,
 * recursing into subproducts, and implements Parcelable, where writeToParcel and the Parcel
 * constructor must handle the same fields in the same order. The path, ref and service getters
 * read the `params` map. Cart retention stamps network time with setUpdatedInCartTime and checks
 * it in shouldStayInCart. Equality and hashing use only the guid.
 */
package de.rendavia.mticket.model.cartprice;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.internal.LinkedTreeMap;
import com.google.gson.reflect.TypeToken;

import de.rendavia.mobileservice.cartPrice.dto.CartProductDto;
import de.rendavia.mobileservice.productPresets.dto.ProductPresetsResponseDto;
import de.rendavia.mticket.backend.BackendManager;
import de.rendavia.mticket.common.DefaultJsonUtils;
import de.rendavia.mticket.common.GsonParcelUtils;
import de.rendavia.mticket.common.GsonUtils;
import de.rendavia.mticket.common.ListUtils;
import de.rendavia.mticket.di.product.MainComponentLocator;
import de.rendavia.mticket.gson.adapter.CorrectionMapperKt;
import de.rendavia.mticket.model.location.BaseLocation;
import de.rendavia.mticket.model.price.Correction;
import de.rendavia.mticket.model.price.ValidationError;
import de.rendavia.mticket.model.product.BaseProduct;
import de.rendavia.mticket.model.product.ExternalProductIdentification;
import de.rendavia.mticket.model.product.ProductIdentifier;
import de.rendavia.mticket.model.product.StandardProductIdentification;
import de.rendavia.mticket.model.product.category_tree.CategoryTreeHelper;
import de.rendavia.mticket.model.product.category_tree.app_models.Category;
import de.rendavia.mticket.request.product.ProductEndpointResponse;
import de.rendavia.mticket.sharedprefs.MobileShopPrefKey;
import de.rendavia.mticket.sharedprefs.SharedPrefs;

import java.lang.reflect.Type;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

public class CartProduct implements StandardProductIdentification, ExternalProductIdentification, Parcelable{

    public static final String TAG = "CartProduct";

    /**
     * 5 minutes in milliseconds
     */
    private static final long CART_VALIDATION_EXPIRATION_OFFSET = 300000L;

    private String guid;
    private int product_id;
    /**
     * can be null
     */
    private ProductIdentifier identifier;
    private String ticket_matching_name;
    /**
     * The location, zone, quantity and origin setters write into this object, so it must be
     * non-null before they are called; fromDto and the Parcel constructor can leave it null.
     */
    private JsonObject fields = new JsonObject();
    private JsonObject personalization;
    private Map<String, CartProduct> subproducts;
    private List<ValidationError> errors = new ArrayList<>();
    private List<Correction> corrections = new ArrayList<>();
    private boolean similar_purchase;
    private boolean similar_purchase_confirmed;
    private BigDecimal price;
    private String credit_amount;
    private boolean purchaseableAnonymous;
    private String currency;
    /**
     * -1 means never stamped, and shouldStayInCart then returns false.
     */
    private long lastUpdatedInCart = -1;
    private String ticketName;
    private List<String> categories = new ArrayList<>();
    /**
     * Holds the "path", "ref" and "service" entries that the identification getters read;
     * updateParamsIfEmpty swaps in another map only while this one is empty.
     */
    private HashMap<String, String> params = new HashMap<>();
    private String device_identifier;

    public CartProduct(ProductIdentifier productIdentifier) {
        identifier = productIdentifier;
    }

    public String getGuid() {
        return guid;
    }

    public void setGuid(final String guid) {
        this.guid = guid;
    }

    @Deprecated
    public int getProductId() {
        return product_id;
    }

    @Override
    public ProductIdentifier getProductIdentifier() {
        return identifier;
    }

    public void setProductIdentifier(final ProductIdentifier productIdentifier) {
        this.identifier = productIdentifier;
    }

    public String getTicketMatchingName() {
        return ticket_matching_name;
    }

    @Override
    public String getProductPath() {
        // Returns null when the map has no "path" key; the ref and service getters behave the same
        // way.
        return params.get("path");
    }

    @Override
    public String getProductRef() {
        return params.get("ref");
    }

    @Override
    public String getProductService() {
        return params.get("service");
    }

    public HashMap<String, String> getParams() {
        return params;
    }

    public void setParams(HashMap<String, String> params) {
        this.params = params;
    }

    @Override
    public boolean isExternalProduct() {
        // Needs a non-null identifier, which the no-argument constructor and fromDto may not set.
        return getProductIdentifier().isExternalProduct();
    }

    public JsonObject getFields() {
        return fields;
    }

    public void setFields(final JsonObject fields) {
        this.fields = fields;
    }

    public void setValidationDate(final Calendar validation_date) {
        // "%tF %tT" renders the calendar as year-month-day hours:minutes:seconds in the calendar's
        // own time zone, stored as a plain string property.
        fields.addProperty("validation_date", String.format("%tF %tT", validation_date, validation_date));
    }

    public boolean hasValidationDate() {
        // A JSON null stored under the key still counts as present here, unlike in getOrigin.
        return fields.get("validation_date") != null;
    }

    public BaseLocation getStartLocation() {
        final JsonElement object = fields.get("location");
        // Parses on every call; Gson returns null when the key is absent, so callers get null
        // rather than an exception.
        return GsonUtils.getGson().fromJson(object, BaseLocation.class);
    }

    public void setStartLocation(BaseLocation location) {
        fields.add("location", GsonUtils.getGson().toJsonTree(location));
    }

    public List<BaseLocation> getViaLocations() {
        // The TypeToken supplies the generic list type, which Gson cannot recover from the class
        // alone.
        final Type listType = new TypeToken<ArrayList<BaseLocation>>() {
        }.getType();
        final JsonElement object = fields.get("via");
        return GsonUtils.getGson().fromJson(object, listType);
    }

    public void setViaLocations(List<BaseLocation> location) {
        fields.add("via", GsonUtils.getGson().toJsonTree(location));
    }

    public BaseLocation getDestinationLocation() {
        final JsonElement object = fields.get("destination");
        return GsonUtils.getGson().fromJson(object, BaseLocation.class);
    }

    public void setDestinationLocation(BaseLocation location) {
        fields.add("destination", GsonUtils.getGson().toJsonTree(location));
    }

    /**
     * Builds the list in the order start, destination, then vias, not travel order. Each getter
     * reparses the JSON on each call, so start and destination are deserialized twice and vias up
     * to three times.
     */
    public List<BaseLocation> getAllLocations() {
        List<BaseLocation> list = new ArrayList<>();

        if (getStartLocation() != null) {
            list.add(getStartLocation());
        }

        if (getDestinationLocation() != null) {
            list.add(getDestinationLocation());
        }

        if (getViaLocations() != null && !getViaLocations().isEmpty()) {
            list.addAll(getViaLocations());
        }

        return list;
    }

    public void setZones(List<String> zones) {
        // The list must be non-null: Gson turns null into a JSON null, and getAsJsonArray then
        // throws.
        JsonArray jsonArray = GsonUtils.getGson().toJsonTree(zones).getAsJsonArray();
        fields.add("zones", jsonArray);
    }

    /**
     * Accepts either storage form. For example, "1,2,3" gives [1, 2, 3], but "1, 2" keeps the
     * leading space in " 2". Non-primitive array elements are skipped, and a missing key gives an
     * empty list.
     */
    public List<String> getZones() {
        List<String> zonesList = new ArrayList<>();
        if (fields.get("zones") != null) {
            JsonElement zones = fields.get("zones");

            // comma separated string
            if (zones.isJsonPrimitive()) {
                zonesList.addAll(Arrays.asList(zones.getAsJsonPrimitive().getAsString().split(",")));

            // array of strings
            } else if (zones.isJsonArray()) {
                for (JsonElement zone : zones.getAsJsonArray()) {
                    if (zone.isJsonPrimitive()) {
                        zonesList.add(zone.getAsString());
                    }

                }
            }

        }
        return zonesList;
    }

    public void setQuantity(final int quantity) {
        fields.addProperty("quantity", quantity);
    }

    public void setOrigin(final String origin) {
        fields.addProperty("origin", origin);
    }

    public String getOrigin() {
        // A missing key and a JSON null both fall back to "direct".
        if (fields.get("origin") == null || fields.get("origin").isJsonNull()) {
            return "direct";
        } else {
            return fields.get("origin").getAsString();
        }
    }

    public JsonObject getPersonalization() {
        return personalization;
    }

    public void setPersonalization(final JsonObject personalization) {
        this.personalization = personalization;
    }

    public Map<String, CartProduct> getSubProducts() {
        return subproducts;
    }

    public void setSubProducts(final Map<String, CartProduct> subMap) {
        subproducts = subMap;
    }

    public boolean hasErrors() {
        return !ListUtils.isListEmpty(errors);
    }

    public List<ValidationError> getErrors() {
        return errors;
    }

    public void setErrors(final List<ValidationError> errors) {
        this.errors = errors;
    }

    public boolean hasCorrections() {
        return !ListUtils.isListEmpty(corrections);
    }

    public List<Correction> getCorrections() {
        return corrections;
    }

    public void setCorrections(final List<Correction> corrections) {
        this.corrections = corrections;
    }


    public boolean getSimilarPurchase() {
        return similar_purchase;
    }

    public void setSimilarPurchase(final boolean similar_purchase) {
        this.similar_purchase = similar_purchase;
    }

    public boolean getHasSimilarPurchaseConfirmed() {
        return similar_purchase_confirmed;
    }

    public void setHasSimilarPurchaseConfirmed(final boolean similar_purchase_confirmed) {
        this.similar_purchase_confirmed = similar_purchase_confirmed;
    }

    public BigDecimal getPrice() {
        return price;
    }

    public void setPrice(final BigDecimal price) {
        this.price = price;
    }

    public String getCurrency() {
        return currency;
    }

    public boolean hasCreditAmount() {
        // Checks only for null, so an empty string still counts as a credit amount.
        return credit_amount != null;
    }

    public String getCreditAmount() {
        return credit_amount;
    }

    public void setCreditAmount(final String amount) {
        credit_amount = amount;
    }

    public boolean isAnonPurchaseable() {
        return purchaseableAnonymous;
    }

    public void setPurchaseableAnonymous(final boolean purchaseableAnonymous) {
        this.purchaseableAnonymous = purchaseableAnonymous;
    }

    public String getDeviceIdentifier() {
        return device_identifier;
    }

    public void setDeviceIdentifier(final String device_identifier) {
        this.device_identifier = device_identifier;
    }

    public boolean isTicketSecureProviderRequired() {
        // A non-empty device identifier is what marks the product as needing the secure provider.
        return device_identifier != null && !device_identifier.isEmpty();
    }

    /**
     * Copies the Gson trees into kotlinx JSON objects by printing them to a string and parsing
     * that again. A null personalization becomes an empty object, and subproducts are converted
     * recursively. The identifier, fields, errors and corrections must be non-null. Neither
     * direction of the DTO mapping handles ticket_matching_name, ticketName, categories, params or
     * lastUpdatedInCart.
     */
    public CartProductDto toDto() {
        return new CartProductDto(
                guid,
                getProductIdentifier().toDto(),
                DefaultJsonUtils.stringToKotlinJsonObject(fields.toString()),
                personalization != null
                        ? DefaultJsonUtils.stringToKotlinJsonObject(personalization.toString())
                        : new kotlinx.serialization.json.JsonObject(new HashMap<>()),
                subproducts != null
                        ? subproducts.entrySet().stream()
                        .collect(Collectors.toMap(Map.Entry::getKey, entry -> entry.getValue().toDto()))
                        : Collections.emptyMap(),
                this.errors.stream().map(ValidationError::toDto).collect(Collectors.toList()),
                this.corrections.stream().map(CorrectionMapperKt::toDto).collect(Collectors.toList()),
                this.similar_purchase,
                this.similar_purchase_confirmed,
                price,
                credit_amount,
                purchaseableAnonymous,
                this.currency,
                device_identifier
        );
    }

    /**
     * Reverses toDto. Missing Boolean flags default to false, missing error and correction lists
     * become empty lists, but missing fields, personalization and subproducts stay null.
     * lastUpdatedInCart remains -1 and params stays empty.
     */
    public static CartProduct fromDto(final CartProductDto dto) {
        CartProduct cartProduct = new CartProduct();

        cartProduct.guid = dto.getGuid();
        cartProduct.setProductIdentifier(dto.getIdentifier() != null ? ProductIdentifier.fromDto(dto.getIdentifier()) : null);
        cartProduct.fields = dto.getFields() != null
                ? GsonUtils.getGson().fromJson(dto.getFields().toString(), JsonObject.class)
                : null;
        cartProduct.personalization = dto.getPersonalization() != null
                ? GsonUtils.getGson().fromJson(dto.getPersonalization().toString(), JsonObject.class)
                : null;
        cartProduct.subproducts = dto.getSubproducts() != null
                ? dto.getSubproducts().entrySet().stream()
                .collect(Collectors.toMap(Map.Entry::getKey, entry -> fromDto(entry.getValue())))
                : null;
        cartProduct.errors = ListUtils.safe(dto.getErrors()).stream()
                .map(ValidationError::fromDto)
                .collect(Collectors.toList());
        cartProduct.corrections = ListUtils.safe(dto.getCorrections()).stream()
                .map(CorrectionMapperKt::toModel)
                .collect(Collectors.toList());
        cartProduct.similar_purchase = dto.getSimilarPurchase() != null
                ? dto.getSimilarPurchase()
                : false;
        cartProduct.similar_purchase_confirmed = dto.getSimilarPurchaseConfirmed() != null
                ? dto.getSimilarPurchaseConfirmed()
                : false;
        cartProduct.price = dto.getPrice();
        cartProduct.credit_amount = dto.getCreditAmount();
        cartProduct.purchaseableAnonymous = dto.getPurchaseableAnonymous() != null
                ? dto.getPurchaseableAnonymous()
                : false;
        cartProduct.currency = dto.getCurrency();
        cartProduct.device_identifier = dto.getDeviceIdentifier();

        return cartProduct;
    }

    /**
     * Hashes only the guid, to match equals. A null guid gives 31, and otherwise 31 plus the
     * guid's hash.
     */
    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + ((guid == null) ? 0 : guid.hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        CartProduct other = (CartProduct) obj;
        if (guid == null) {
            if (other.guid != null)
                return false;
        } else if (!guid.equals(other.guid))
            return false;
        return true;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(final Parcel dest, final int flags) {
        // Each write here has a matching read at the same position in the Parcel constructor
        // below, so adding or moving a field means changing both.
        dest.writeString(guid);
        dest.writeParcelable(identifier, flags);
        dest.writeString(ticket_matching_name);
        GsonParcelUtils.writeToParcel(fields, dest);
        GsonParcelUtils.writeToParcel(personalization, dest);
        dest.writeMap(subproducts);
        // The flag byte lets a null list come back as null instead of an empty list.
        if (errors == null) {
            dest.writeByte((byte) 0x00);
        } else {
            dest.writeByte((byte) 0x01);
            dest.writeList(errors);
        }
        if (corrections == null) {
            dest.writeByte((byte) 0x00);
        } else {
            dest.writeByte((byte) 0x01);
            dest.writeList(corrections);
        }
        // BigDecimal has no dedicated Parcel method, so writeValue stores it as a Serializable.
        dest.writeValue(price);
        dest.writeByte(similar_purchase ? (byte) 1 : 0);
        dest.writeByte(similar_purchase_confirmed ? (byte) 1 : 0);
        dest.writeString(credit_amount);
        dest.writeByte(purchaseableAnonymous ? (byte) 1 : 0);
        dest.writeString(currency);
        dest.writeLong(lastUpdatedInCart);
        dest.writeList(categories);
        dest.writeString(ticketName);
        dest.writeMap(params);
        dest.writeString(device_identifier);
    }

    @Override
    public String toString() {
        return "CartProduct{" +
                "guid='" + guid + '\'' +
                ", identifier= " + (identifier == null ? "null" : identifier.getSerializedJsonString())
                + ", fields=" + fields +
                ", personalization=" + personalization +
                ", subproducts=" + subproducts +
                ", errors=" + errors +
                ", corrections=" + corrections +
                ", similar_purchase=" + similar_purchase +
                ", similar_purchase_confirmed=" + similar_purchase_confirmed +
                ", price=" + price +
                ", credit_amount='" + credit_amount + '\'' +
                ", purchaseableAnonymous=" + purchaseableAnonymous +
                ", currency=" + currency +
                ", params=" + params +
                ", device_identifier=" + device_identifier +
                '}';
    }

    /**
     * Reads in the exact order writeToParcel wrote.
     */
    protected CartProduct(Parcel in) {
        this.guid = in.readString();
        this.identifier = in.readParcelable(ProductIdentifier.class.getClassLoader());
        this.ticket_matching_name = in.readString();
        this.fields = GsonUtils.asObjectOrNull(GsonParcelUtils.readFromParcel(in));
        this.personalization = GsonUtils.asObjectOrNull(GsonParcelUtils.readFromParcel(in));
        // subproducts is always given a new map here, even when the writer held none.
        this.subproducts = new LinkedTreeMap<String, CartProduct>();
        in.readMap(this.subproducts, LinkedTreeMap.class.getClassLoader());
        // Flag 1 means a list follows; any other value restores null, matching the null branch of
        // the writer.
        if (in.readByte() == 0x01) {
            errors = new ArrayList<ValidationError>();
            in.readList(errors, ValidationError.class.getClassLoader());
        } else {
            errors = null;
        }
        if (in.readByte() == 0x01) {
            corrections = new ArrayList<Correction>();
            in.readList(corrections, Correction.class.getClassLoader());
        } else {
            corrections = null;
        }
        this.price = (BigDecimal) in.readValue(BigDecimal.class.getClassLoader());
        this.similar_purchase = in.readByte() != 0;
        this.similar_purchase_confirmed = in.readByte() != 0;
        this.credit_amount = in.readString();
        this.purchaseableAnonymous = in.readByte() != 0;
        this.currency = in.readString();
        this.lastUpdatedInCart = in.readLong();
        this.categories = in.readArrayList(ArrayList.class.getClassLoader());
        this.ticketName = in.readString();
        this.params = new HashMap<>();
        in.readMap(this.params, HashMap.class.getClassLoader());
        this.device_identifier = in.readString();
    }

    public CartProduct() {
    }

    /**
     * Stores the network time at which this CartProduct was updated in the cart.
     */
    public void setUpdatedInCartTime(Context context) {
        // Uses network time rather than the device clock, so changing the clock on the phone does
        // not shift the stamp.
        lastUpdatedInCart = MainComponentLocator.getMainComponent(context).getNetworkTimeUtils().getNetworkTime();
    }

    /**
     * check if this CartProduct should stay in cart based on the time the product was updated
     * (from 5 min before the update until the backend's delete offset after it)
     */
    public boolean shouldStayInCart(Context context) {
        // The product stays only inside the window from 5 minutes before the stamp to the
        // backend's delete offset after it. Example: with a stamp of 1,000,000 ms and an offset of
        // 600,000, 650,000 gives false (before 700,000), 800,000 gives true, and 1,700,000 gives
        // false.
        long currentTime = MainComponentLocator.getMainComponent(context).getNetworkTimeUtils().getNetworkTime();
        if (lastUpdatedInCart == -1) {
            return false;
        } else {
            long updateTimeMinusBackendOffset = (lastUpdatedInCart - CART_VALIDATION_EXPIRATION_OFFSET);
            if (updateTimeMinusBackendOffset > currentTime) {
                return false;
            } else {
                return currentTime <= lastUpdatedInCart + BackendManager.getActiveBackend().getCartProductDeleteOffset();
            }
        }
    }

    public long getLastUpdatedInCart() {
        return lastUpdatedInCart;
    }

    public String getTicketName() {
        return ticketName;
    }

    public List<String> getCategories() {
        return categories;
    }

    public void setCurrency(String currency) {
        this.currency = currency;
    }

    /**
     * Copies the product's names and replaces the category list with the names of the categories
     * that contain this product. The names come from the category tree cached in shared
     * preferences, which is "{}" when nothing is stored.
     */
    public void setNameAndCategory(Context context, BaseProduct baseProduct) {
        if (baseProduct == null)
            return;

        ticketName = baseProduct.getTicketName();
        ticket_matching_name = baseProduct.getTicketMatchingName();
        if (categories == null)
            categories = new ArrayList<>();
        categories.clear();
        String json = SharedPrefs.readString(context, MobileShopPrefKey.CATEGORIES_TREE, "{}");
        ProductEndpointResponse productResp = GsonUtils.getGson().fromJson(json, ProductEndpointResponse.class);
        for (Category category : CategoryTreeHelper.getCategoriesOfProduct(productResp.getCategoryTree(), baseProduct)) {
            categories.add(category.getName());
        }
    }

    public void updateParamsIfEmpty(HashMap<String, String> baseProductParams) {
        // Assigns the caller's map by reference, so later changes through either side affect both.
        if (params.isEmpty()) {
            params = baseProductParams;
        }
    }

    /**
     * Builds a bare preset: identifiers only, with no guid, fields or price.
     */
    public static CartProduct fromProductPresetResponseDto(ProductPresetsResponseDto productPresetsResponseDto) {
        CartProduct cartProduct = new CartProduct();
        cartProduct.setProductIdentifier(ProductIdentifier.fromDto(productPresetsResponseDto.getIdentifier()));
        // Each subproduct becomes an identifier-only CartProduct under the same key; the DTO's
        // subproduct map must be non-null.
        cartProduct.subproducts = productPresetsResponseDto.getSubproducts().entrySet().stream()
                .collect(Collectors.toMap(Map.Entry::getKey, entry ->
                        new CartProduct(ProductIdentifier.fromDto(entry.getValue().getIdentifier()))
                ));

        return cartProduct;
    }

    /**
     * Android uses this to rebuild instances via the Parcel constructor.
     */
    public static final Creator<CartProduct> CREATOR = new Creator<CartProduct>() {
        @Override
        public CartProduct createFromParcel(Parcel in) {
            return new CartProduct(in);
        }

        @Override
        public CartProduct[] newArray(int size) {
            return new CartProduct[size];
        }
    };
}
