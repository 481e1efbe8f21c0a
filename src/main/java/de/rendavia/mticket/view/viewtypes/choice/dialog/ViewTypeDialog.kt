/*
 * Wraps a Material alert dialog builder: subclasses set the list, view and buttons on the builder
 * in their init, and show builds and displays the dialog. dialog stays null until show runs, so
 * dismiss before then does nothing.
 */
package de.rendavia.mticket.view.viewtypes.choice.dialog

import android.content.Context
import android.content.DialogInterface
import android.view.View

import androidx.annotation.StringRes
import androidx.appcompat.app.AlertDialog

import com.google.android.material.dialog.MaterialAlertDialogBuilder

/**
 * Class for ViewTypes which use a dialog to let the user choose an option.
 */
abstract class ViewTypeDialog<T>(val context: Context, var callback: DialogCallback<T>? = null, title: String) {
    /**
     * Set only by show; each call to show builds a new dialog from the same builder.
     */
    var dialog: AlertDialog? = null
        private set

    private var dialogBuilder: MaterialAlertDialogBuilder = MaterialAlertDialogBuilder(context)

    init {
        dialogBuilder.setTitle(title)
    }

    /**
     * Overrides must call super first, since dialog is null until this runs.
     */
    open fun show() {
        dialog = dialogBuilder.show()
    }

    fun dismiss() {
        dialog?.dismiss()
    }

    /**
     * selectedElement marks the item checked at first; the listener receives the tapped index.
     */
    fun setSingleChoiceItems(items: List<String>, selectedElement: Int, listener: DialogInterface.OnClickListener) {
        dialogBuilder.setSingleChoiceItems(items.toTypedArray(), selectedElement, listener)
    }

    fun setContentView(view: View) {
        dialogBuilder.setView(view)
    }

    fun setPositiveButton(@StringRes id: Int, listener: DialogInterface.OnClickListener) {
        dialogBuilder.setPositiveButton(id, listener)
    }

    fun setNeutralButton(@StringRes id: Int, listener: DialogInterface.OnClickListener) {
        dialogBuilder.setNeutralButton(id, listener)
    }

    fun setNegativeButton(@StringRes id: Int, listener: DialogInterface.OnClickListener) {
        dialogBuilder.setNegativeButton(id, listener)
    }
}
