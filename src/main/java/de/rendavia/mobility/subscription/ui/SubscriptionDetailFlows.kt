package de.rendavia.mobility.subscription.ui

import de.rendavia.mobility.subscription.api.CancelSubscriptionResult

/**
 * Shows the failure dialog for each failed cancellation of the detail screen.
 */
internal suspend fun subscriptionDetailFlows(
    getViewModel: () -> SubscriptionViewModel,
    onShowCancellationFailedDialog: (errorMessage: String?) -> Unit,
) {
    getViewModel().cancellationResult.collect { event ->
        val result = event.getValueOnce()
        if (result is CancelSubscriptionResult.Error) {
            onShowCancellationFailedDialog(result.errorMessage.ifBlank { null })
        }
    }
}
