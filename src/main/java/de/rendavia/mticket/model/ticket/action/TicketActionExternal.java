/*
 * Holds a ticket action aimed at an externally identified product: an action code, the cart
 * product to request, an external product identifier, layout blocks and a personal top-seller
 * hash. Instances come from four sources: Gson, using the JSON keys on the fields; fromDto, which
 * maps a service DTO; create; and a Parcel, through CREATOR. The exact action code decides which
 * of the rebuy, top-seller and favorite flags is true. Parceling carries the action, cart product,
 * identifier and layout blocks in a fixed order, and the parcel constructor reads them back in
 * that same order.
 */
package de.rendavia.mticket.model.ticket.action;

import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.gson.annotations.SerializedName;

import de.rendavia.mobileservice.ticket.dto.TicketActionDto;
import de.rendavia.mticket.common.ParcelUtils;
import de.rendavia.mticket.model.cartprice.CartProduct;
import de.rendavia.mticket.model.product.BaseLayoutBlock;
import de.rendavia.mticket.model.product.ExternalProductIdentifier;
import de.rendavia.mticket.model.product.ProductIdentifier;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

public class TicketActionExternal extends TicketAction {

	/**
	 * Only getHash reads this field. It is left out of equals, hashCode and the parcel, so an
	 * instance read back from a parcel reports an empty hash.
	 */
	@SerializedName("personal_topseller_hash")
	private String topSellerHash;
	/**
	 * Defaults to an empty string, so the flag methods compare against a non-null value when no
	 * action was ever set.
	 */
	private String action = "";
	@SerializedName("request_blocks")
	private CartProduct cartProduct;
	/**
	 * It has no SerializedName, so Gson maps it from the JSON key that matches the field name.
	 */
	private ExternalProductIdentifier params = null;
	@SerializedName("layout_blocks")
	private List<BaseLayoutBlock> layoutBlocks;

    /**
     * Gson can use this no-arg constructor, so fields missing from the JSON keep the empty list
     * and empty hash set here.
     */
    TicketActionExternal() {
        layoutBlocks = new ArrayList<>();
        topSellerHash = "";
    }

    private TicketActionExternal(String action, CartProduct cartProduct, ExternalProductIdentifier params) {
        layoutBlocks = new ArrayList<>();
        topSellerHash = "";
        this.action = action;
        this.cartProduct = cartProduct;
        this.params = params;
    }

    /**
     * Used by fromDto. Unlike the other constructors it applies no defaults, so the layout list
     * and hash are stored exactly as given.
     */
    private TicketActionExternal(
        String action,
        CartProduct cartProduct, ExternalProductIdentifier params, List<BaseLayoutBlock> layoutBlocks, String topSellerHash
    ) {
        this.action = action;
        this.cartProduct = cartProduct;
        this.params = params;
        this.layoutBlocks = layoutBlocks;
        this.topSellerHash = topSellerHash;
    }

    public static final Parcelable.Creator<TicketActionExternal> CREATOR = new Parcelable.Creator<TicketActionExternal>() {

        @Override
        public TicketActionExternal createFromParcel(Parcel source) {
            return new TicketActionExternal(source);
        }

        @Override
        public TicketActionExternal[] newArray(int size) {
            return new TicketActionExternal[size];
        }
    };

    /**
     * Reads the fields in the order writeToParcel writes them; changing one side without the other
     * misreads the stream. The top-seller hash is not in the parcel and stays empty.
     */
    private TicketActionExternal(Parcel parcel) {
        layoutBlocks = new ArrayList<>();
        topSellerHash = "";
        action = parcel.readString();
        cartProduct = parcel.readParcelable(CartProduct.class.getClassLoader());
        params = parcel.readParcelable(ExternalProductIdentifier.class.getClassLoader());
        layoutBlocks = ParcelUtils.readArrayList(parcel,BaseLayoutBlock.class.getClassLoader());
    }

    /**
     * Builds an action with an empty layout block list and an empty top-seller hash.
     */
    public static TicketActionExternal create(
        @NonNull String action, @NonNull CartProduct cartProduct, @NonNull ExternalProductIdentifier params
    ) {
        return new TicketActionExternal(action, cartProduct, params);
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

    @NonNull
    public ExternalProductIdentifier getParams() {
        return params;
    }

    public void setParams(@NonNull ExternalProductIdentifier params) {
        this.params = params;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public boolean forRebuy() {
        // Each flag method matches the whole action code exactly, so at most one of the three is
        // true for a given action.
        return getAction().equals("PRODUCT_EXTERNAL_REBUY");
    }

    @Override
    public boolean forTopSeller() {
        return getAction().equals("PRODUCT_EXTERNAL_PERSONAL_TOPSELLER");
    }

    @Override
    public boolean forFavorites() {
        return getAction().equals("PRODUCT_EXTERNAL_CREATE_FAVORITE");
    }

    @Override
    public boolean isExternal() {
		return true;
	}

    @Nullable
    public List<BaseLayoutBlock> getLayoutBlockList() {
        return layoutBlocks;
    }

    /**
     * Both delegating getters need cartProduct to be set; with a null cart product they throw
     * NullPointerException.
     */
    public ProductIdentifier getProductIdentifier() {
        return cartProduct.getProductIdentifier();
    }

    @NonNull
    public String getTicketMatchingName() {
        return cartProduct.getTicketMatchingName();
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        parcel.writeString(action);
        parcel.writeParcelable(cartProduct, flags);
        parcel.writeParcelable(params, flags);
        ParcelUtils.writeCollection(parcel, layoutBlocks, flags);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof TicketActionExternal)) return false;

        TicketActionExternal that = (TicketActionExternal) o;

        // The comparison covers action, cart product, identifier and layout blocks but not
        // topSellerHash, so two actions that differ only in hash are equal.
        if (!Objects.equals(action, that.action)) return false;
        if (!Objects.equals(cartProduct, that.cartProduct)) return false;
        if (!Objects.equals(params, that.params)) return false;
        return Objects.equals(layoutBlocks, that.layoutBlocks);
    }

    @Override
    public int hashCode() {
        // Combines the same four fields that equals compares, using multiplier 31, with a null
        // field contributing 0.
        int result = action != null ? action.hashCode() : 0;
        result = 31 * result + (cartProduct != null ? cartProduct.hashCode() : 0);
        result = 31 * result + (params != null ? params.hashCode() : 0);
        result = 31 * result + (layoutBlocks != null ? layoutBlocks.hashCode() : 0);
        return result;
    }

    @Override
    public String getHash() {
        return topSellerHash;
    }

    /**
     * Every DTO layout block is mapped through BaseLayoutBlock.fromDto into a new list. The cart
     * product and identifier are converted by their own fromDto methods, and the action and hash
     * are taken straight from the DTO.
     */
    public static TicketActionExternal fromDto(TicketActionDto.TicketActionExternalDto ticketActionExternalDto) {
        return new TicketActionExternal(
            ticketActionExternalDto.getAction(),
            CartProduct.fromDto(ticketActionExternalDto.getCartProduct()),
            ExternalProductIdentifier.fromDto(ticketActionExternalDto.getExternalProductIdentifierDto()),
            ticketActionExternalDto.getLayoutBlocks().stream()
                .map(BaseLayoutBlock::fromDto)
                .collect(Collectors.toList()),
            ticketActionExternalDto.getTopSellerHash()
        );

    }
}
