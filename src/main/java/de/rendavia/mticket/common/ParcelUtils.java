package de.rendavia.mticket.common;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.Collection;

public final class ParcelUtils {

    private ParcelUtils() {
    }

    /**
     * Writes the collection (or null) so that {@link #readArrayList} reads it back.
     */
    public static void writeCollection(final Parcel dest, final Collection<?> collection, final int flags) {
        dest.writeList(collection == null ? null : new ArrayList<>(collection));
    }

    @SuppressWarnings("unchecked")
    public static <T> ArrayList<T> readArrayList(final Parcel in, final ClassLoader classLoader) {
        return (ArrayList<T>) in.readArrayList(classLoader);
    }

    /**
     * A deep copy through the given parcel, which is rewound for each copy.
     */
    public static <T extends Parcelable> T copy(final Parcel parcel, final T source, final ClassLoader classLoader) {
        if (source == null) {
            return null;
        }
        parcel.setDataPosition(0);
        parcel.writeParcelable(source, 0);
        parcel.setDataPosition(0);
        return parcel.readParcelable(classLoader);
    }
}
