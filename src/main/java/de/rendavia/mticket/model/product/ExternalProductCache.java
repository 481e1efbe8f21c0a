/*
 * Pairs a guid with a relation product and records when the pair was created, so callers can read
 * how old the cached entry is. All fields are final and set once, either at construction or from a
 * Parcel. Parcelling keeps the original creation time instead of taking a new one.
 */
package de.rendavia.mticket.model.product;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Date;

public class ExternalProductCache implements Parcelable {
    private final String mGuid;
    private final BaseRelationProduct mExternalProduct;
    private final Date mCreatedAt;

    public ExternalProductCache(String guid, BaseRelationProduct externalProduct) {
        this.mGuid = guid;
        this.mExternalProduct = externalProduct;
        // Taken from the device clock when the entry is built; getCreatedAt reports this instant.
        mCreatedAt = new Date();
    }

    protected ExternalProductCache(Parcel in) {
        mGuid = in.readString();
        mExternalProduct = in.readParcelable(BaseRelationProduct.class.getClassLoader());
        long tmpMCreatedAt = in.readLong();
        // writeToParcel stores -1 for a null time, so -1 reads back as null.
        mCreatedAt = tmpMCreatedAt != -1 ? new Date(tmpMCreatedAt) : null;
    }

    public static final Creator<ExternalProductCache> CREATOR = new Creator<ExternalProductCache>() {
        @Override
        public ExternalProductCache createFromParcel(Parcel in) {
            return new ExternalProductCache(in);
        }

        @Override
        public ExternalProductCache[] newArray(int size) {
            return new ExternalProductCache[size];
        }
    };

    public String getGuid() {
        return mGuid;
    }

    public BaseRelationProduct getExternalProduct() {
        return mExternalProduct;
    }

    public Date getCreatedAt() {
        return mCreatedAt;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(mGuid);
        dest.writeParcelable(mExternalProduct, flags);
        // Write order guid, product, time must match the Parcel constructor.
        dest.writeLong(mCreatedAt != null ? mCreatedAt.getTime() : -1);
    }

    @Override
    public String toString() {
        return "ExternalProductCache{" +
                "mGuid='" + mGuid + '\'' +
                ", mExternalProduct=" + mExternalProduct +
                ", mCreatedAt=" + mCreatedAt +
                '}';
    }
}
