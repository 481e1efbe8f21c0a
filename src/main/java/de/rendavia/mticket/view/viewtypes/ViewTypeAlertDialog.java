package de.rendavia.mticket.view.viewtypes;

import androidx.appcompat.app.AlertDialog;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;

import de.rendavia.mticket.view.LayoutFieldManager;

/**
 * Extends ViewTypeDialog for Dialog-Builder creation.
 * <p>
 *
 * @see MaterialAlertDialogBuilder
 */
public abstract class ViewTypeAlertDialog extends ViewTypeDialog {

    public ViewTypeAlertDialog(LayoutFieldManager fieldView, String iconIdentifier) {
        super(fieldView, iconIdentifier);
    }

    @Override
    public AlertDialog createDialog() {
        // The label is set as title before buildDialog, so a subclass may replace or clear it.
        // Outside touches do not cancel the dialog.
        AlertDialog.Builder builder = new MaterialAlertDialogBuilder(getContext());
        builder.setTitle(getModel().getLabel());
        buildDialog(builder);
        AlertDialog dialog = builder.create();
        dialog.setCanceledOnTouchOutside(false);

        return dialog;
    }

    /**
     * In this method the MaterialAlertDialogBuilder should get his message and actions
     */
    public abstract void buildDialog(AlertDialog.Builder builder);
}
