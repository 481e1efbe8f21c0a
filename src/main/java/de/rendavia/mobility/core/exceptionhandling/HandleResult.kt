package de.rendavia.mobility.core.exceptionhandling

import android.os.Bundle
import android.os.Parcelable

import de.rendavia.mobility.core.ui.DisplayableText
import de.rendavia.mobility.core.ui.LiteralText

import kotlinx.parcelize.Parcelize

/**
 * The closed set of outcomes an exception handler can request, so a when over it needs no else
 * branch.
 */
sealed class HandleResult {
    /**
     * Requests a navigation
     *
     * @param navId resource id of the navigation target
     * @param args arguments for the navigation
     */
    data class Navigation(
        val navId: Int,
        val args: Bundle?,
    ) : HandleResult()

    /**
     * Shows an error dialog to the user
     *
     * @param title title of the dialog
     * @param message main text shown in the dialog
     * @param throwable the original throwable
     * @param allowRetry whether the user may retry
     */
    @Parcelize
    data class DialogError(
        val title: DisplayableText? = null,
        val message: DisplayableText,
        val allowRetry: Boolean = false,
        val throwable: Throwable
    ) : HandleResult(), Parcelable {

        /**
         * Wraps plain text in LiteralText for callers without DisplayableText; a null title stays
         * null.
         */
        constructor(
            title: CharSequence? = null,
            message: CharSequence,
            allowRetry: Boolean = false,
            throwable: Throwable,
        ) : this(title?.let { LiteralText(it) }, LiteralText(message), allowRetry, throwable)
    }
}
