package de.rendavia.mticket.buyticket.payment

import de.rendavia.mobility.core.utils.Event
import kotlinx.coroutines.flow.FlowCollector

/**
 * Hands the results of the payment list's operations to the fragment, each event once. Removals
 * are shown by [PaymentParameterFragment], where they are started.
 */
internal class PaymentResultCollector(private val fragment: PaymentListFragment) :
    FlowCollector<Event<PaymentViewModel.PaymentResult>> {
    override suspend fun emit(value: Event<PaymentViewModel.PaymentResult>) {
        if (value.getOnce()) {
            when (val result = value.takeValue()) {
                is PaymentViewModel.PaymentResult.Add ->
                    fragment.onPaymentAdded(result.paymentMethodAddRequestBody, result.paymentAddResponse)
                is PaymentViewModel.PaymentResult.SetDefault ->
                    fragment.onDefaultPaymentSet(result.paymentSetDefaultResponse)
                is PaymentViewModel.PaymentResult.Remove -> Unit
            }
        }
    }
}
