package de.rendavia.mticket.model.cartprice;

import android.content.Context;
import android.os.Parcel;

import de.rendavia.mobileservice.cartPrice.dto.CartPriceRequestDto;
import de.rendavia.mticket.common.ParcelUtils;

import java.util.Iterator;

/**
 * The body of a cart price request: the cart the customer is putting together (products and
 * vouchers), priced by the server on every change.
 */
public class CartPriceRequestBody {

    private Cart cart = new Cart();

    public Cart getCart() {
        return cart;
    }

    /**
     * A deep copy: changes to the copy's cart leave this body's cart as it is.
     */
    public CartPriceRequestBody copy() {
        final CartPriceRequestBody copy = new CartPriceRequestBody();
        final Parcel parcel = Parcel.obtain();
        try {
            copy.cart = ParcelUtils.copy(parcel, cart, Cart.class.getClassLoader());
        } finally {
            parcel.recycle();
        }
        return copy;
    }

    public CartPriceRequestDto toDto() {
        return new CartPriceRequestDto(null, cart.toDto());
    }

    /**
     * Removes the products that may no longer stay in the cart (see CartProduct.shouldStayInCart)
     * and returns how many were removed.
     */
    public int checkAndRemoveForgottenProducts(final Context context) {
        int forgottenProducts = 0;
        final Iterator<CartProduct> iterator = cart.getProducts().iterator();
        while (iterator.hasNext()) {
            if (!iterator.next().shouldStayInCart(context)) {
                iterator.remove();
                forgottenProducts++;
            }
        }
        return forgottenProducts;
    }
}
