/*
 * Plain holder that pairs a string identifier with a cart product, with no validation and no
 * behaviour beyond its getters and setters.
 */
package de.rendavia.mticket.model.product;

import de.rendavia.mticket.model.cartprice.CartProduct;

public class ProductPreset {

    private String identifier;
    private CartProduct cartProduct;

    public ProductPreset() {

    }

    public ProductPreset(String identifier, CartProduct cartProduct) {
        this.identifier = identifier;
        this.cartProduct = cartProduct;
    }

    public String getIdentifier() {
        return identifier;
    }

    public void setIdentifier(String identifier) {
        this.identifier = identifier;
    }

    public CartProduct getCartProduct() {
        return cartProduct;
    }

    public void setCartProduct(CartProduct cartProduct) {
        this.cartProduct = cartProduct;
    }

}
