/*
 * Shows the credit amount as a list item with a credit icon and the field's label as its
 * description, and sends the amount as a plain property of the request. Nothing in this class lets
 * the customer change the value.
 */
package de.rendavia.mticket.view.viewtypes;

import android.view.LayoutInflater;

import com.google.gson.JsonObject;

import de.rendavia.mticket.model.product.BaseLayoutField;
import de.rendavia.mticket.view.LayoutFieldManager;
import de.rendavia.mticket.view.eos.ui.viewholder.EosUiViewHolder;
import de.rendavia.mticket.view.eos.ui.viewholder.EosUiViewHolderListItem;
import de.rentero.mobile.android.R;

import eos.uptrade.ui_components.EosUiListItem;

/**
 * The amount of the customer's credit a product uses; the cart price sets it.
 */
public class ViewTypeCreditAmount extends ViewType {

    public ViewTypeCreditAmount(LayoutFieldManager fieldView) {
        super(fieldView);
    }

    @Override
    protected EosUiViewHolder onCreateView(LayoutInflater inflater, BaseLayoutField model) {
        final EosUiListItem item = new EosUiListItem(getContext(), null, R.attr.eosUiListItemIconLabelStyle);
        // Not every list item style provides a left icon view; without one, the item is shown with
        // no icon.
        if (item.getLeftIconView() != null) {
            item.getLeftIconView().setIconDrawableRes(R.drawable.eos_ui_ic_credits);
        }
        final EosUiViewHolderListItem holder = new EosUiViewHolderListItem(item);
        holder.setDescriptionText(model.getLabel());
        return holder;
    }

    @Override
    protected void onViewClick(EosUiViewHolder viewHolder) {
        // the amount is set by the cart price, not by the customer
    }

    @Override
    public void putJsonValue(JsonObject json, boolean ignoreLocalErrors, boolean onlyFavouriteEntries) {
        // Without a value, the property is left out of the request entirely rather than sent as
        // null.
        if (hasValue()) {
            addPropertyToRequestBlock(json, getValue());
        }
    }
}
