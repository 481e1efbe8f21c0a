package de.rendavia.mticket.model.ticket.action;

import android.os.Parcelable;

import de.rendavia.mobileservice.ticket.dto.TicketActionDto;
import de.rendavia.mticket.model.cartprice.CartProduct;

/**
 * An action a ticket offers (buy again, store as favorite, personal top seller), for a product of
 * the shop ({@link TicketActionInternal}) or of an external service ({@link TicketActionExternal}).
 */
public abstract class TicketAction implements Parcelable {

    public abstract String getAction();

    public abstract CartProduct getCartProduct();

    public abstract void setCartProduct(CartProduct cartProduct);

    public abstract boolean forRebuy();

    public abstract boolean forFavorites();

    public abstract boolean forTopSeller();

    public abstract boolean isExternal();

    public abstract String getHash();

    /**
     * Marks where the product of this action was chosen (e.g. "personal_topseller"): the origin
     * goes with its cart product into the purchase.
     */
    public void setOrigin(String origin) {
        final CartProduct cartProduct = getCartProduct();
        if (cartProduct != null) {
            cartProduct.setOrigin(origin);
        }
    }

    public static TicketAction fromDto(TicketActionDto dto) {
        if (dto instanceof TicketActionDto.TicketActionExternalDto) {
            return TicketActionExternal.fromDto((TicketActionDto.TicketActionExternalDto) dto);
        }
        return TicketActionInternal.fromDto((TicketActionDto.TicketActionInternalDto) dto);
    }
}
