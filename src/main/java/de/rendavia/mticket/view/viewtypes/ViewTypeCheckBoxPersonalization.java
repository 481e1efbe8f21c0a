/*
 * Drives a checkbox that decides whether the block's personal fields are shown: checked hides
 * them, unchecked shows them and counts as personalized. Both value changes and view creation
 * route through setChildVisibility, which on its first call scans the block for FieldTypeDefault
 * fields and afterwards reuses that list. Unchecking with contacts permission opens a dialog to
 * enter data manually or pick a contact from the address book.
 */
package de.rendavia.mticket.view.viewtypes;

import android.content.DialogInterface;
import android.view.View;

import androidx.appcompat.app.AlertDialog;

import de.rendavia.mticket.common.LogCat;
import de.rendavia.mticket.common.PermissionUtils;
import de.rendavia.mticket.view.LayoutFieldManager;
import de.rendavia.mticket.view.eos.ui.viewholder.EosUiViewHolder;
import de.rendavia.mticket.view.fieldtype.FieldTypeDefault;
import de.rentero.mobile.android.R;

import java.util.ArrayList;
import java.util.Map;

public class ViewTypeCheckBoxPersonalization extends ViewTypeDialogCheckbox implements IViewTypePersonalizationSwitch {

    private static final String TAG = "ViewTypeCheckBoxPersonalization";

    /**
     * Filled once, on the first setChildVisibility call; fields added to the block later are not
     * picked up.
     */
    private final ArrayList<LayoutFieldManager> mPersonalizationViews = new ArrayList<>();
    private boolean mViewsFound = false;

    public ViewTypeCheckBoxPersonalization(LayoutFieldManager fieldView) {
        super(fieldView, "personalization_property");
    }

    @Override
    protected void setInitalState() {
        // The field starts checked, meaning not personalized.
        getViewHolder().setChecked(true);
    }

    @Override
    public void onViewClick(EosUiViewHolder viewHolder) {
        super.onViewClick(viewHolder);

        // The dialog is only offered when contacts may be read; without that permission no dialog
        // appears.
        if (!isChecked() && PermissionUtils.hasContactsPermission(getContext())) {
            showDialog();
        }
    }

    @Override
    public void onViewCreated() {
        setChildVisibility(isChecked());
    }

    @Override
    public void setValue(String value) {
        // Example: "false" shows the child fields and stores "false"; "{}" counts as checked and
        // stores "true"; any other text shows the fields and stores "false".
        if (value.equals("true") || value.equals("false")) {
            setChildVisibility(Boolean.parseBoolean(value));
            super.setValue(value);
        } else if (value.equals("{}")) {
            setChildVisibility(true);
            super.setValue("true");
        } else {
            setChildVisibility(false);
            super.setValue("false");
        }
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // The address-book choice closes the dialog before the fragment opens the contact picker;
        // the superclass still receives every button press.
        if (which == AlertDialog.BUTTON_NEGATIVE) {
            dialog.dismiss();
            getFragment().startContactPicker();
        }
        super.onClick(dialog, which);
    }

    @Override
    public void buildDialog(AlertDialog.Builder builder) {
        // Clears the label title set in createDialog, so only the question message shows.
        builder.setTitle(null);
        builder.setMessage(getContext().getResources().getString(R.string.eos_ms_contact_chooser_title));
        builder.setPositiveButton(R.string.eos_ms_contact_chosser_insert_manually, this);
        builder.setNegativeButton(R.string.eos_ms_contact_chooser_address_book, this);
    }

    @Override
    public boolean isPersonalized() {
        return !isChecked();
    }

    private void setChildVisibility(boolean checkboxChecked) {
        // Inverted because a checked box means not personalized, so the child fields are hidden.
        int visibility = checkboxChecked ? View.GONE : View.VISIBLE;
        if (mViewsFound) {
            for (LayoutFieldManager layoutFieldManager : mPersonalizationViews) {
                layoutFieldManager.getViewType().getViewHolder().getView().setVisibility(visibility);
                layoutFieldManager.getViewType().resetError();
            }
        } else {
            // Set before the loop so the block is scanned only once.
            mViewsFound = true;
            for (LayoutFieldManager layoutFieldManager : getLayoutFieldManager().getBlock().getLayoutFieldManagerList()) {
                if (layoutFieldManager.getFieldType() instanceof FieldTypeDefault) {
                    layoutFieldManager.getViewType().getViewHolder().getView().setVisibility(visibility);
                    // Clearing errors keeps a field from holding a stale validation message when
                    // it is hidden or shown.
                    layoutFieldManager.getViewType().resetError();
                    mPersonalizationViews.add(layoutFieldManager);
                } else {
                    // Fields of other types are left alone and only logged.
                    LogCat.w(TAG, "setChildVisibility: viewType=" + layoutFieldManager.getViewType());
                }
            }
        }
    }

    /**
     * Leaves the summary untouched, so this checkbox never appears in it.
     */
    @Override
    public void fillSummary(Map<String, String> summary, boolean onlyFavouritesEntries) {
        // we don't want our values to appear on a summary.
    }

}
