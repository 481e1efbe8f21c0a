package de.rendavia.mticket.request.cartprice

/**
 * Authorization types
 */
internal enum class CartPriceAuthType {

    /**
     * No authorisation is required
     */
    NONE,

    /**
     * The authorisation is optional. If the OAuth2 token is missed, the anonymous OAuth2 token will be requested
     */
    OPTIONAL,

    /**
     * The authorisation is required. If the OAuth2 token is missed, the auth error will be thrown
     */
    REQUIRED,

    /**
     * OAuth2 token is required, otherwise request an anonymous OAuth2 token
     */
    ANONYMOUS,

    /**
     * Authorisation using "login" OAuth2 token
     */
    LOGIN,

    /**
     * Authorisation using "tkonnect" OAuth2 token
     */
    TCONNECT
}
