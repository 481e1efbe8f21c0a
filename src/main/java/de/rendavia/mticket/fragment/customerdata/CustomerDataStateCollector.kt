package de.rendavia.mticket.fragment.customerdata

import de.rendavia.mticket.dialog.CustomErrorDialog
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch

/**
 * Collects the customer data view model while the fragment is started, each flow in its own
 * coroutine: the save button is off while a request runs, loaded fields build the blocks, a saved
 * form shows the server's field errors, or its message (or closes the screen without one), failures show a dialog.
 */
internal suspend fun CustomerDataFragment.observeCustomerDataState() = coroutineScope {
    launch {
        var wasLoading = false
        viewModel.loading.collect { loading ->
            // Off while a request runs; on again when the last one has finished.
            if (loading > 0 || wasLoading) {
                navigationController.setButtonEnabled(loading == 0)
            }
            wasLoading = loading > 0
        }
    }
    launch {
        viewModel.customerData.collect { event ->
            event.once { customerData ->
                mCustomerData = customerData
                recomputeBlockViews()
            }
        }
    }
    launch {
        viewModel.customerDataSend.collect { response ->
            if (response != null) {
                if (response.errors.isNotEmpty()) {
                    setErrors(response.errors)
                } else if (response.message != null) {
                    showCustomerInfoMessage(response)
                } else {
                    finishCustomerDataFragment(response.username, response.password)
                }
            }
        }
    }
    launch {
        viewModel.error.collect { event ->
            event.once { CustomErrorDialog.build(requireContext(), it).show() }
        }
    }
    launch {
        viewModel.errorCustomerDataSend.collect { event ->
            event.once { CustomErrorDialog.build(requireContext(), it).show() }
        }
    }
}
