package de.rendavia.mticket.view.viewtypes;

import android.app.Dialog;
import android.view.LayoutInflater;

import com.google.gson.JsonObject;

import de.rendavia.mticket.model.product.BaseLayoutField;
import de.rendavia.mticket.view.LayoutFieldManager;
import de.rendavia.mticket.view.eos.ui.viewholder.EosUiViewHolder;
import de.rendavia.mticket.view.eos.ui.viewholder.EosUiViewHolderListItem;
import de.rentero.mobile.android.R;

import eos.uptrade.ui_components.EosUiListItem;

/**
 * A form field shown as list item whose value is chosen in a dialog; a tap opens the dialog.
 */
public abstract class ViewTypeDialog extends ViewType {

    private Dialog mDialog;

    public ViewTypeDialog(LayoutFieldManager fieldView) {
        super(fieldView);
    }

    public ViewTypeDialog(LayoutFieldManager fieldView, String iconIdentifier) {
        super(fieldView, iconIdentifier);
    }

    @Override
    protected EosUiViewHolder onCreateView(LayoutInflater inflater, BaseLayoutField model) {
        final EosUiListItem item = new EosUiListItem(getContext(), null, R.attr.eosUiListItemIconStyle);
        final EosUiViewHolderListItem holder = new EosUiViewHolderListItem(item);
        holder.setHeadlineText(model.getLabel());
        return holder;
    }

    /**
     * @return the dialog to choose the value with, or null when there is none
     */
    public abstract Dialog createDialog();

    /**
     * Opens the dialog unless the field cannot be changed or its dialog is already open.
     */
    public void showDialog() {
        if (!isChangable() || (mDialog != null && mDialog.isShowing())) {
            return;
        }
        mDialog = createDialog();
        if (mDialog != null) {
            mDialog.show();
        }
    }

    @Override
    protected void onViewClick(EosUiViewHolder viewHolder) {
        showDialog();
    }

    @Override
    public void putJsonValue(JsonObject json, boolean ignoreLocalErrors, boolean onlyFavouriteEntries) {
        addPropertyToRequestBlock(json, getValue());
    }

    @Override
    public void onDestroy() {
        if (mDialog != null && mDialog.isShowing()) {
            mDialog.dismiss();
        }
        super.onDestroy();
    }
}
