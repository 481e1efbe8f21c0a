/*
 * Holds one catalogue category and lets Android pass it between components as a Parcelable.
 * writeToParcel writes the identifier, name, description and resource identifier in that order,
 * and the Parcel constructor, reached through CREATOR, reads them back in the same order.
 */
package de.rendavia.mticket.model.product.category_tree.app_models;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A category of the product catalogue: its identifier, name, description and the resource of its
 * image.
 */
public class Category implements Parcelable {
    private final CategoryIdentifier identifier;
    private final String name;
    private final String description;
    private final String resourceIdentifier;

    public Category(CategoryIdentifier identifier, String name, String description, String resourceIdentifier) {
        this.identifier = identifier;
        this.name = name;
        this.description = description;
        this.resourceIdentifier = resourceIdentifier;
    }

    /**
     * Fields are read in exactly the order writeToParcel writes them; reordering one side without
     * the other shifts every later value. The identifier is read with CategoryIdentifier's class
     * loader so its nested Parcelable class can be found.
     */
    protected Category(Parcel in) {
        identifier = in.readParcelable(CategoryIdentifier.class.getClassLoader());
        name = in.readString();
        description = in.readString();
        resourceIdentifier = in.readString();
    }

    public CategoryIdentifier getIdentifier() {
        return identifier;
    }

    public String getName() {
        return name;
    }

    public String getDescription() {
        return description;
    }

    public String getResourceIdentifier() {
        return resourceIdentifier;
    }

    @Override
    public int describeContents() {
        // Holds no special contents such as file descriptors, hence 0.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeParcelable(identifier, flags);
        dest.writeString(name);
        dest.writeString(description);
        dest.writeString(resourceIdentifier);
    }

    public static final Creator<Category> CREATOR = new Creator<Category>() {
        @Override
        public Category createFromParcel(Parcel in) {
            return new Category(in);
        }

        @Override
        public Category[] newArray(int size) {
            return new Category[size];
        }
    };
}
