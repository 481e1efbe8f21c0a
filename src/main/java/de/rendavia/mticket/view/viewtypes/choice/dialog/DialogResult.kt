/*
 * Models how a choice dialog ended: cancelled, neutral button, or confirmed with a value.
 */
package de.rendavia.mticket.view.viewtypes.choice.dialog

sealed class DialogResult<T> {
    class Cancel<T> : DialogResult<T>()

    class Neutral<T> : DialogResult<T>()

    data class Positive<T>(val value: T) : DialogResult<T>()
}
