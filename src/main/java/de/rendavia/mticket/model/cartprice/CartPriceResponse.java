/*
 * Carries a cart price reply: a transaction key; general, account and payment validation errors;
 * the account form fields and payment methods offered; and the priced Cart. fromDto builds it from
 * the service DTO, and the Parcel constructor and writeToParcel pass it between Android components
 * in a fixed field order. Each has-method reports whether its value is present. The getters return
 * fields as stored, and these stay null when the no-argument constructor was used.
 */
package de.rendavia.mticket.model.cartprice;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import de.rendavia.mobileservice.cartPrice.dto.CartPriceResponseDto;
import de.rendavia.mticket.common.ListUtils;
import de.rendavia.mticket.common.ParcelUtils;
import de.rendavia.mticket.model.payment.Payment;
import de.rendavia.mticket.model.price.ValidationError;
import de.rendavia.mticket.model.product.BaseLayoutBlock;

import java.util.List;
import java.util.stream.Collectors;

public class CartPriceResponse implements Parcelable {

    private String transaction_key;

    private List<ValidationError> errors;

    private List<ValidationError> account_errors;

    private List<BaseLayoutBlock> account_fields;

    private List<ValidationError> payment_errors;

    private List<Payment> payment_methods;

    private Cart cart;

    /**
     * Leaves every field null, so the getters then return null, unlike Cart's lazily created
     * lists.
     */
    public CartPriceResponse() {
    }

    /**
     * Stores each list and the cart by reference without copying.
     */
    public CartPriceResponse(final String transactionKey,
            final List<ValidationError> errors, final List<ValidationError> accountErrors,
            final List<BaseLayoutBlock> accountFields, final List<ValidationError> paymentErrors,
            final List<Payment> paymentMethods, final Cart cart) {
        this.transaction_key = transactionKey;
        this.errors = errors;
        this.account_errors = accountErrors;
        this.account_fields = accountFields;
        this.payment_errors = paymentErrors;
        this.payment_methods = paymentMethods;
        this.cart = cart;
    }

    /**
     * The null check runs before TextUtils.isGraphic, which is true only when the key holds at
     * least one printable, non-whitespace character. So a key of only spaces counts as absent,
     * while " a " counts as present.
     */
    public boolean hasTransactionKey() {
        return transaction_key != null && TextUtils.isGraphic(transaction_key);
    }

    public String getTransactionKey() {
        return transaction_key;
    }

    public void setTransactionKey(String transaction_key) {
        this.transaction_key = transaction_key;
    }

    /**
     * Each has-method here passes the raw field to ListUtils.isListEmpty and negates the result.
     */
    public boolean hasErrors() {
        return !ListUtils.isListEmpty(errors);
    }

    public List<ValidationError> getErrors() {
        return errors;
    }

    public void setErrors(List<ValidationError> errors) {
        this.errors = errors;
    }

    public boolean hasAccountErrors() {
        return !ListUtils.isListEmpty(account_errors);
    }

    public List<ValidationError> getAccountErrors() {
        return account_errors;
    }

    public void setAccountErrors(List<ValidationError> account_errors) {
        this.account_errors = account_errors;
    }

    public boolean hasAccountFields() {
        return !ListUtils.isListEmpty(account_fields);
    }

    public List<BaseLayoutBlock> getAccountFields() {
        return account_fields;
    }

    public void setAccountFields(List<BaseLayoutBlock> account_fields) {
        this.account_fields = account_fields;
    }

    public boolean hasPaymentErrors() {
        return !ListUtils.isListEmpty(payment_errors);
    }

    public List<ValidationError> getPaymentErrors() {
        return payment_errors;
    }

    public void setPaymentErrors(List<ValidationError> payment_errors) {
        this.payment_errors = payment_errors;
    }

    public boolean hasPaymentMethods() {
        return !ListUtils.isListEmpty(payment_methods);
    }

    public List<Payment> getPaymentMethods() {
        return payment_methods;
    }

    public void setPaymentMethods(List<Payment> payment_methods) {
        this.payment_methods = payment_methods;
    }

    public Cart getCart() {
        return cart;
    }

    public void setCart(Cart cart) {
        this.cart = cart;
    }

    /**
     * Reads in the order writeToParcel writes: key, errors, account errors, account fields,
     * payment errors, payment methods, then the cart. A change to one side must be mirrored on the
     * other.
     */
    protected CartPriceResponse(Parcel in) {
        transaction_key = in.readString();
        errors = ParcelUtils.readArrayList(in, ValidationError.class.getClassLoader());
        account_errors = ParcelUtils.readArrayList(in, BaseLayoutBlock.class.getClassLoader());
        account_fields = ParcelUtils.readArrayList(in, BaseLayoutBlock.class.getClassLoader());
        payment_errors = ParcelUtils.readArrayList(in, ValidationError.class.getClassLoader());
        payment_methods = ParcelUtils.readArrayList(in, Payment.class.getClassLoader());
        cart = in.readParcelable(Cart.class.getClassLoader());
    }

    /**
     * Lets Android rebuild instances from a Parcel through the protected constructor, and allocate
     * typed arrays of them.
     */
    public static final Creator<CartPriceResponse> CREATOR = new Creator<CartPriceResponse>() {
        @Override
        public CartPriceResponse createFromParcel(Parcel in) {
            return new CartPriceResponse(in);
        }

        @Override
        public CartPriceResponse[] newArray(int size) {
            return new CartPriceResponse[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * The cart goes last as a nested Parcelable, so Cart's own field order applies inside this
     * one.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(transaction_key);
        ParcelUtils.writeCollection(dest, errors, flags);
        ParcelUtils.writeCollection(dest, account_errors, flags);
        ParcelUtils.writeCollection(dest, account_fields, flags);
        ParcelUtils.writeCollection(dest, payment_errors, flags);
        ParcelUtils.writeCollection(dest, payment_methods, flags);
        dest.writeParcelable(cart, flags);
    }

    /**
     * Maps each DTO list element through its model's fromDto, and the DTO's payments become
     * payment_methods. No list is null-checked before streaming, and the cart goes straight to
     * Cart.fromDto, which reads its summary, so the DTO must supply every list and a cart.
     */
    public static CartPriceResponse fromDto(final CartPriceResponseDto cartPriceResponseDto) {
        return new CartPriceResponse(cartPriceResponseDto.getTransactionKey(),
                cartPriceResponseDto.getErrors().stream().map(ValidationError::fromDto).collect(Collectors.toList()),
                cartPriceResponseDto.getAccountErrors().stream().map(ValidationError::fromDto).collect(Collectors.toList()),
                cartPriceResponseDto.getAccountFields().stream().map(BaseLayoutBlock::fromDto).collect(Collectors.toList()),
                cartPriceResponseDto.getPaymentErrors().stream().map(ValidationError::fromDto).collect(Collectors.toList()),
                cartPriceResponseDto.getPayments().stream().map(Payment::fromDto).collect(Collectors.toList()),
                Cart.fromDto(cartPriceResponseDto.getCart()));
    }
}
