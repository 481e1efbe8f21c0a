/*
 * Represents a boolean field whose value is the toggle's checked state rather than a stored
 * string. getValue reads the toggle, and headline text handed to the holder is parsed as a boolean
 * and applied to the toggle. A tap flips the state through setValue. The dialog from
 * ViewTypeDialog matters only to subclasses that add a question in buildDialog. The request gets
 * the state as a JSON boolean.
 */
package de.rendavia.mticket.view.viewtypes;

import android.app.Dialog;
import android.content.DialogInterface;
import android.view.LayoutInflater;

import androidx.appcompat.app.AlertDialog;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.gson.JsonObject;

import de.rendavia.mticket.model.product.BaseLayoutField;
import de.rendavia.mticket.view.LayoutFieldManager;
import de.rendavia.mticket.view.eos.ui.viewholder.EosUiViewHolder;
import de.rendavia.mticket.view.eos.ui.viewholder.EosUiViewHolderListItem;
import de.rentero.mobile.android.R;

import eos.uptrade.ui_components.EosUiListItem;

/**
 * A yes/no field shown as toggle; a tap switches it. Subclasses may ask something in a dialog
 * ({@link #buildDialog(AlertDialog.Builder)}), which they open with {@link #showDialog()}.
 */
public abstract class ViewTypeDialogCheckbox extends ViewTypeDialog implements DialogInterface.OnClickListener {

    private EosUiViewHolderListItem mHolder;

    public ViewTypeDialogCheckbox(LayoutFieldManager fieldView, String iconIdentifier) {
        super(fieldView, iconIdentifier);
        // Runs inside the constructor, before a subclass's own fields are initialised, so an
        // override may only use state that exists by then; getViewHolder() must already return a
        // holder here.
        setInitalState();
    }

    @Override
    protected EosUiViewHolder onCreateView(LayoutInflater inflater, BaseLayoutField model) {
        final EosUiListItem item = new EosUiListItem(getContext(), null, R.attr.eosUiListItemIconToggleStyle);
        item.setHeadlineText(model.getLabel());
        // The label is written once on the item. The holder's headline setter is repurposed so
        // that showing a value sets the toggle: "true" in any letter case checks it, and anything
        // else, null included, unchecks it.
        mHolder = new EosUiViewHolderListItem(item) {
            @Override
            public void setHeadlineText(CharSequence text) {
                // the label stays; the value is the toggle's state
                item.setChecked(Boolean.parseBoolean(text != null ? text.toString() : null));
            }
        };
        return mHolder;
    }

    @Override
    public EosUiViewHolderListItem getViewHolder() {
        return mHolder;
    }

    /**
     * The state the toggle starts in: the field's value from its content, else unchecked.
     */
    protected void setInitalState() {
        getViewHolder().setChecked(false);
    }

    public boolean isChecked() {
        return getViewHolder().getListItem().isChecked();
    }

    @Override
    protected void onViewClick(EosUiViewHolder viewHolder) {
        if (!isChangable()) {
            return;
        }
        // The new value is the negated current state; for example, a checked toggle gives "false".
        setValue(String.valueOf(!isChecked()));
    }

    @Override
    public String getValue() {
        return String.valueOf(isChecked());
    }

    @Override
    public Dialog createDialog() {
        final AlertDialog.Builder builder = new MaterialAlertDialogBuilder(getContext());
        builder.setTitle(getModel().getLabel());
        buildDialog(builder);
        return builder.create();
    }

    public void buildDialog(AlertDialog.Builder builder) {
        // no question by default
    }

    /**
     * Any dialog button wired to this listener just closes the dialog.
     */
    @Override
    public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
    }

    @Override
    public void putJsonValue(JsonObject json, boolean ignoreLocalErrors, boolean onlyFavouriteEntries) {
        addPropertyToRequestBlock(json, isChecked());
    }
}
