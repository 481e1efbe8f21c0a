/*
 * Holds a ticket action for a product that carries no external identifier: an action code, the
 * cart product to request and a personal top-seller hash. It is filled by Gson through the field
 * names and JSON keys, by fromDto from a service DTO, or from a Parcel through CREATOR. isExternal
 * reports false, which tells it apart from the external variant. The exact action code picks which
 * of the rebuy, favorite and top-seller flags holds.
 */
package de.rendavia.mticket.model.ticket.action;

import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.gson.annotations.SerializedName;

import de.rendavia.mobileservice.ticket.dto.TicketActionDto;
import de.rendavia.mticket.model.cartprice.CartProduct;

public class TicketActionInternal extends TicketAction {

    private String action = "";
    @SerializedName("request_blocks")
    private CartProduct cartProduct = null;
    @SerializedName("personal_topseller_hash")
    public String topSellerHash = "";

    public static final Parcelable.Creator<TicketActionInternal> CREATOR =
            new Parcelable.Creator<TicketActionInternal>() {

                @Override
                public TicketActionInternal createFromParcel(Parcel source) {
                    return new TicketActionInternal(source);
                }

                @Override
                public TicketActionInternal[] newArray(int size) {
                    return new TicketActionInternal[size];
                }
            };

    /**
     * Leaves the field defaults in place: an empty action, a null cart product and an empty hash.
     */
    public TicketActionInternal() {}

    /**
     * Reads the action and then the cart product, the order writeToParcel uses. topSellerHash
     * keeps its empty default after a parcel round trip.
     */
    private TicketActionInternal(Parcel parcel) {
        action = parcel.readString();
        cartProduct = parcel.readParcelable(TicketActionInternal.class.getClassLoader());
    }

    @NonNull
    @Override
    public String getAction() {
        return action;
    }

    public void setAction(@NonNull String action) {
        this.action = action;
    }

    @NonNull
    @Override
    public CartProduct getCartProduct() {
        return cartProduct;
    }

    @Override
    public void setCartProduct(@Nullable CartProduct cartProduct) {
        this.cartProduct = cartProduct;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public boolean forRebuy() {
        // Each flag matches the full action code exactly, so at most one of the three is true.
        return getAction().equals("PRODUCT_RENTERO_REBUY");
    }

    @Override
    public boolean forFavorites() {
        return getAction().equals("PRODUCT_RENTERO_CREATE_FAVORITE");
    }

    @Override
    public boolean forTopSeller() {
        return getAction().equals("PRODUCT_RENTERO_PERSONAL_TOPSELLER");
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        parcel.writeString(action);
        parcel.writeParcelable(cartProduct, flags);
    }

    @Override
    public boolean isExternal() {
        return false;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof TicketActionInternal)) return false;

        TicketActionInternal that = (TicketActionInternal) o;

        // Null-aware comparison of the action and cart product only; hashCode combines the same
        // two fields with multiplier 31.
        if (action != null ? !action.equals(that.action) : that.action != null) return false;
        return cartProduct != null ? cartProduct.equals(that.cartProduct) : that.cartProduct == null;
    }

    @Override
    public int hashCode() {
        int result = action != null ? action.hashCode() : 0;
        result = 31 * result + (cartProduct != null ? cartProduct.hashCode() : 0);
        return result;
    }

    @NonNull
    @Override
    public String getHash() {
        return topSellerHash;
    }

    /**
     * Sets the private fields directly rather than through setters and converts the cart product
     * with CartProduct.fromDto.
     */
    public static TicketActionInternal fromDto(TicketActionDto.TicketActionInternalDto ticketActionInternalDto) {
        TicketActionInternal ticketActionInternal = new TicketActionInternal();
        ticketActionInternal.action = ticketActionInternalDto.getAction();
        ticketActionInternal.cartProduct = CartProduct.fromDto(ticketActionInternalDto.getCartProduct());
        ticketActionInternal.topSellerHash = ticketActionInternalDto.getTopSellerHash();
        return ticketActionInternal;
    }
}
