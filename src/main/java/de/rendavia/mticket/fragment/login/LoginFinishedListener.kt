package de.rendavia.mticket.fragment.login

/**
 * Told by [LoginFragment] how a login that a purchase needed ended.
 */
interface LoginFinishedListener {
    fun onLoginFinished()

    fun onLoginSkippedForAnonymousPurchase()

    /**
     * Called after the result, before the login screen closes.
     */
    fun onPreLogin() {}
}
