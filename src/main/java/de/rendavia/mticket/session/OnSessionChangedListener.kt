package de.rendavia.mticket.session

/**
 * Told by [MobileShopSession] when a user logs in or out.
 */
interface OnSessionChangedListener {
    fun onUserLoggedIn()
    fun onUserLoggedOut()
}
