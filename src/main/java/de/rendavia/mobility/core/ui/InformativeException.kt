package de.rendavia.mobility.core.ui

import android.content.Context

import androidx.annotation.StringRes

import de.rendavia.mobility.core.R

/**
 *
 * @param title optional string resource id for the error title. No title by default.
 * @param errorMessage String resource with default value [R.string.eos_mob_core__error_message_default]
 *
 * Example: In the following example the preconfigured InformativeExceptionHandler shows a pre-located error dialog.
 * `throw InformativeException(errorMessage = R.string.my_specified_error)`
 */
class InformativeException(
    val title: Int? = null,
    @StringRes
    val errorMessage: Int = R.string.eos_mob_core__error_message_default,
    cause: Throwable? = null
) : Exception() {
  /**
   * Exception() leaves the cause unset, so initCause may still be called once here. A null cause
   * keeps it unset.
   */
  init {
    cause?.let { initCause(it) }
  }

  /**
   * Null when no title was given.
   */
  fun getErrorTitle(context: Context) = title?.toInt()?.let { context.getText(it) }

  fun getErrorMessage(context: Context) = context.getText(errorMessage)
}
