/*
 * Shows the selected payment method as a single list item and opens the payment list when it is
 * tapped. setValue parses a JSON string into a Payment and refreshes the item. The refresh sets a
 * placeholder logo, then tries a locally stored logo resource, then the logo URL. Only the
 * payment's id is written to the request. onCreateView must run before initValue or setValue,
 * because the refresh writes into the view holder it creates.
 */
package de.rendavia.mticket.view.viewtypes;

import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;

import androidx.core.content.res.ResourcesCompat;

import com.google.gson.JsonObject;
import com.google.gson.JsonSyntaxException;

import de.rendavia.mticket.buyticket.payment.PaymentListFragment;
import de.rendavia.mticket.cache.UrlDrawableCache;
import de.rendavia.mticket.common.GsonUtils;
import de.rendavia.mticket.common.LogCat;
import de.rendavia.mticket.internal.RenteroLibraryInternal;
import de.rendavia.mticket.model.payment.Payment;
import de.rendavia.mticket.model.product.BaseLayoutField;
import de.rendavia.mticket.view.LayoutFieldManager;
import de.rendavia.mticket.view.eos.ui.viewholder.EosUiViewHolder;
import de.rendavia.mticket.view.eos.ui.viewholder.EosUiViewHolderListItemPayment;
import de.rentero.mobile.android.R;

import eos.uptrade.ui_components.EosUiListItemPayment;

public class ViewTypePaymentChoice extends ViewType {
    private static final String TAG = "ViewTypePaymentChoice";

    /**
     * Created in onCreateView; updateViewHolder reaches it through getViewHolder.
     */
    private EosUiViewHolderListItemPayment mViewHolder;

    /**
     * Null until setValue parses a payment; while null, putJsonValue writes nothing and the item
     * shows the "no payment selected" headline.
     */
    private Payment mPayment;

    public ViewTypePaymentChoice(LayoutFieldManager layoutFieldManager) {
        super(layoutFieldManager);
    }

    @Override
    protected EosUiViewHolderListItemPayment onCreateView(LayoutInflater layoutInflater, BaseLayoutField layoutField) {
        // The item is built in code with the small payment item style instead of being inflated
        // from a layout.
        EosUiListItemPayment item = new EosUiListItemPayment(getContext(), null, R.attr.eosUiListItemPaymentSmallStyle);
        mViewHolder = new EosUiViewHolderListItemPayment(item, getContext());
        return mViewHolder;
    }

    @Override
    public void initValue() {
        updateViewHolder();
    }

    @Override
    public EosUiViewHolderListItemPayment getViewHolder() {
        return mViewHolder;
    }

    @Override
    public void onViewClick(EosUiViewHolder eosUiViewHolder) {
        LayoutFieldManager layoutFieldManager = getLayoutFieldManager();

        //clear focus before change fragment
        View currentFocus = layoutFieldManager.getBlock().getFragment().getActivity().getCurrentFocus();

        if (currentFocus != null) {
            currentFocus.clearFocus();
        }

        // Focus is cleared first so the focused view does not keep focus while the fragment
        // changes.
        startFragment(new PaymentListFragment(false), "PaymentListFragment");
    }

    @Override
    public boolean saveToFavorites() {
        // can't save payment method in favorites
        return false;
    }

    @Override
    public void putJsonValue(JsonObject json, boolean ignoreLocalErrors, boolean isFavoritesSave) {
        final Payment payment = mPayment;
        if (payment != null) {
            String id = payment.getId();

            // Only the id goes into the request, not the other payment fields.
            addPropertyToRequestBlock(json, id);
        }
    }

    @Override
    public String getJsonFieldName() {
        return "id";
    }

    @Override
    public void setValue(String rawValue) {
        // If the JSON is malformed, the exception is only logged; mPayment keeps its previous
        // value and the view is not refreshed.
        try {
            // error case is only logged
            mPayment = GsonUtils.getGson().fromJson(rawValue, Payment.class);

            updateViewHolder();
        } catch (JsonSyntaxException exc) {
            LogCat.w(TAG, exc.getClass().getName() + exc.getMessage());
        }
    }

    private void updateViewHolder() {
        // The placeholder logo is always set first, so a logo from an earlier payment does not
        // stay when the new one has no image.
        Drawable unknownDrawable = ResourcesCompat.getDrawable(getResources(), R.drawable.eos_ms_payment_logo_unknown, getContext()
                .getTheme());
        getViewHolder().setPaymentImage(unknownDrawable);

        final Payment payment = mPayment;
        if (payment != null) {
            getViewHolder().setHeadlineText(payment.getName());
            final String identifier = payment.getLogoResourceIdentifier();
            // TextUtils.isGraphic rejects empty or whitespace-only identifiers, so those skip the
            // resource lookup.
            if (identifier != null && TextUtils.isGraphic(identifier)) {
                // The callback decodes the resource stream when one is found; with a null stream
                // it falls back to the payment's logo URL.
                RenteroLibraryInternal.asyncOpenResourceByKey(getContext(), this, identifier, (key, inputStream) -> {
                    // image found
                    if (inputStream != null) {
                        TypedValue typedValue = new TypedValue();
                        // The stream is marked as default (160 dpi) density, so the decoded image
                        // is scaled for the screen density.
                        typedValue.density = TypedValue.DENSITY_DEFAULT;
                        Drawable drawable = Drawable.createFromResourceStream(null, typedValue, inputStream, null);
                        getViewHolder().setPaymentImage(drawable);

                        // image not found on the device, so use the given url drawable
                    } else if (mPayment.getLogoUrl() != null && TextUtils.isGraphic(mPayment.getLogoUrl())) {
                        UrlDrawableCache.getDrawable(mPayment.getLogoUrl(), getViewHolder().getPaymentListItem().getPaymentIcon());
                    }
                });
            } else if (payment.getLogoUrl() != null && TextUtils.isGraphic(payment.getLogoUrl())) {
                // if no rsc identifier is given, check if we have an url and use this instead
                UrlDrawableCache.getDrawable(payment.getLogoUrl(), getViewHolder().getPaymentListItem().getPaymentIcon());
            }
            // Stored payments show their hint text as the value; any other payment shows the
            // "change" string.
            if (payment.isStored()) {
                getViewHolder().setValueText(payment.getHintText());
            } else {
                getViewHolder().setValueText(getContext().getString(R.string.eos_ms_rentero_payment_change));
            }
        } else {
            // With no payment, only the headline changes; the placeholder logo set above stays.
            getViewHolder().setHeadlineText(getContext().getString(R.string.eos_ms_rentero_no_payment_selected));
        }
    }

}
