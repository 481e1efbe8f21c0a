/*
 * Shows the choices' values as a single-choice list and reports the tapped entry as a Positive
 * result, closing the dialog on the first tap.
 */
package de.rendavia.mticket.view.viewtypes.choice.dialog

import android.content.Context
import android.content.DialogInterface

import androidx.appcompat.app.AlertDialog

import de.rendavia.mticket.view.viewtypes.content.Choice

class ViewTypeChoiceRadioListDialog(context: Context, title: String, private val listEntries: List<Choice> = listOf(), selectedElement: Int = 0, callback: DialogCallback<Choice>) : ViewTypeDialog<Choice>(
    context,
    callback,
    title,
), DialogInterface.OnClickListener {
    init {
        setSingleChoiceItems(listEntries.map { it.value }, selectedElement, this)
    }

    override fun onClick(dialog: DialogInterface, which: Int) {
        dismiss()

        // The checked position indexes listEntries directly because the list items were built from
        // listEntries in the same order. With nothing checked, no result is sent at all.
        val listView = (dialog as AlertDialog).listView
        if (listView.checkedItemCount > 0) {
            callback?.onDialogFinished(DialogResult.Positive(listEntries[listView.checkedItemPosition]))
        }
    }
}
