package de.rendavia.mticket.view.viewtypes.choice.dialog

/**
 * Receives how a choice dialog ended.
 */
fun interface DialogCallback<T> {
    fun onDialogFinished(result: DialogResult<T>)
}
