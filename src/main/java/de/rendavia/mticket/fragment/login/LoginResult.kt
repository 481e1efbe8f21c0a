/*
 * Outcomes of a login flow, with string keys for returning a result through bundles.
 */
package de.rendavia.mticket.fragment.login

enum class LoginResult {
    LOGIN_SUCCESS,
    LOGIN_UNREGISTERED;

    companion object {
        const val LOGIN_RESULT_BUNDLE_KEY = "LOGIN_RESULT_BUNDLE_KEY"
        const val LOGIN_RESULT_REQUEST_KEY = "LOGIN_RESULT_REQUEST_KEY"
    }
}
