/*
 * Describes a validation failure for a product, optionally tied to one field in one request block,
 * with a message and an error code. It moves through an Android Parcel and converts to and from
 * the service layer's ValidationErrorDto. It is compared by value: equals and hashCode both cover
 * all five fields. isGlobalError tells whether the error is bound to one specific field.
 */
package de.rendavia.mticket.model.price;

import android.os.Parcel;
import android.os.Parcelable;

import de.rendavia.mobileservice.core.model.ValidationErrorDto;
import de.rendavia.mticket.model.product.ProductIdentifier;

public class ValidationError implements Parcelable, LayoutFieldIdentification {

    private final static String TAG = "ValidationError";

    public static final Parcelable.Creator<ValidationError> CREATOR =
            new Parcelable.Creator<ValidationError>() {
                @Override
                public ValidationError createFromParcel(Parcel in) {
                    return new ValidationError(in);
                }

                @Override
                public ValidationError[] newArray(int size) {
                    return new ValidationError[size];
                }
            };
    private ProductIdentifier identifier;

    private String field_request_block;
    private String field_name;
    private String error_message;
    private String error_code;

    public ValidationError() {

    }

    public ValidationError(String errorMessage) {
        this.error_message = errorMessage;
    }

    /**
     * Takes the request block before the field name, while the five-argument constructor takes the
     * field name first. Swapping them silently stores each value in the other field.
     */
    public ValidationError(String requestBlock, String fieldName, String errorMessage) {
        this.field_request_block = requestBlock;
        this.field_name = fieldName;
        this.error_message = errorMessage;
    }

    public ValidationError(ProductIdentifier identifier, String fieldName, String requestBlock, String errorMessage, String errorCode) {
        this.identifier = identifier;
        this.field_name = fieldName;
        this.field_request_block = requestBlock;
        this.error_message = errorMessage;
        this.error_code = errorCode;
    }

    @Override
    public ProductIdentifier getProductIdentifier() {
        return identifier;
    }

    @Override
    public String getRequestBlock() {
        return field_request_block;
    }

    @Override
    public String getFieldName() {
        return field_name;
    }

    public String getErrorMessage() {
        return error_message;
    }

    public String getErrorCode() {
        return error_code;
    }

    /**
     * An error is global when it is not bound to both a request block and a field name.
     */
    public boolean isGlobalError() {
        // Example: block "passenger" with an empty field name gives true. The result is false only
        // when both strings are non-null and non-empty.
        return (field_request_block == null || field_request_block.length() == 0) || (field_name == null || field_name.length() == 0);
    }

    /**
     * Unlike Correction.hasMessage, this checks only the length, so a message made of spaces
     * counts as present here.
     */
    public boolean hasErrorMessage() {
        return error_message != null && error_message.length() > 0;
    }

    @Override
    public String toString() {
        return "ValidationError{" +
                "identifier=" + identifier +
                ", field_name=" + field_name +
                ", field_request_block=" + field_request_block +
                ", error_message=" + error_message +
                ", error_code=" + error_code +
                '}';
    }

    /**
     * Field order here must match writeToParcel: identifier, request block, field name, message,
     * code.
     */
    public ValidationError(Parcel in) {
        this.identifier = in.readParcelable(ProductIdentifier.class.getClassLoader());
        this.field_request_block = in.readString();
        this.field_name = in.readString();
        this.error_message = in.readString();
        this.error_code = in.readString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeParcelable(identifier, flags);
        dest.writeString(field_request_block);
        dest.writeString(field_name);
        dest.writeString(error_message);
        dest.writeString(error_code);
    }

    /**
     * Requires identifier to be non-null, because its toDto is called directly. The DTO
     * constructor receives the field name before the request block.
     */
    public ValidationErrorDto toDto() {
        ValidationErrorDto validationErrorDto = new ValidationErrorDto(this.identifier.toDto()
                , this.field_name
                , this.field_request_block
                , this.error_message
                , this.error_code);
        return validationErrorDto;
    }

    /**
     * Converts the nested identifier through ProductIdentifier.fromDto and passes the other values
     * to the five-argument constructor in that constructor's order.
     */
    public static ValidationError fromDto(ValidationErrorDto dto) {
        ValidationError error = new ValidationError(ProductIdentifier.fromDto(dto.getIdentifier())
                , dto.getFieldName()
                , dto.getFieldRequestBlock()
                , dto.getErrorMessage()
                , dto.getErrorCode());

        return error;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof ValidationError)) return false;

        ValidationError that = (ValidationError) o;

        // Each field uses null-aware equality, so two errors that both have null in the same
        // fields can still be equal.
        if (identifier != null ? !identifier.equals(that.identifier) : that.identifier != null)
            return false;
        if (field_name != null ? !field_name.equals(that.field_name) : that.field_name != null)
            return false;
        if (field_request_block != null ? !field_request_block.equals(that.field_request_block) : that.field_request_block != null)
            return false;
        if (error_message != null ? !error_message.equals(that.error_message) : that.error_message != null)
            return false;
        return error_code != null ? error_code.equals(that.error_code) : that.error_code == null;

    }

    @Override
    public int hashCode() {
        // Combines the same five fields as equals, using the usual multiplier 31 and counting null
        // as 0, so equal errors always produce the same hash.
        int result = identifier != null ? identifier.hashCode() : 0;
        result = 31 * result + (field_name != null ? field_name.hashCode() : 0);
        result = 31 * result + (field_request_block != null ? field_request_block.hashCode() : 0);
        result = 31 * result + (error_message != null ? error_message.hashCode() : 0);
        result = 31 * result + (error_code != null ? error_code.hashCode() : 0);
        return result;
    }
}
