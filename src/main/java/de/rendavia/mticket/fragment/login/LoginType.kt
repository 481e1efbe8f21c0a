/*
 * Modes a login screen can be opened in, with string keys for the request, the chosen mode and
 * purchase confirmation data.
 */
package de.rendavia.mticket.fragment.login

enum class LoginType {
    LOGIN,
    PURCHASE,
    PURCHASE_FORCE_REGISTERED,
    PURCHASE_CONFIRMATION,
    PASSWORD_CONFIRMATION;

    companion object {
        const val LOGIN_TYPE_REQUEST_KEY = "LOGIN_TYPE_REQUEST_KEY"
        const val LOGIN_TYPE_BUNDLE_KEY = "LOGIN_TYPE_BUNDLE_KEY"
        const val LOGIN_PURCHASE_CONFIRMATION_DATA_KEY = "LOGIN_PURCHASE_CONFIRMATION_DATA_KEY"
    }
}
