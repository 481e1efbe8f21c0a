/*
 * Identifies a category by an id and a type. It compares as a value, so two identifiers with equal
 * id and type are equal and hash alike, and it travels through a Parcel as two strings.
 */
package de.rendavia.mticket.model.product.category_tree.app_models;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Objects;

public class CategoryIdentifier implements Parcelable {
    private final String id;
    private final String type;

    public CategoryIdentifier(String id, String type) {
        this.id = id;
        this.type = type;
    }

    protected CategoryIdentifier(Parcel in) {
        id = in.readString();
        type = in.readString();
    }

    public String getId() {
        return id;
    }

    public String getType() {
        return type;
    }

    @Override
    public boolean equals(Object o) {
        // Both fields must match; Objects.equals allows either to be null, so two identifiers with
        // null ids and equal types are equal. hashCode uses the same two fields, which keeps equal
        // objects in the same hash bucket.
        return o instanceof CategoryIdentifier
                && Objects.equals(id, ((CategoryIdentifier) o).id) && Objects.equals(type, ((CategoryIdentifier) o).type);
    }

    @Override
    public int hashCode() {
        return Objects.hash(id, type);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(id);
        dest.writeString(type);
    }

    public static final Creator<CategoryIdentifier> CREATOR = new Creator<CategoryIdentifier>() {
        @Override
        public CategoryIdentifier createFromParcel(Parcel in) {
            return new CategoryIdentifier(in);
        }

        @Override
        public CategoryIdentifier[] newArray(int size) {
            return new CategoryIdentifier[size];
        }
    };
}
