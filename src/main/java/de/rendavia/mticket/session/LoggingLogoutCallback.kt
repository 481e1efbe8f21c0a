package de.rendavia.mticket.session

import de.rendavia.mticket.LogoutCallback
import de.rendavia.mticket.common.LogCat

/**
 * For logouts that nobody waits for: the result is only logged.
 */
class LoggingLogoutCallback : LogoutCallback {
    override fun onComplete() {
        LogCat.d(TAG, "logout complete")
    }

    override fun onError(throwable: Throwable) {
        LogCat.e(TAG, "logout failed: ${throwable.message}")
    }

    private companion object {
        const val TAG = "LoggingLogoutCallback"
    }
}
