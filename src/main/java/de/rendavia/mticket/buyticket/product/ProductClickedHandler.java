/*
 * Routes a tapped product to the screen or handler that its NextAction names, through static
 * methods only. onProductClicked tracks the parent list item, records in the argument bundle where
 * the click came from, and then switches on the action tag. Internal products open
 * ProductFragment, external ones open ExternalProductFragment with a JSON external identifier, and
 * filter-string products go to the host app's registered ExternalProductReceivers. Any other tag
 * shows an error dialog.
 */
package de.rendavia.mticket.buyticket.product;

import android.os.Bundle;
import android.text.TextUtils;

import androidx.fragment.app.Fragment;

import de.rendavia.mticket.RenteroActivity;
import de.rendavia.mticket.backend.BackendManager;
import de.rendavia.mticket.common.GsonUtils;
import de.rendavia.mticket.common.LogCat;
import de.rendavia.mticket.dialog.CustomErrorDialog;
import de.rendavia.mticket.internal.RenteroLibraryInternal;
import de.rendavia.mticket.model.cartprice.CartProduct;
import de.rendavia.mticket.model.product.BaseFavorite;
import de.rendavia.mticket.model.product.BaseProduct;
import de.rendavia.mticket.model.product.ExternalProductIdentifier;
import de.rendavia.mticket.model.product.ProductIdentifier;
import de.rendavia.mticket.model.product.category_tree.ProductTreeNode;
import de.rendavia.mticket.model.product.category_tree.app_models.NextAction;
import de.rendavia.mticket.tracking.Tracking;
import de.rentero.mobile.android.R;

import java.util.Set;

/**
 * Handles the different cases and sub-tree nodes clicked by user.
 * Just helper class. Don't instantiate this class.
 */
public class ProductClickedHandler {

    private static final String TAG = "ProductClickedHandler";

    private ProductClickedHandler() {

    }

    public static void onProductClicked(ProductTreeNode productTreeNode, RenteroActivity renteroActivity, String parentGa) {
        // Tree-node clicks carry no favourite and no fare price, so their origin is always
        // recorded as direct.
        ProductClickedHandler.onProductClicked(productTreeNode.getBaseProduct(), null, null, renteroActivity, parentGa);
    }

    public static void onProductClicked(BaseProduct baseProduct, BaseFavorite favorite, CartProduct farePrice, RenteroActivity renteroActivity, String parentGa) {
        final NextAction nextAction = baseProduct.getNextAction();
        final Bundle args = new Bundle();
        final String nextActionTag = nextAction.getAction();
        final ProductIdentifier productIdentifier = baseProduct.getProductIdentifier();
        // isGraphic is true only when the string holds at least one non-whitespace printable
        // character, so blank parent labels are not tracked.
        if (parentGa != null && TextUtils.isGraphic(parentGa)) {
            Tracking.getTracker().trackListItemEvent(parentGa, null);
        }
        // The favourite takes precedence over the fare price: with both set the origin is
        // favourite, with only a fare price it is personal_topseller, and with neither it is
        // direct.
        args.putString("origin", favorite != null ? "favourite" : farePrice != null ? "personal_topseller" : "direct");
        switch (nextActionTag) {
            case "PRODUCT_RENTERO":
                handleProductInternal(renteroActivity, args, productIdentifier, favorite);
                break;
            case "PRODUCT_EXTERNAL":
                handleProductExternal(renteroActivity, nextAction, args, productIdentifier, favorite);
                break;
            case "PRODUCT_EXTERNAL_HAFAS":
                handleProductExternalHafas(renteroActivity, nextAction);
                break;
            default:
                CustomErrorDialog.build(renteroActivity, R.string.eos_ms_unkown_next_action).show();
        }
    }

    private static void handleProductExternal(RenteroActivity renteroActivity, NextAction nextAction, Bundle args, ProductIdentifier productIdentifier, BaseFavorite favorite) {
        ExternalProductIdentifier externalProductIdentifier = new ExternalProductIdentifier(
                nextAction.getParams().getRef(),
                nextAction.getParams().getPath(),
                nextAction.getParams().getService());
        // Unlike the internal case, the product identifier is always passed here, and the
        // favourite is added as a Parcelable on top of it when present.
        args.putString("product_identifier", productIdentifier.getSerializedJsonString());
        args.putString(ExternalProductFragment.ARG_EXTERNAL_IDENTIFIER, GsonUtils.getGson().toJson(externalProductIdentifier));
        if (favorite != null) {
            args.putParcelable(ExternalProductFragment.ARG_FAVORITE, favorite);
        }
        final Fragment externalProductFragment = new ExternalProductFragment();
        externalProductFragment.setArguments(args);
        renteroActivity.getEosFragmentManager().performFragmentTransaction(externalProductFragment, "ExternalProductFragment");
    }

    private static void handleProductExternalHafas(RenteroActivity renteroActivity, NextAction nextAction) {
        // A missing filter-strings feature is handled like an unknown action: the user sees the
        // same error dialog and no receiver is called.
        if (!BackendManager.getActiveBackend().hasFeatureFilterStrings()) {
            CustomErrorDialog.build(renteroActivity, renteroActivity.getString(R.string.eos_ms_unkown_next_action)).show();
            LogCat.e(TAG, "Licence for filter strings is missing.");
            return;
        }

        final Set<ExternalProductReceiver> externalProductReceivers = RenteroLibraryInternal.getExternalProductReceiverSet();
        // An empty receiver set is thrown as an exception rather than shown in a dialog, since it
        // means the host app never registered a receiver.
        if (externalProductReceivers.isEmpty()) {
            throw new FilterStringException("Integrating app did not register ExternalProductReceiver. " +
                    "Use RenteroLibrary.addExternalProductReceiver(ExternalProductReceiver externalProductReceiver).");
        }

        // The path is the filter string handed to receivers, so a null or empty path ends handling
        // with a dialog before any receiver is called.
        if (nextAction.getParams() == null || nextAction.getParams().getPath() == null || nextAction.getParams().getPath().isEmpty()) {
            CustomErrorDialog.build(renteroActivity, renteroActivity.getString(R.string.eos_ms_unkown_next_action)).show();
            LogCat.e(TAG, "No filter string configured for this Product.");
            return;
        }

        boolean onProductSelectedWasCalledSuccessfully = false;
        // Receivers are tried one after another until one returns true, and the remaining
        // receivers are not called.
        for (ExternalProductReceiver externalProductReceiver : externalProductReceivers) {
            if (!onProductSelectedWasCalledSuccessfully) {
                onProductSelectedWasCalledSuccessfully = externalProductReceiver.onProductSelected(renteroActivity, nextAction.getParams().getPath(), nextAction.getParams().getService());
            } else {
                break;
            }
        }

        // Reached only when every receiver returned false, meaning nobody accepted the filter
        // string.
        if (!onProductSelectedWasCalledSuccessfully) {
            throw new FilterStringException("Integrating app did not handle filter string as expected. OnProductSelected = true is expected.");
        }
    }

    private static void handleProductInternal(RenteroActivity renteroActivity, Bundle args, ProductIdentifier productIdentifier, BaseFavorite favorite) {
        // A favourite is opened by its id alone, and only without a favourite is the serialised
        // product identifier passed.
        if (favorite != null) {
            args.putLong(ProductFragment.ARG_FAVOURITE_ID, favorite.getFavoriteId());
        } else {
            args.putString("product_identifier", productIdentifier.getSerializedJsonString());
        }
        final Fragment productFragment = new ProductFragment();
        productFragment.setArguments(args);
        renteroActivity.getEosFragmentManager().performFragmentTransaction(productFragment, "ProductFragment");
    }
}
