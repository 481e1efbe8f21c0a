/*
 * Identifies a catalogue product by type, service and id and converts it to DTOs, JSON text and
 * parcels. Equality and hashing use all three fields, so identifiers built separately from the
 * same values match in lists and maps, as CategoryTreeHelper's searches rely on. The type
 * "external", in any letter case, marks a product of an external service.
 */
package de.rendavia.mticket.model.product;

import android.os.Parcel;
import android.os.Parcelable;

import de.rendavia.mobileservice.product.dto.ProductIdentifierDto;
import de.rendavia.mticket.common.GsonUtils;

import java.util.Objects;

/**
 * Identifies a product of the catalogue by its type, the service that sells it and its id.
 */
public class ProductIdentifier implements Parcelable {

    private static final String TYPE_EXTERNAL = "external";

    private String type;
    private String service;
    private String id;

    public ProductIdentifier() {
    }

    public ProductIdentifier(final String type, final String service, final String id) {
        this.type = type;
        this.service = service;
        this.id = id;
    }

    protected ProductIdentifier(final Parcel in) {
        type = in.readString();
        service = in.readString();
        // Reads in the order writeToParcel writes: type, service, id.
        id = in.readString();
    }

    /**
     * @return null for a null dto, as for a field without an identifier in its content
     */
    public static ProductIdentifier fromDto(final ProductIdentifierDto dto) {
        // A null DTO gives null, not an empty identifier, so callers must check the result.
        if (dto == null) {
            return null;
        }
        return new ProductIdentifier(dto.getType(), dto.getService(), dto.getId());
    }

    /**
     * Same result as fromDto, null included.
     */
    public static ProductIdentifier toModel(final ProductIdentifierDto dto) {
        return fromDto(dto);
    }

    public ProductIdentifierDto toDto() {
        return new ProductIdentifierDto(type, service, id);
    }

    /**
     * The identifier as JSON, the form it takes in bundles and stored data.
     */
    public String getSerializedJsonString() {
        return GsonUtils.getGson().toJson(this);
    }

    public String getType() {
        return type;
    }

    public boolean isExternalProduct() {
        // Compares without case, e.g. "External" counts as external, while equals still tells
        // "External" and "external" apart.
        return TYPE_EXTERNAL.equalsIgnoreCase(type);
    }

    @Override
    public boolean equals(final Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof ProductIdentifier)) {
            return false;
        }
        final ProductIdentifier that = (ProductIdentifier) o;
        // Objects.equals treats two null fields as equal, so two identifiers with all fields null
        // are equal.
        return Objects.equals(type, that.type) && Objects.equals(service, that.service) && Objects.equals(id, that.id);
    }

    @Override
    public int hashCode() {
        // Hashes the same three fields as equals, so equal identifiers always hash alike.
        return Objects.hash(type, service, id);
    }

    @Override
    public String toString() {
        return "ProductIdentifier{type=" + type + " service=" + service + " id=" + id + "}";
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(final Parcel dest, final int flags) {
        dest.writeString(type);
        dest.writeString(service);
        dest.writeString(id);
    }

    public static final Creator<ProductIdentifier> CREATOR = new Creator<ProductIdentifier>() {
        @Override
        public ProductIdentifier createFromParcel(final Parcel in) {
            return new ProductIdentifier(in);
        }

        @Override
        public ProductIdentifier[] newArray(final int size) {
            return new ProductIdentifier[size];
        }
    };
}
