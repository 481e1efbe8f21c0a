/*
 * Holds a priced shopping cart (total, currency, validation errors, products, vouchers and
 * summary) and moves it between an Android Parcel, the mobile-service CartDto and in-app edits.
 * The product and voucher getters create their lists on demand, so the add, remove and clear
 * methods work even when those fields are null. Lookup, removal and replace-by-guid match products
 * by guid, while addProduct relies on CartProduct equality. The Parcel constructor must read
 * fields in exactly the order writeToParcel writes them.
 */
package de.rendavia.mticket.model.cartprice;

import android.os.Parcel;
import android.os.Parcelable;

import de.rendavia.mobileservice.cartPrice.dto.CartDto;
import de.rendavia.mobileservice.cartPrice.dto.CartSummaryDto;
import de.rendavia.mticket.common.ListUtils;
import de.rendavia.mticket.common.ParcelUtils;
import de.rendavia.mticket.model.price.ValidationError;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

public class Cart implements Parcelable {

    private BigDecimal total_price;

    private List<ValidationError> errors = new ArrayList<>();

    private List<CartProduct> products = new ArrayList<>();

    private List<Voucher> vouchers = new ArrayList<>();

    private CartSummary summary;

    /**
     * The transient modifier keeps this out of Java serialization, and equals and hashCode ignore
     * it, yet it is still written to and read from the Parcel as an int.
     */
    private transient boolean confirmedAnonymous;

    private String currency;

    public Cart() {
    }

    /**
     * Reads in the same order writeToParcel writes: price, errors, products, vouchers, summary,
     * the anonymous flag as 0 or 1, then currency. Changing one side without the other shifts
     * every later field.
     */
    protected Cart(final Parcel in) {
        total_price = (BigDecimal) in.readSerializable();
        errors = ParcelUtils.readArrayList(in, ValidationError.class.getClassLoader());
        products = ParcelUtils.readArrayList(in, CartProduct.class.getClassLoader());
        vouchers = ParcelUtils.readArrayList(in, Voucher.class.getClassLoader());
        summary = in.readParcelable(CartSummary.class.getClassLoader());
        confirmedAnonymous = in.readInt() != 0;
        currency = in.readString();
    }

    /**
     * Keeps the given lists by reference rather than copying them, so later changes to a caller's
     * list show up in this cart.
     */
    public Cart(final String currency, final BigDecimal totalPrice, final List<ValidationError> errors,
            final List<CartProduct> products, final List<Voucher> vouchers, final CartSummary summary) {
        this.currency = currency;
        this.total_price = totalPrice;
        this.errors = errors;
        this.products = products;
        this.vouchers = vouchers;
        this.summary = summary;
    }

    /**
     * Copies the collection into a new ArrayList, so the cart owns its product list. Price,
     * summary and currency stay null, while errors and vouchers keep their empty initial lists.
     */
    public Cart(final Collection<CartProduct> cartProducts) {
        this.products = new ArrayList<>(cartProducts);
    }

    public BigDecimal getTotalPrice() {
        return total_price;
    }

    public String getCurrency() {
        return currency;
    }

    public void setTotalPrice(final BigDecimal totalPrice) {
        this.total_price = totalPrice;
    }

    /**
     * Goes through getErrors and its ListUtils.safe call instead of reading the field directly.
     */
    public boolean hasErrors() {
        return getErrors().size() > 0;
    }

    public List<ValidationError> getErrors() {
        return ListUtils.safe(errors);
    }

    public void setErrors(final List<ValidationError> errors) {
        this.errors = errors;
    }

    /**
     * Reads the field directly, so unlike getProducts it never creates an empty list as a side
     * effect.
     */
    public boolean hasProducts() {
        return products != null && products.size() > 0;
    }

    /**
     * Replaces a null list with an empty one and returns the live list, so callers that modify the
     * result change the cart itself.
     */
    public List<CartProduct> getProducts() {
        if (products == null) {
            products = new ArrayList<>();
        }
        return products;
    }

    public CartProduct getProduct(final String guid) {
        final List<CartProduct> products = getProducts();
        for (final CartProduct product : products) {
            if (Objects.equals(product.getGuid(), guid)) {
                return product;
            }
        }
        return null;
    }

    /**
     * Finds an existing entry with indexOf, which uses CartProduct.equals, not the guid. An equal
     * product is replaced in place and keeps its position; otherwise the product is appended.
     */
    public void addProduct(final CartProduct product) {
        final List<CartProduct> products = getProducts();
        final int index = products.indexOf(product);
        if (index == -1) {
            products.add(product);
        } else {
            products.set(index, product);
        }
    }

    /**
     * Replaces the first product with the same guid and keeps its position, or appends when none
     * matches. For example, with guids [g1, g2], adding a product with guid g2 overwrites index 1
     * and the list stays two long. Through Objects.equals, a null guid matches an existing null
     * guid.
     */
    public void addOrReplaceProductByGuid(final CartProduct product) {
        final List<CartProduct> products = getProducts();
        int index = -1;
        for (final CartProduct p : products) {
            if (Objects.equals(p.getGuid(), product.getGuid())) {
                index = products.indexOf(p);
                break;
            }
        }

        if (index == -1) {
            products.add(product);
        } else {
            products.set(index, product);
        }
    }

    public void setProducts(final List<CartProduct> products) {
        this.products = products;
    }

    /**
     * Removes only the first product whose guid matches and then returns at once; an unknown guid
     * leaves the list unchanged.
     */
    public void removeProduct(final String guid) {
        final Iterator<CartProduct> iterator = getProducts().iterator();
        while (iterator.hasNext()) {
            if (Objects.equals(iterator.next().getGuid(), guid)) {
                iterator.remove();
                return;
            }
        }
    }

    public void clearProducts() {
        getProducts().clear();
    }

    /**
     * False for an empty cart; stops at the first product that reports errors.
     */
    public boolean hasCartProductErrors() {
        for (final CartProduct cartProduct : getProducts()) {
            if (cartProduct.hasErrors()) {
                return true;
            }
        }
        return false;
    }

    /**
     * True for an empty cart, since the loop returns false only on a product that is not
     * anonymously purchasable.
     */
    public boolean isAnonPurchaseable() {
        final List<CartProduct> products = getProducts();
        for (final CartProduct product : products) {
            if (!product.isAnonPurchaseable()) {
                return false;
            }
        }

        return true;
    }

    /**
     * Like getProducts, creates an empty list when none exists and returns the live list.
     */
    public List<Voucher> getVouchers() {
        if (vouchers == null) {
            vouchers = new ArrayList<>();
        }
        return vouchers;
    }

    /**
     * Checks the field without creating a list.
     */
    public boolean hasVoucher() {
        return vouchers != null && vouchers.size() > 0;
    }

    public void setVouchers(final List<Voucher> vouchers) {
        this.vouchers = vouchers;
    }

    public void addVoucher(final Voucher voucher) {
        getVouchers().add(voucher);
    }

    public void addVouchers(final List<Voucher> vouchers) {
        getVouchers().addAll(vouchers);
    }

    /**
     * Compares codes ignoring case and removes every match, so removing "summer" also drops
     * "SUMMER" and "Summer".
     */
    public void removeVoucher(final String code) {
        getVouchers().removeIf(voucher -> voucher.getCode().equalsIgnoreCase(code));
    }


    public CartSummary getSummary() {
        return summary;
    }

    public void setSummary(final CartSummary summary) {
        this.summary = summary;
    }

    public boolean isAnonymousConfirmed() {
        return confirmedAnonymous;
    }

    public void setAnonymousConfirmed(final boolean anonConfirmed) {
        confirmedAnonymous = anonConfirmed;
    }

    /**
     * This order is the layout the Parcel constructor reads back.
     */
    @Override
    public void writeToParcel(final Parcel dest, final int flags) {
        dest.writeSerializable(total_price);
        ParcelUtils.writeCollection(dest, errors, flags);
        ParcelUtils.writeCollection(dest, products, flags);
        ParcelUtils.writeCollection(dest, vouchers, flags);
        dest.writeParcelable(summary, flags);
        dest.writeInt(confirmedAnonymous ? 1 : 0);
        dest.writeString(currency);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<Cart> CREATOR = new Creator<Cart>() {
        @Override
        public Cart createFromParcel(final Parcel in) {
            return new Cart(in);
        }

        @Override
        public Cart[] newArray(final int size) {
            return new Cart[size];
        }
    };

    /**
     * Converts each list element through its own toDto and passes a null summary through as null.
     */
    public CartDto toDto() {
        return new CartDto(currency,
                total_price,
                ListUtils.safe(errors).stream().map(ValidationError::toDto).collect(Collectors.toList()),
                ListUtils.safe(products).stream().map(CartProduct::toDto).collect(Collectors.toList()),
                ListUtils.safe(vouchers).stream().map(Voucher::toDto).collect(Collectors.toList()),
                summary != null ? summary.toDto() : null);
    }

    /**
     * The DTO's error, product and voucher lists are streamed without a null check, so they must
     * be present; only the summary may be null.
     */
    public static Cart fromDto(final CartDto cartDto) {
        final CartSummaryDto summary = cartDto.getSummary();
        return new Cart(cartDto.getCurrency(),
                cartDto.getTotalPrice(),
                cartDto.getErrors().stream().map(ValidationError::fromDto).collect(Collectors.toList()),
                cartDto.getProducts().stream().map(CartProduct::fromDto).collect(Collectors.toList()),
                cartDto.getVouchers().stream().map(Voucher::fromDto).collect(Collectors.toList()),
                summary == null ? null : CartSummary.fromDto(summary));
    }

    /**
     * Compares every field except confirmedAnonymous, so two carts that differ only in that flag
     * are equal, which keeps it consistent with hashCode.
     */
    @Override
    public boolean equals(final Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        final Cart cart = (Cart) o;

        if (currency != null ? !currency.equals(cart.currency) : cart.currency != null) return false;
        if (total_price != null ? !total_price.equals(cart.total_price) : cart.total_price != null) return false;
        if (errors != null ? !errors.equals(cart.errors) : cart.errors != null) return false;
        if (products != null ? !products.equals(cart.products) : cart.products != null) return false;
        if (vouchers != null ? !vouchers.equals(cart.vouchers) : cart.vouchers != null) return false;
        return summary != null ? summary.equals(cart.summary) : cart.summary == null;
    }

    @Override
    public int hashCode() {
        // Combines the same six fields as equals with the multiply-by-31 scheme, using 0 for any
        // null field.
        int result = currency != null ? currency.hashCode() : 0;
        result = 31 * result + (total_price != null ? total_price.hashCode() : 0);
        result = 31 * result + (errors != null ? errors.hashCode() : 0);
        result = 31 * result + (products != null ? products.hashCode() : 0);
        result = 31 * result + (vouchers != null ? vouchers.hashCode() : 0);
        result = 31 * result + (summary != null ? summary.hashCode() : 0);
        return result;
    }

    @Override
    public String toString() {
        return "Cart{" +
                "total_price=" + total_price +
                ", errors=" + errors +
                ", products=" + products +
                ", vouchers=" + vouchers +
                ", summary=" + summary +
                ", confirmedAnonymous=" + confirmedAnonymous +
                ", currency=" + currency +
                '}';
    }
}
