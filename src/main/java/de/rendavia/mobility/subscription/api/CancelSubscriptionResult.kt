/*
 * Models a cancellation outcome as either one shared success object or an error that carries a
 * message.
 */
package de.rendavia.mobility.subscription.api

sealed class CancelSubscriptionResult {
    object Success : CancelSubscriptionResult()
    data class Error(val errorMessage: String) : CancelSubscriptionResult()
}
