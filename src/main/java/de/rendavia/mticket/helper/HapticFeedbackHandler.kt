package de.rendavia.mticket.helper

import android.os.Build
import android.view.HapticFeedbackConstants
import android.view.View

/**
 * Lets the device vibrate briefly when a form cannot be sent (missing or wrong field values).
 */
object HapticFeedbackHandler {

    /**
     * Does nothing without a view (the fragment's view is gone). Android 11 and later have a
     * feedback constant for a rejected input; before that a long press is the nearest.
     */
    @JvmStatic
    fun performErrorFeedback(view: View?) {
        if (view == null) {
            return
        }
        val feedback = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            HapticFeedbackConstants.REJECT
        } else {
            HapticFeedbackConstants.LONG_PRESS
        }
        view.performHapticFeedback(feedback)
    }
}
