/*
 * Lists the authentication modes that a request can select.
 */
package de.rendavia.mobileservice.core

enum class AuthInfo {
    NoAuth,
    UseAuthProvider,
    UseAnonymousHeader
}
