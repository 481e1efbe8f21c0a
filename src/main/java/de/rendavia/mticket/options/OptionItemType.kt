/*
 * Holds the string keys that option items carry as their type; the group adapter matches each
 * item's type against them to pick its row view and fallback icon.
 */
package de.rendavia.mticket.options

object OptionItemType {
    const val CUSTOMER_DATA_PREFILL = "customer_data_prefill"
    const val BACKEND = "backend"
    const val PAYMENT = "payment"
    const val CUSTOMER_DATA = "customer_data"
    const val DELETE_ACCOUNT = "delete_account"
    const val LOGIN = "login"
    const val PLAYSTORE = "playstore"
    const val CREDENTIALS = "change_credentials"
    /**
     * Items of type "message" are shown as plain body text, and are skipped when their text is
     * blank.
     */
    const val TEXT = "message"
    const val EXTERNAL = "external"
    const val EMAIL = "email"
    const val BROWSER = "browser"
    const val XIXO_SETTINGS = "xixo_settings"
    const val XIXO_BILLING = "xixo_billing"
    const val BIOMETRIC = "biometric"
    const val LOCATION = "location"
    const val SUBSCRIPTION = "subscription"
    const val WEBVIEW = "webview"
    const val CONNECT_PERMISSIONS = "tconnect_permissions"
}
