/*
 * Copies the host's simple product data, a preset identifier plus the journey, quantity, validity,
 * price and currency, into final fields that can travel through a Parcel to the product screen.
 * The public constructor converts host dates to epoch milliseconds and host locations to
 * BaseLocation, and it copies the zone list. The Parcel constructor reads the fields in the exact
 * order writeToParcel writes them, and CREATOR rebuilds instances from that order.
 */
package de.rendavia.mticket;

import android.os.Parcel;
import android.os.Parcelable;

import de.rendavia.mticket.model.location.BaseLocation;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Currency;
import java.util.List;

/**
 * The host's simple product data (a product preset's identifier and the journey) in a form that passes
 * through a Parcel to the product screen.
 */
public class RenteroLibrarySimpleProduct implements Parcelable, RenteroLibraryBaseProduct {

    /**
     * Identifier of the preset, taken as the host gave it, including null.
     */
    private final String identifier;
    private final int quantity;
    /**
     * 0 means the host gave no validity date.
     */
    private final long validityBegin;
    private final ArrayList<String> tariffZoneIdentifiers;
    private final BaseLocation startLocation;
    /**
     * Always a list, possibly empty; entries may be null.
     */
    private final ArrayList<BaseLocation> viaLocations;
    private final BaseLocation destinationLocation;
    private final BigDecimal price;
    /**
     * Raw currency code; turned into a Currency only in getCurrency.
     */
    private final String currency;

    public RenteroLibrarySimpleProduct(final RenteRoMobileShopSimpleProductData data) {
        identifier = data.getTMSIdentifier();
        quantity = data.getTMSQuantity();
        // Converts the date to epoch millis; a null date becomes 0.
        validityBegin = data.getTMSValidityBegin() == null ? 0L : data.getTMSValidityBegin().getTime();
        tariffZoneIdentifiers = data.getTMSTariffZoneIdentifiers() == null ? null : new ArrayList<>(data.getTMSTariffZoneIdentifiers());
        startLocation = toLocation(data.getTMSStartLocation());
        viaLocations = toLocations(data.getTMSViaLocations());
        destinationLocation = toLocation(data.getTMSDestinationLocation());
        price = data.getTMSPrice();
        currency = data.getTMSCurrency();
    }

    /**
     * Must mirror writeToParcel; if one field moves in either method, every later field reads the
     * wrong bytes.
     */
    protected RenteroLibrarySimpleProduct(final Parcel in) {
        identifier = in.readString();
        quantity = in.readInt();
        validityBegin = in.readLong();
        tariffZoneIdentifiers = in.createStringArrayList();
        startLocation = in.readParcelable(BaseLocation.class.getClassLoader());
        viaLocations = in.createTypedArrayList(BaseLocation.CREATOR);
        destinationLocation = in.readParcelable(BaseLocation.class.getClassLoader());
        // A null price comes back as null, because writeSerializable wrote a null marker for it.
        price = (BigDecimal) in.readSerializable();
        currency = in.readString();
    }

    /**
     * Null in, null out. Missing geo data gives 0f for latitude and longitude, and the complete
     * name is built before the location is returned.
     */
    private static BaseLocation toLocation(final RenteRoMobileShopLocation location) {
        if (location == null) {
            return null;
        }
        final android.location.Location geo = location.getTMSGeoLocation();
        final BaseLocation result = new BaseLocation(location.getTMSType(), location.getTMSIdentifier(),
                location.getTMSName(), location.getTMSRegion(), null,
                geo == null ? 0f : (float) geo.getLatitude(), geo == null ? 0f : (float) geo.getLongitude(), 0L);
        result.buildCompleteName();
        return result;
    }

    /**
     * Keeps the host's order and size: two host locations, one of them null, give a two-entry list
     * with a null entry.
     */
    private static ArrayList<BaseLocation> toLocations(final List<RenteRoMobileShopLocation> locations) {
        final ArrayList<BaseLocation> result = new ArrayList<>();
        if (locations != null) {
            for (RenteRoMobileShopLocation location : locations) {
                result.add(toLocation(location));
            }
        }
        return result;
    }

    public String getIdentifier() {
        return identifier;
    }

    public int getQuantity() {
        return quantity;
    }

    public long getValidityBegin() {
        return validityBegin;
    }

    public List<String> getTariffZoneIdentifiers() {
        return tariffZoneIdentifiers;
    }

    public BaseLocation getStartLocation() {
        return startLocation;
    }

    public List<BaseLocation> getViaLocations() {
        return viaLocations;
    }

    public BaseLocation getDestinationLocation() {
        return destinationLocation;
    }

    public BigDecimal getPrice() {
        return price;
    }

    public Currency getCurrency() {
        // Returns null for a null or empty code, so hasCurrency turns false. Otherwise it returns
        // Currency.getInstance of the code, which throws IllegalArgumentException when the code is
        // unknown.
        return currency == null || currency.isEmpty() ? null : Currency.getInstance(currency);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(final Parcel dest, final int flags) {
        // The read order in the Parcel constructor must follow this write order.
        dest.writeString(identifier);
        dest.writeInt(quantity);
        dest.writeLong(validityBegin);
        dest.writeStringList(tariffZoneIdentifiers);
        dest.writeParcelable(startLocation, flags);
        dest.writeTypedList(viaLocations);
        dest.writeParcelable(destinationLocation, flags);
        dest.writeSerializable(price);
        dest.writeString(currency);
    }

    /**
     * Android needs this static field to rebuild simple products from a Parcel.
     */
    public static final Creator<RenteroLibrarySimpleProduct> CREATOR = new Creator<RenteroLibrarySimpleProduct>() {
        @Override
        public RenteroLibrarySimpleProduct createFromParcel(final Parcel in) {
            return new RenteroLibrarySimpleProduct(in);
        }

        @Override
        public RenteroLibrarySimpleProduct[] newArray(final int size) {
            return new RenteroLibrarySimpleProduct[size];
        }
    };
}
