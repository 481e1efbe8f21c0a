/*
 * Holds the common part of a correction to a product field: a type, the product it refers to, the
 * field and request block it targets, and an optional message. Subclasses add the corrected value.
 * They serialize by calling super.readFromParcel or super.writeToParcel first and then appending
 * their own field. The parcel therefore starts with type, product identifier, field name, request
 * block and message, in that order.
 */
package de.rendavia.mticket.model.price;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import de.rendavia.mticket.model.product.ProductIdentifier;

public abstract class Correction implements Parcelable, LayoutFieldIdentification {

    private String type;
    private ProductIdentifier productIdentifier;
    private String field_name;
    private String field_request_block;

    private String message;

    public Correction() {

    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    @Override
    public ProductIdentifier getProductIdentifier() {
        return productIdentifier;
    }

    public void setProductIdentifier(ProductIdentifier productIdentifier) {
        this.productIdentifier = productIdentifier;
    }

    public void setFieldName(String fieldName) {
        this.field_name = fieldName;
    }

    public void setFieldRequestBlock(String fieldRequestBlock) {
        this.field_request_block = fieldRequestBlock;
    }

    @Override
    public String getRequestBlock() {
        return field_request_block;
    }

    @Override
    public String getFieldName() {
        return field_name;
    }

    /**
     * True only for a non-null message with at least one printable, non-whitespace character. For
     * example, a message of three spaces gives false, so a blank message counts as absent.
     */
    public boolean hasMessage() {
        return message != null && TextUtils.isGraphic(message);
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Protected method rather than a constructor, because this class has only a no-argument
     * constructor; subclasses call super() and then this, through their override, before reading
     * their own value.
     */
    protected void readFromParcel(Parcel in) {
        this.type = in.readString();
        this.productIdentifier = in.readParcelable(ProductIdentifier.class.getClassLoader());
        this.field_name = in.readString();
        this.field_request_block = in.readString();
        this.message = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.type);
        dest.writeParcelable(this.productIdentifier, flags);
        dest.writeString(this.field_name);
        dest.writeString(this.field_request_block);
        dest.writeString(this.message);
    }

    @Override
    public String toString() {
        return "type=" + type +
                ", productIdentifier=" + productIdentifier +
                ", field_name=" + field_name +
                ", field_request_block=" + field_request_block +
                ", message=" + message;
    }
}
