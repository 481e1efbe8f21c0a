/*
 * Collects everything one purchase request sends: a transaction key, a total price, cart products
 * keyed by GUID, three string maps for payment, customer-consent and customer fields, and a
 * voucher list. Products and vouchers come from a Cart, while the string maps are filled from
 * layout fields and their entered values through addLayoutFieldsAndValues or the set methods. The
 * body is passed between Android components as a Parcelable and finally converted to a
 * BuyRequestDto for the service call. The buy start time is kept only in memory, because neither
 * the parcel nor the DTO includes it.
 */
package de.rendavia.mticket.model.buy;

import android.content.Context;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import de.rendavia.mobileservice.buy.dto.BuyRequestDto;
import de.rendavia.mticket.common.ListUtils;
import de.rendavia.mticket.common.LogCat;
import de.rendavia.mticket.model.cartprice.Cart;
import de.rendavia.mticket.model.cartprice.CartProduct;
import de.rendavia.mticket.model.cartprice.Voucher;
import de.rendavia.mticket.model.location.BaseLocation;
import de.rendavia.mticket.model.product.BaseLayoutField;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

public class BuyRequestBody implements Parcelable {

    public static final String TAG = "BuyRequestBody";

    private String transaction_key;
    private BigDecimal total_price;
    /**
     * Keyed by product GUID, so adding a product whose GUID is already present replaces the
     * earlier entry instead of adding a second one.
     */
    private Map<String, CartProduct> products = new HashMap<>();
    private Map<String, String> payment_method = new HashMap<>();
    private Map<String, String> customer_consent = new HashMap<>();
    private Map<String, String> customer = new HashMap<>();
    private List<Voucher> vouchers = new ArrayList<>();

    private long mBuyStarted; // time when the buy-action was started, in millis

    public BuyRequestBody() {
        // Default constructor
    }
    
    /**
     * Reads in the same order writeToParcel writes. Every map and list is recreated first, so they
     * are non-null after unparcelling. mBuyStarted is not in the parcel and stays 0 on a recreated
     * instance.
     */
    public BuyRequestBody(final Parcel in){
        transaction_key = in.readString();
        total_price = (BigDecimal) in.readSerializable();
        products = new HashMap<>();
        in.readMap(products, CartProduct.class.getClassLoader());
        payment_method = new HashMap<>();
        in.readMap(payment_method, String.class.getClassLoader());
        customer_consent = new HashMap<>();
        in.readMap(customer_consent, String.class.getClassLoader());
        customer = new HashMap<>();
        in.readMap(customer, String.class.getClassLoader());
        vouchers = new ArrayList<>();
        in.readList(vouchers, Voucher.class.getClassLoader());
    }

    public static final Parcelable.Creator<BuyRequestBody> CREATOR = new Creator<BuyRequestBody>() {
        
        @Override
        public BuyRequestBody createFromParcel(Parcel source) {
            return new BuyRequestBody(source);
        }
        
        @Override
        public BuyRequestBody[] newArray(int size) {
            return new BuyRequestBody[size];
        }
    };
    

    public BuyRequestBody(Cart cart) {
        fillWithCart(cart);
    }

    /**
     * A null cart leaves the body unchanged. Products are copied into this body's map, but the
     * voucher field takes the cart's own list object.
     */
    public void fillWithCart(Cart cart) {
        if(cart != null) {
            setProducts(cart.getProducts());
            setVouchers(cart.getVouchers());
        }
    }

    public boolean hasTransactionKey() {
        // TextUtils.isGraphic requires at least one non-whitespace printable character, so "" and
        // "   " both count as no key.
        return transaction_key != null && TextUtils.isGraphic(transaction_key);
    }

    public String getTransactionKey() {
        return transaction_key;
    }

    public void setTransactionKey(String transaction_key) {
        this.transaction_key = transaction_key;
    }

    public BigDecimal getTotalPrice() {
        return total_price;
    }

    public void setTotalPrice(BigDecimal mTotalPrice) {
        this.total_price = mTotalPrice;
    }

    public void addProduct(CartProduct cartProduct) {
        products.put(cartProduct.getGuid(), cartProduct);
    }

    /**
     * Clears existing products before copying, so this replaces rather than merges; productList
     * must not be null.
     */
    public void setProducts(List<CartProduct> productList) {
        products.clear();
        for (CartProduct product : productList) {
            products.put(product.getGuid(), product);
        }
    }

    /**
     * The index refers to a fresh copy of the map values in HashMap iteration order, so it is only
     * meaningful against a getProductList result taken while the map was unchanged.
     */
    public CartProduct getProduct(int index) {
        return getProductList().get(index);
    }

    public Map<String, CartProduct> getProducts() {
        return products;
    }

    public List<CartProduct> getProductList() {
        return new ArrayList<>(products.values());
    }

    /**
     * Resolves the index the same way as getProduct, then removes by that product's GUID.
     */
    public void deleteProduct(int index) {
        products.remove(getProductList().get(index).getGuid());
    }

    /**
     * @param key string key for a payment field
     * @param value String value for a payment field
     */
    public void setPaymentStringValue(String key, String value) {
        // Recreates the map if it is absent before storing the entry.
        if (payment_method == null) {
            payment_method = new HashMap<>();
        }
        payment_method.put(key, value);
    }

    /**
     * Merges into the existing payment fields; equal keys are overwritten and a null map is
     * ignored.
     */
    public void setPaymentFields(Map<String, String> paymentFields) {
        if (paymentFields != null) {
            payment_method.putAll(paymentFields);
        }
    }

    public Boolean hasPaymentFields() {
        return payment_method.size() > 0;
    }

    public Map<String, String> getPaymentFields() {
        return payment_method;
    }

    /**
     *
     * @return the done_url from payment_method as Uri, or null if there is none
     */
    public Uri getPaymentDoneUri(){
        // Reads the "done_url" entry that a layout field or setPaymentStringValue may have placed
        // in the payment map.
        final String doneUrl = payment_method.get("done_url");
        return doneUrl != null ? Uri.parse(doneUrl) : null;
    }

    public void setCustomerConsentFields(Map<String, String> customerConsentFields) {
        if (customerConsentFields != null) {
            customer_consent.putAll(customerConsentFields);
        }
    }

    public boolean hasCustomerConsentFields() {
        return customer_consent.size() > 0;
    }

    public Map<String, String> getCustomerConsentFields() {
        return customer_consent;
    }

    public void setCustomerFields(Map<String, String> customerFields) {
        if (customerFields != null) {
            customer.putAll(customerFields);
        }
    }

    public boolean hasCustomerFields() {
        return customer.size() > 0;
    }

    public Map<String, String> getCustomerFields() {
        return customer;
    }

    public boolean hasVouchers(){
        return !ListUtils.isListEmpty(vouchers);
    }

    public List<Voucher> getVouchers(){
        return vouchers;
    }

    public void setVouchers(List<Voucher> vouchers) {
        this.vouchers = vouchers;
    }

    /**
     * Adds a list of fields and values to the buy request
     *
     * @param fields list of fields, containing name and request_block
     * @param values list of values, matching field/value
     */
    public void addLayoutFieldsAndValues(List<BaseLayoutField> fields, List<String> values) {
        // Both lists are matched by position, so they must be non-null and of equal length;
        // otherwise nothing is added.
        if (fields == null || values == null) {
            throw new IllegalArgumentException("fields or values are null");
        }

        if (fields.size() != values.size()) {
            throw new IllegalArgumentException("fields (size=" + fields.size() + ") and values (size="
                    + values.size() + ") have a different size");
        }

        // Routes each value by its field's request block. For example, fields (iban,
        // payment_method) and (email, customer) with values ["X", "Y"] give payment_method
        // {iban=X} and customer {email=Y}. A field with any other block is logged and skipped, and
        // a repeated name overwrites the earlier value.
        for (int i = 0; i < fields.size(); i++) {
            BaseLayoutField field = fields.get(i);
            if ("payment_method".equals(field.getRequestBlock())) {
                payment_method.put(field.getName(), values.get(i));
            } else if ("customer_consent".equals(field.getRequestBlock())) {
                customer_consent.put(field.getName(), values.get(i));
            } else if ("customer".equals(field.getRequestBlock())) {
                customer.put(field.getName(), values.get(i));
            } else {
                LogCat.w(TAG, "addLayoutFieldsAndValues: field name=" + field.getName() + " request_block" + field.getRequestBlock() + " could not be added");
            }
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Write order must stay identical to the Parcel constructor's read order.
        dest.writeString(transaction_key);
        dest.writeSerializable(total_price);
        dest.writeMap(products);
        dest.writeMap(payment_method);
        dest.writeMap(customer_consent);
        dest.writeMap(customer);
        dest.writeList(vouchers);
    }


    /**
     * Sets the current Time as the Buy-Started time.
     */
    public void setBuyRequestStarted() {
        mBuyStarted = System.currentTimeMillis();
    }

    public long getBuyRequestStartedTime() {
        return mBuyStarted;
    }

    /**
     * Removes through the iterator so the map can shrink while it is traversed. Returns how many
     * products failed shouldStayInCart, which is 0 for an empty map.
     */
    public int checkAndRemoveForgottenProducts(Context context) {
        int forgottenProducts = 0;
        Iterator<CartProduct> iterator = products.values().iterator();
        while (iterator.hasNext()) {
            CartProduct cartProduct = iterator.next();
            if (!cartProduct.shouldStayInCart(context)) {
                iterator.remove();
                forgottenProducts++;
            }
        }
        return forgottenProducts;
    }

    /**
     * Gives each non-null location a distinct, descending time starting at currentTime. For
     * example, with 1000 and three locations they get 1000, 999 and 998. Null locations are
     * skipped without using up a value. The location objects returned by each product are modified
     * in place.
     */
    public List<BaseLocation> getBaseLocations(long currentTime) {
        List<CartProduct> productList = getProductList();
        List<BaseLocation> baseLocations = new ArrayList<>();
        for (CartProduct product : productList) {
            List<BaseLocation> productLocations = product.getAllLocations();
            for (BaseLocation location : productLocations) {
                if (location != null) {
                    location.setTime(currentTime);
                    baseLocations.add(location);
                    currentTime--;
                }
            }
        }
        return baseLocations;
    }

    public boolean isTicketSecureProviderRequired() {
        // Stops at the first product that requires it; an empty product map yields false.
        for (CartProduct product : products.values()) {
            if (product.isTicketSecureProviderRequired()) {
                return true;
            }
        }

        return false;
    }

    /**
     * Converts each product and voucher to its DTO form, keeping the GUID keys and the voucher
     * order, while the three string maps are passed as the same map objects.
     */
    public BuyRequestDto toDto() {
        return new BuyRequestDto(
                transaction_key,
                total_price,
                products.entrySet().stream()
                        .collect(Collectors.toMap(
                                Map.Entry::getKey, entry -> entry.getValue().toDto()
                        )),
                payment_method,
                customer_consent,
                customer,
                vouchers.stream().map(Voucher::toDto).collect(Collectors.toList())
        );
    }
}
