/*
 * Receives one boolean answer on whether a product is purchasable.
 */
package de.rendavia.mticket;

public interface ProductPurchasableCallback {
    void onResult(boolean isPurchasable);
}
