package de.rendavia.mticket.session

import de.rendavia.mticket.LogoutCallback
import de.rendavia.mticket.common.LogCat

/**
 * For logouts that nobody waits for: the result is only logged.
 */
class LoggingLogoutCallback : LogoutCallback {
    override fun onLogoutComplete() {
        LogCat.d(TAG, "logout complete")
    }

    override fun onLogoutError(throwable: Throwable) {
        LogCat.e(TAG, "logout failed: ${throwable.message}")
    }

    private companion object {
        const val TAG = "LoggingLogoutCallback"
    }
}
