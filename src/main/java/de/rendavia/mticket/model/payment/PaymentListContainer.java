package de.rendavia.mticket.model.payment;

import java.util.List;

/**
 * A response that may carry the customer's updated list of payment methods.
 */
public interface PaymentListContainer {

    boolean hasPaymentList();

    List<Payment> getPaymentList();
}
