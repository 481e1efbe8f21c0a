package de.rendavia.mticket;

import java.util.Objects;

/**
 * The id of a product category, as the host gets it from getProductCategories.
 */
public final class RenteRoCategoryIdentifier {
    private final String mId;

    public RenteRoCategoryIdentifier(String id) {
        mId = id;
    }

    public String getId() {
        return mId;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof RenteRoCategoryIdentifier && Objects.equals(mId, ((RenteRoCategoryIdentifier) o).mId);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(mId);
    }
}
