/*
 * Identifies an external product by three strings, a reference, a path and a service. Instances
 * come from explicit values, relation data, a DTO, Gson through the no-argument constructor, or a
 * Parcel. isExternalProduct accepts an identifier only when all three strings have printable
 * content. Equality and hash code use all three fields, so instances work as map keys.
 */
package de.rendavia.mticket.model.product;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import de.rendavia.mobileservice.product.dto.ExternalProductIdentifierDto;
import de.rendavia.mticket.RenteRoMobileShopRelationData;

public class ExternalProductIdentifier implements ExternalProductIdentification, Parcelable {

    private static final String TAG = "ExternalProductIdentifier";

    private String ref;
    private String path;
    private String service;

    ExternalProductIdentifier() {
        // Empty Constructor for Gson
    }

    public ExternalProductIdentifier(String ref, String path, String service) {
        this.ref = ref;
        this.path = path;
        this.service = service;
    }

    /*
     * Takes reference, path and service from the given relation data
     */
    public ExternalProductIdentifier(RenteRoMobileShopRelationData relation) {
        this.ref = relation.getTMSReference();
        this.path = relation.getTMSPath();
        this.service = relation.getTMSService();
    }

    protected ExternalProductIdentifier(Parcel in) {
        ref = in.readString();
        path = in.readString();
        service = in.readString();
    }

    public static final Creator<ExternalProductIdentifier> CREATOR = new Creator<ExternalProductIdentifier>() {
        @Override
        public ExternalProductIdentifier createFromParcel(Parcel in) {
            return new ExternalProductIdentifier(in);
        }

        @Override
        public ExternalProductIdentifier[] newArray(int size) {
            return new ExternalProductIdentifier[size];
        }
    };

    @Override
    public String getProductRef() {
        return ref;
    }

    @Override
    public String getProductPath() {
        return path;
    }

    @Override
    public String getProductService() {
        return service;
    }

    /**
     * Each of the three values must be non-null and contain a non-whitespace printable character.
     * Example: ref "A", path " ", service "S" gives false because path is only whitespace.
     */
    @Override
    public boolean isExternalProduct() {
        return ref != null && TextUtils.isGraphic(ref) &&
                path != null && TextUtils.isGraphic(path) &&
                service != null && TextUtils.isGraphic(service);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // Comparing classes rather than using instanceof means an instance of a subclass is never
        // equal to a plain one.
        if (o == null || getClass() != o.getClass()) return false;

        ExternalProductIdentifier that = (ExternalProductIdentifier) o;

        if (ref != null ? !ref.equals(that.ref) : that.ref != null) return false;
        if (service != null ? !service.equals(that.service) : that.service != null) return false;
        return path != null ? path.equals(that.path) : that.path == null;

    }

    @Override
    public int hashCode() {
        // Folds the three fields with the factor 31 and counts a null field as 0, matching equals,
        // which treats two nulls as equal.
        int result = ref != null ? ref.hashCode() : 0;
        result = 31 * result + (path != null ? path.hashCode() : 0);
        result = 31 * result + (service != null ? service.hashCode() : 0);
        return result;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Write order ref, path, service must match the Parcel constructor.
        dest.writeString(ref);
        dest.writeString(path);
        dest.writeString(service);
    }

    @Override
    public String toString() {
        return "ExternalProductIdentifier{" +
                "ref=" + ref +
                " path=" + path +
                " service=" + service +
                "}";
    }

    /**
     * The DTO must be non-null; its three values are copied without checks, so blank values give
     * an identifier whose isExternalProduct is false.
     */
    public static ExternalProductIdentifier fromDto(ExternalProductIdentifierDto dto) {
        return new ExternalProductIdentifier(dto.getRef(), dto.getPath(), dto.getService());
    }
}
