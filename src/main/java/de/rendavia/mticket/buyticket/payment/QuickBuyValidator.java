/*
 * Decides whether quick buy may be offered by running a chain of checks over the shared
 * isQuickBuyAvailable flag, each of which can only keep it true or turn it false. Both
 * isQuickBuyAvailable overloads run the checks in fixed order: the backend quick-buy feature,
 * login or anonymous purchase, the cart contents and vouchers. The overload taking a
 * CartPriceResponse also checks account fields. Because the flag starts true and no check sets it
 * back to true once it is false, a false result carries over into every later call on the same
 * instance.
 */
package de.rendavia.mticket.buyticket.payment;

import de.rendavia.mticket.backend.BackendManager;
import de.rendavia.mticket.model.cartprice.Cart;
import de.rendavia.mticket.model.cartprice.CartPriceResponse;
import de.rendavia.mticket.model.cartprice.CartProduct;
import de.rendavia.mticket.session.MobileShopAuthType;

public class QuickBuyValidator {

    private boolean isQuickBuyAvailable = true;

    @SuppressWarnings("RedundantIfStatement")
    private void validateLicenseQuickCheckout() {
        isQuickBuyAvailable = isQuickBuyAvailable && BackendManager.getActiveBackend().hasFeatureQuickBuy();
    }

    /**
     * Passes when the user is authorised, or when the product, the backend and the anonymous
     * purchase type all allow anonymous buying. Every other case clears the flag.
     * anonymousPurchaseType is dereferenced only after the first two anonymous conditions are
     * true.
     */
    private void validateLoggedIn(MobileShopAuthType mobileShopAuthType, boolean hasProductAnonymousPurchase, String anonymousPurchaseType) {
        if (!isQuickBuyAvailable) {
            return;
        }

        if (mobileShopAuthType == MobileShopAuthType.AUTHORIZATION) { // return if logged in
            return;
        }

        if (hasProductAnonymousPurchase && BackendManager.getActiveBackend().hasFeatureAnonymousPurchase() && !anonymousPurchaseType.equals("none")) {
            return;
        }

        isQuickBuyAvailable = false;
    }

    @SuppressWarnings("RedundantIfStatement")
    private void validateLicenseCart(Cart cart, String guid) {
        if (!isQuickBuyAvailable) {
            return;
        }

        // Without the shopping-cart feature the cart contents are not checked at all, and the
        // flag, already known to be true here, stays true.
        if (!BackendManager.getActiveBackend().hasFeatureShoppingCart()) {
            isQuickBuyAvailable = true;
            return;
        }

        isQuickBuyAvailable = validateCartContent(cart, guid);
    }

    /**
     * Example: an empty cart gives true, and a cart holding only the product with this guid gives
     * true. A single other product gives false, and two or more products give false whatever they
     * are.
     */
    private boolean validateCartContent(Cart cart, String guid) {
        final int size = cart.getProducts().size();

        if (size > 0) { // has products
            if (size > 1) { // more than one product
                return false;
            }

            return isGuidAlreadyInCart(cart, guid);
        }

        return true;
    }

    private boolean isGuidAlreadyInCart(Cart cart, String guid) {
        final CartProduct product = cart.getProduct(guid);
        return product != null;
    }

    @SuppressWarnings("ConstantConditions")
    private void validateHasVoucher(Cart cart, boolean hasCartContextStorageVoucher) {
        isQuickBuyAvailable = isQuickBuyAvailable && !cart.hasVoucher() && !hasCartContextStorageVoucher;
    }

    private void validateHasAccountFields(CartPriceResponse cartPriceResponse) {
        isQuickBuyAvailable = isQuickBuyAvailable && !cartPriceResponse.hasAccountFields();
    }

    boolean isQuickBuyAvailable(MobileShopAuthType mobileShopAuthType, boolean hasProductAnonymousPurchase, String guid, CartPriceResponse cartPriceResponse, String anonymousPurchaseType, boolean hasCartContextStorageVoucher) {
        validateLicenseQuickCheckout();
        validateLoggedIn(mobileShopAuthType, hasProductAnonymousPurchase, anonymousPurchaseType);
        validateLicenseCart(cartPriceResponse.getCart(), guid);
        validateHasVoucher(cartPriceResponse.getCart(), hasCartContextStorageVoucher);
        validateHasAccountFields(cartPriceResponse);
        return isQuickBuyAvailable;
    }

    public boolean isQuickBuyAvailable(MobileShopAuthType mobileShopAuthType, boolean hasProductAnonymousPurchase, String guid, Cart cart, String anonymousPurchaseType, boolean hasCartContextStorageVoucher) {
        validateLicenseQuickCheckout();
        validateLoggedIn(mobileShopAuthType, hasProductAnonymousPurchase, anonymousPurchaseType);
        validateLicenseCart(cart, guid);
        validateHasVoucher(cart, hasCartContextStorageVoucher);
        return isQuickBuyAvailable;
    }
}
